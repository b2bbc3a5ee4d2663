/*
 * Drives speech capture for transmitting: it owns a SpeechRecognizer, lights or dims btnSpeak, and
 * turns audio levels into a transmitText meter. When a transmission ends, it hands the recognized
 * message to NetworkAPI's data collector. beginListening sets shouldContinue and starts the
 * recognizer, and endListening clears it. stopListening finalizes the message only once
 * shouldContinue is false. The restart methods rebuild or restart the recognizer and resume only
 * while shouldContinue holds. Most methods are synchronized on the activity and call notifyAll
 * after changing state, and subclasses supply processVoiceCommands.
 */
package recognition;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import info.androidhive.speechtotext.IVoiceControl;

import java.util.Locale;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.PlaneData;

/**
 * Base activity that owns one SpeechRecognizer and shows transmit state on btnSpeak.
 * shouldContinue, tts and signal are static, so every instance shares them.
 */
public abstract class ListeningActivity extends FragmentActivity implements IVoiceControl,IListenControl {
    /**
     * Given this activity in onCreate and again in beginListening, and installed on every
     * recognizer this class creates.
     */
    public VoiceRecognitionListener listener;
    /**
     * Set by lightUP while the shared broadcast is lit and cleared by putOut; updateRMS draws the
     * meter only while it is true.
     */
    public boolean localBroadcastLit;
    protected ProgressBar barRMS;

    protected RelativeLayout btnSpeak;
    protected RelativeLayout btnPwr;

    protected  static RelativeLayout signal;
    protected SpeechRecognizer srV;
    protected Context context;
    protected static TextToSpeech tts;
    /**
     * Built by initIntent on the first initSpeech and reused by startListening and both restart
     * methods.
     */
    Intent recogniserintent;
    public static String transmitText;

    public static String message="";

    /**
     * Start inverted, with max below min, and updateRMS widens them as levels arrive.
     */
    protected int maxRMS=-100;
    protected int minRMS=100;

