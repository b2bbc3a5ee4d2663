package info.androidhive.speechtotext;

import android.app.Application;

/*
반송번호(스쿼크) 할당을 등록한다.
*/
public class MainApplication extends Application {
    int squawk; // 스쿼크는 int 4자리
    int uid; // 유니크한 ID
    /**
     * Both values are drawn once per process start, so squawk always lies in 6000–6777; for
     * example, 6000+3*100+5*10+7 = 6357.
     */
    public void onCreate(){ // 앱 구동시의 함수
        super.onCreate();

        // 스쿼크(4자리) 자동 생성
        // 6으로 시작, 나머지 자리는 0~7
        squawk = 6000 + (int)(Math.random()*8)*100 + (int)(Math.random()*8)*10 + (int)(Math.random()*8);

        // 유니크한 id 생성
        uid = (int)(Math.random()*100000);
    }

    public int getSquawk(){ return squawk; }
    public int getUID(){ return uid; }
}
