/*
 * Captures speech with a SpeechRecognizer and turns the result into an outgoing message, lighting
 * btnSpeak while a broadcast is live. Its own broadcastLit field controls the flow: lightUP lights
 * the button only when it is set, stopListening finalizes only when it is clear, and the restart
 * methods resume listening only while it holds. Finished messages go to the static dataCollector,
 * and updateRMS feeds a dot meter in tText and barRMS. The button and bar are used without null
 * checks, so subclasses must assign them before these methods run.
 */
package recognition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import info.androidhive.speechtotext.IVoiceControl;

import java.util.Locale;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.DataCollector;

public abstract class ListeningActivity_old extends Activity implements IVoiceControl {
    public VoiceRecognitionListener listener;
    protected ImageButton signal;
    protected ProgressBar barRMS;
    public boolean broadcastLit;
    protected boolean localBroadcastLit;
    protected ImageButton btnSpeak;
    protected SpeechRecognizer srV;
    protected Context context;
    protected TextToSpeech tts;
    public String tText;
    Intent recogniserintent;
    protected String windowtext;
    public String message="";
    protected int maxRMS=-100;
    protected int minRMS=100;
    boolean stamped=true;
    /**
     * Static, so all instances share the stand-alone flag and the collector that stopListening
     * sends messages to.
     */
    public static boolean newStandAloneMode;
    public static DataCollector dataCollector;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR)
                    tts.setLanguage(Locale.UK);
            }
        });
    }

    /**
     * Creates the recognizer on first use. Returns false, after printing and logging, if creating
     * or starting it throws.
     */
    protected boolean startListening(String messageToYou){
        try {
            System.out.println("start listening go");
            if (srV == null) {
                initSpeech();
            }
            srV.startListening(recogniserintent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SRService", "Bei der Initialisierung des SpeechRecognizers ist ein Fehler aufgetreten");
            return false;
        }
        return true;
    }

    public void lightUP(){
        if(broadcastLit) {
            btnSpeak.setBackgroundColor(Color.parseColor("#dd0000"));
            localBroadcastLit=true;
        }
    }
    public void putOut(){
        btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
        localBroadcastLit=false;
    }

    public void endOfSpeech(){
        stopListening();
    }
    /**
     * Only when broadcastLit is clear does it finish the transmission. A message that is empty
     * after trimming counts as cancelled and only sets windowtext. Otherwise the squelch plays in
     * stand-alone mode and the trimmed text goes to dataCollector.youSay. tText and message are
     * then cleared.
     */
    protected synchronized void stopListening(){
        putOut();
        barRMS.setProgress(0);
        if(!broadcastLit) {
            barRMS.setProgress(0);
            System.out.println("stop listening");
            btnSpeak.setBackgroundColor(Color.parseColor("#777777"));
            if (message.trim().length() > 0) {
                if(newStandAloneMode) NetworkAPI.api.player.playSquelch();
                dataCollector.youSay(message.trim());
            } else {
                windowtext = "\nCancelled";
            }
            tText = "";
            message = "";
        }
        notifyAll();
    }
    /**
     * The intent is built together with the recognizer, so every later session reuses the same
     * intent.
     */
    protected void initSpeech() {
        if (srV == null) {
            srV = SpeechRecognizer.createSpeechRecognizer(this);
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                Toast.makeText(context, "Speech Recognition is not available", Toast.LENGTH_LONG).show();
                finish();
            }
            srV.setRecognitionListener(listener);
            recogniserintent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recogniserintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            recogniserintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.UK);
            recogniserintent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        }
    }
    @Override
    public void finish() {
        stopListening();
        super.finish();
    }
    @Override
    protected void onStop() {
        stopListening();
        super.onStop();
    }
    /**
     * Stops, cancels and destroys the recognizer in that order, then shuts down this instance's
     * speech engine.
     */
    @Override
    protected void onDestroy() {
        if (srV != null) {
            srV.stopListening();
            srV.cancel();
            srV.destroy();
        }
        tts.shutdown();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * While broadcasting, the current session is stopped and cancelled and a new one is started
     * with the same intent before the button is relit; otherwise the transmission is finished.
     */
    public synchronized void completerestartListeningService() {
        if(broadcastLit){
            srV.stopListening();
            srV.cancel();
            srV.startListening(recogniserintent);
            lightUP();
        } else {
            stopListening();
        }
        notifyAll();
    }

    @Override
    public synchronized void restartListeningService() {
        // Creates a recognizer when srV is null, and starts listening again only while
        // broadcastLit is set.
        if(srV!=null) {
            srV.stopListening();
            srV.cancel();
        } else {
            srV=SpeechRecognizer.createSpeechRecognizer(this);
        }
        if(broadcastLit){
            srV.startListening(recogniserintent);
        }
        notifyAll();
    }

    /**
     * Outside a lit broadcast the meter text is just cleared. With the initial bounds -100 and
     * 100, a reading of -0.5 gives lvl -50-100=-150 and per -15000/(10*-200)=7, so tText is "(T)"
     * followed by 7 dots. That lvl is not above maxRMS, and minRMS becomes -150.
     */
    public void updateRMS(float RMSDB){

        if(!localBroadcastLit){
            tText="";
            return;
        }
        int lvl=(int)(RMSDB*100)-minRMS;
        // Keeps the divisor below non-zero once the first level has made both extremes equal.
        if(maxRMS==minRMS) maxRMS=minRMS+100+Math.abs(lvl);
        int per=(lvl*100)/(10*(maxRMS-minRMS));
        tText="(T)";
        for(int ss=0;ss<per;ss++){
            tText+=".";
        }

        if(lvl>maxRMS) {
            barRMS.setMax(lvl);
            maxRMS=lvl;
        }
        if(lvl<minRMS) minRMS=lvl;
        barRMS.setProgress(lvl);
    }

    @Override
    public abstract void processVoiceCommands(String... voiceCommands);
}