    /**
     * Static and shared by all instances. stopListening and the restart methods read it to decide
     * whether to finish or keep listening.
     */
    static boolean shouldContinue;
    public static boolean broadcastComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tts is shared, so the engine an earlier instance made is shut down before it is replaced.
        if(tts!=null) tts.shutdown();
        tts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR)
                    tts.setLanguage(Locale.UK);
            }
        });
        listener=new VoiceRecognitionListener();
        listener.setListener(this);
     }

    protected synchronized void beginListening(){
        shouldContinue=true;
        listener.setListener(this);
        startListening();
        notifyAll();
    }
    /**
     * Releases the orientation lock that startListening applied.
     */
    protected synchronized void endListening(){
        shouldContinue=false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        if(!listener.hasVoice()) localBroadcastLit=false; //else don't interfere with current broadcast
        notifyAll();
    }

    /**
     * Returns false if locking the orientation or creating or starting the recognizer throws. The
     * exception is printed and logged, not rethrown.
     */
    protected synchronized boolean startListening(){
        try {
            System.out.println("start listening go");
            WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int orientation = this.getResources().getConfiguration().orientation;
            // Pins the screen to its current orientation while listening. orient stays
            // SCREEN_ORIENTATION_LANDSCAPE when the configuration is neither portrait nor
            // landscape.
            int orient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    orient=( rotation == Surface.ROTATION_0 ||  rotation == Surface.ROTATION_270)? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    orient=(rotation == Surface.ROTATION_0  || rotation == Surface.ROTATION_90)? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
            setRequestedOrientation(orient);
            if (srV == null) {
                initSpeech();
            }
            listener.forceRestart=true;
            srV.startListening(recogniserintent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SRService", "Bei der Initialisierung des SpeechRecognizers ist ein Fehler aufgetreten");
            notifyAll();
            return false;
        }
        notifyAll();
        return true;
    }

    /**
     * Without a data collector the text is appended to the window log after a newline; otherwise
     * it is recorded as a collector message.
     */
    public synchronized void setText(String text){
        if(NetworkAPI.api.dataCollector==null) NetworkAPI.api.appendWindowtext("\n" + text);
        else NetworkAPI.api.dataCollector.addMessage(text);
        notifyAll();
    }
    @Override
    public synchronized void lightUP(){
        if(NetworkAPI.api.broadcastLit) {
            if(btnSpeak!=null) btnSpeak.setBackgroundColor(Color.parseColor("#dd0000"));
            localBroadcastLit=true;
        }

        notifyAll();
    }
    @Override
    public synchronized void putOut(){
        localBroadcastLit=false;
        if(btnSpeak!=null) btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
        notifyAll();
    }
    /**
     * putOut and the meter reset happen on every call, and the rest runs only once shouldContinue
     * is false. At that point the squelch always plays in stand-alone mode, and otherwise only
     * with PlaneData.localAudio. A null message is treated as empty, the trimmed text goes to
     * youSay, and both text fields are cleared for the next transmission.
     */
    protected synchronized void stopListening(){
        putOut();
        if(barRMS!=null)barRMS.setProgress(0);
        if(!shouldContinue) {
            localBroadcastLit = false;
            if(NetworkAPI.api!=null)NetworkAPI.api.broadcastLit = false;
            System.out.println("stop listening");
            if (btnSpeak != null) {
                btnSpeak.setBackgroundResource(0);
                btnSpeak.setBackgroundColor(Color.TRANSPARENT);
            }
            if (NetworkAPI.api != null && NetworkAPI.api.dataCollector != null) {
                    if(message==null) message="";
                    if(!NetworkAPI.api.standAloneMode) {
                        if (PlaneData.localAudio) NetworkAPI.api.player.playSquelch();
                    } else NetworkAPI.api.player.playSquelch();
                    NetworkAPI.api.dataCollector.youSay(message.trim());
                    NetworkAPI.api.player.resumeTrack();
            } else {
                if(NetworkAPI.api!=null) {
                    NetworkAPI.api.appendWindowtext("\nCancelled");
                    NetworkAPI.api.player.resumeTrack();
                }
            }
            transmitText = "";
            message = "";
        }
        notifyAll();
    }
    /**
     * Creates the recognizer only once. If recognition is unavailable, a toast is shown and finish
     * is requested, but setup still continues on the new recognizer.
     */
    protected void initSpeech() {
        if (srV == null) {
            srV = SpeechRecognizer.createSpeechRecognizer(this);
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                Toast.makeText(context, "Speech Recognition is not available", Toast.LENGTH_LONG).show();
                finish();
            }
            srV.setRecognitionListener(listener);
            initIntent();
        }
    }
    private void initIntent(){
        recogniserintent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recogniserintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recogniserintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.UK);
        recogniserintent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
    }
    /**
     * stopListening runs first, so an open transmission is finalized or cancelled before the
     * activity closes.
     */
    @Override
    public void finish() {
        stopListening();
        super.finish();
    }
    @Override
    protected synchronized void onStop() {

        stopListening();
        super.onStop();
        notifyAll();
    }

    @Override
    protected void onDestroy() {
         // Each recognizer call has its own try, so a failure still lets the later calls run. srV
         // is cleared so that initSpeech builds a new recognizer.
         if (srV != null) {
            try {
                srV.stopListening();
            }catch(Exception e){e.printStackTrace();}
            try {
                srV.cancel();
            }catch(Exception e){e.printStackTrace();}
            try {
                srV.destroy();
            }catch(Exception e){e.printStackTrace();}
             srV = null;
        }
        // tts is static, so this shuts down the engine shared with any other instance.
        if(tts!=null) tts.shutdown();
        super.onDestroy();
    }
    /**
     * ERROR_CLIENT destroys the recognizer and rebuilds it with the same listener. Any other error
     * only stops the current recognizer, which assumes srV is not null. Listening resumes only if
     * shouldContinue and the shared broadcast flag are both set; otherwise stopListening finishes
     * the transmission.
     */
    @Override
    public synchronized void completerestartListeningService(int error) {
        if(error==SpeechRecognizer.ERROR_CLIENT){

            if(srV!=null) srV.destroy();
            srV=SpeechRecognizer.createSpeechRecognizer(this);
            srV.setRecognitionListener(listener);
        } else {
            srV.stopListening();
        }
        if(shouldContinue && NetworkAPI.api.broadcastLit){
            lightUP();
            srV.startListening(recogniserintent);
        } else {
            stopListening();
        }
        notifyAll();
    }

    @Override
    public synchronized void restartListeningService() {
        if(srV!=null) {
            if(listener.isReadyForSpeech()) srV.stopListening();
            srV.setRecognitionListener(listener);
        } else {
            srV=SpeechRecognizer.createSpeechRecognizer(this);
            srV.setRecognitionListener(listener);
        }
        if(shouldContinue) {
            lightUP();
            srV.startListening(recogniserintent);
        }
        notifyAll();
    }

    @Override
    public void updateRMS(float RMSDB){

        if(!localBroadcastLit){

            transmitText="";
            return;
        }
        int lvl=(int)(RMSDB*100)-minRMS;
        // When the extremes are equal, maxRMS is pushed above minRMS so the divisor below is not
        // zero.
        if(maxRMS==minRMS) maxRMS=minRMS+100+Math.abs(lvl);
        int per=(lvl*100)/(10*(maxRMS-minRMS));
        transmitText="(T)";
        for(int ss=0;ss<per;ss++){
            transmitText+=".";
        }
        if(lvl>maxRMS) {
            if(barRMS!=null) barRMS.setMax(lvl);
            maxRMS=lvl;
        }
        if(lvl<minRMS) minRMS=lvl;
        if(barRMS!=null)barRMS.setProgress(lvl);
    }

    @Override
    public abstract void processVoiceCommands(String... voiceCommands);
}
