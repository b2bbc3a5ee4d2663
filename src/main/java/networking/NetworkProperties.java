/*
 * Finds the API address for the app and keeps retrying until a server supplies version data.
 * getURL starts one lookup thread on its first call. run then sends a getAPI request and blocks in
 * waitNotice until updateText or lostSignal sets hasNotice, and it repeats while url is still
 * null. A reply that has no version data makes updateText send a second "version" request. Only a
 * reply carrying version data sets url and passes the data to NetworkAPI and the init activity.
 * lostSignal switches api to the fallback address, so the next pass of the loop asks there.
 */
package networking;

import info.androidhive.speechtotext.BuildConstants;

import util.Base64;
import util.json.JSONObject;

public class NetworkProperties extends Thread implements NetworkCallback {
    public static String api = "https://load1.atc-provider.example/0.8.7/api.php";
    public static String api_fallback= "https://www.atc-provider.example/AutoATC/API/v0.8.7/api.txt";

    /**
     * Set only when a reply carries version data. run loops until it is non-null, and lostSignal
     * clears it again.
     */
    static volatile String url;
    /**
     * Holds the url from the latest successful reply until version data confirms it.
     */
    static String tempurl;
    static boolean enabled;
    static boolean failed;
    boolean ready;

    /**
     * Set by updateText and lostSignal and consumed by waitNotice, so each reply releases one pass
     * of run's loop.
     */
    volatile boolean hasNotice=false;


    public NetworkProperties(){

    }

    /**
     * Polls with 11 ms waits until setReady(true) has been called.
     */
    public synchronized void waitReady() throws Exception{
        if(ready) return;
        while(!ready){
            wait(11);
        }
        notifyAll();
    }
    public synchronized void setReady(boolean ready){
        this.ready=ready;
        notifyAll();
    }

    /**
     * Polls with 10 ms waits and clears the flag before returning, so each notice is counted once.
     * updateText and lostSignal set hasNotice without taking this lock, and the timed wait makes
     * the loop re-check it anyway.
     */
    public synchronized void waitNotice() throws Exception{
        while(!hasNotice){
            wait(10);
        }
        hasNotice=false;
        notifyAll();
    }

    /**
     * Each pass sends a getAPI request to whatever api holds at that moment, which is the fallback
     * after lostSignal.
     */
    @Override
    public void run(){
        setReady(false);
        while(url==null){
            JSONObject details=new JSONObject();
            details.put("appversion", "v1alpha");
            String content = new String(Base64.encode(details.toString().getBytes()));

            GetMethod getMethod=new GetMethod(this,true);
            getMethod.execute(api, "getAPI", content);
            try {
                waitNotice();
            }catch(Exception e){e.printStackTrace();}
        }
        setReady(true);
    }


    /**
     * Starts the lookup thread on first use and returns the API url found so far.
     * @return the API url, or null while it is not known yet
     * @throws Exception if the API is unavailable
     */
    public static String getURL() throws Exception{
        // enabled is a plain static flag, so only the first call starts the lookup thread; later
        // calls just read url or throw.
        if(!enabled) {
            enabled=true;
            new NetworkProperties().start();
        }
        if(failed) throw new Exception("API unavailable");
        return url;
    }
    /**
     * For example, a getAPI reply {"active":true,"url":"u"} stores u and asks u for "version". A
     * later reply with result success then sets url to u and is wrapped as
     * {active:true,url:u,versions:reply}.
     */
    @Override
    public void updateText(String text,String original)  {
        if(text==null) {
            lostSignal();
            return;
        }
        JSONObject provider=new JSONObject(text);
        // The server time is only updated when both h and mn are present.
        if(provider.has("mn") && provider.has("h"))NetworkAPI.api.updateTime(provider.getInt("h"),provider.getInt("mn"));
        if(provider.has("active") || (provider.has("result") && provider.getString("result").equals("success"))){
            if(provider.has("url")) tempurl=provider.getString("url");
            //Server provides details of the API
            if(provider.has("versions")) {
                url = tempurl;

                NetworkAPI.api.apiData(provider);
                if(NetworkAPI.api.initActivity instanceof NetworkCallback) ((NetworkCallback) NetworkAPI.api.initActivity).updateText(provider.toString(), original);
                hasNotice=true;
            //Plain version data, wrapped into the API details format
            } else if(provider.has("result")){
                url = tempurl;
                JSONObject data=new JSONObject();
                data.put("active",true);
                data.put("url",url);
                data.put("versions",provider);
                NetworkAPI.api.apiData(data);
                if(NetworkAPI.api.initActivity instanceof NetworkCallback) ((NetworkCallback) NetworkAPI.api.initActivity).updateText(data.toString(), original);
                hasNotice=true;
            //The previous object was just getAPI data
            } else {
                // No version data yet, so the address just received is asked for it. No notice is
                // set, so run keeps waiting for that reply.
                JSONObject details=new JSONObject();
                details.put("v",NetworkAPI.api.appVersion);
                // For example, a plugin-only build sends pro=false.
                if(BuildConstants.isPluginOnly()) details.put("pro",false); else details.put("pro",true);
                String content = new String(Base64.encode(details.toString().getBytes()));
                GetMethod getMethod=new GetMethod(this,true);
                getMethod.execute(tempurl, "version", content);
            }


        } else {

            lostSignal();
            hasNotice=true;
        }
    }

    /**
     * api is not set back to the primary address anywhere here, so after the first lost signal
     * every later request goes to the fallback.
     */
    @Override
    public void lostSignal(){
        url =null;
        api=api_fallback;
         // run() sends the next getAPI request, to the fallback, on this notice.
         hasNotice=true;
    }
}
