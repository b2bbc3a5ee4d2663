/*
 * Base activity that drives one shared Android SpeechRecognizer for its subclasses. It lights or
 * dims the speak button and turns microphone level into a progress bar and a dotted text.
 * beginListening sets shouldContinue and starts recognition. The VoiceRecognitionListener made in
 * onCreate then calls back into lightUP, putOut, updateRMS and the two restart methods, which
 * start recognition again while shouldContinue holds. After endListening clears the flag, the next
 * stop or error ends in stopListening, which hands the collected message to TheoryView.answer or
 * reports a cancel. Recognizer, speech engine, listener and message state are static, so every
 * instance of every subclass shares them.
 */
package recognition;

import activities.fragments.TheoryView;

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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import info.androidhive.speechtotext.IVoiceControl;

import java.util.Locale;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

public abstract class ListeningFragmentActivity extends FragmentActivity implements IVoiceControl, IListenControl
{

    /**
     * Created on first use by initSpeech or the restart methods, and set back to null in onDestroy
     * so the next start builds a fresh one.
     */
    protected static SpeechRecognizer srV;
    protected static TextView txtSpeechInput;
    protected static ImageButton signal;
    /**
     * minRMS and maxRMS start inverted (100 above -100), so the first level sample in updateRMS
     * becomes the new maximum.
     */
    protected int minRMS = 100;
    public ProgressBar barRMS;
    public ImageButton btnSpeak;
    /**
     * Rebuilt in each onCreate; beginListening points it back at this activity because a later
     * activity may have taken it over.
     */
    public static VoiceRecognitionListener listener;
    protected int maxRMS = -100;
    protected static TextToSpeech tts;
    protected Context context;
    public static String message = "";
    /**
     * True between beginListening and endListening; the restart methods resume recognition only
     * while it holds.
     */
    public static boolean shouldContinue;
    public static boolean broadcastComplete;

    /**
     * Set by lightUP only while the network side's broadcastLit is on, and cleared by putOut;
     * updateRMS ignores levels while it is false.
     */
    public static boolean localBroadcastLit;
    public static String transmitText;
    public static boolean newStandAloneMode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// tts is shared, so the engine an earlier instance made is shut down before it is replaced.
	if (tts != null)
	{
	    tts.shutdown();
	}
	tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
	{
	    @Override
	    public void onInit(int status)
	    {
		if (status != TextToSpeech.ERROR)
		{
		    tts.setLanguage(Locale.UK);
		}
	    }
	});

	listener = new VoiceRecognitionListener();
	listener.setListener(this);


    }

    /**
     * Each synchronized method ends with notifyAll to wake threads waiting on this activity's
     * monitor.
     */
    protected synchronized void beginListening()
    {
	shouldContinue = true;
	listener.setListener(this);
	startListening();
	this.notifyAll();
    }

    /**
     * Clears the flag so the next stop or error ends the session, and frees the orientation lock.
     * If the recognizer is not ready for speech, the lit state is dropped at once.
     */
    protected synchronized void endListening()
    {
	shouldContinue = false;
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	if (!listener.hasVoice())
	{
	    localBroadcastLit = false;
	}
	this.notifyAll();

    }

    /**
     * forceRestart is set before starting so that a busy error still leads to a restart in the
     * listener's onError.
     */
    protected synchronized boolean startListening()
    {
	try
	{
	    System.out.println("start listening go");

	    int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

	    int orientation = getResources().getConfiguration().orientation;
	    // The value stays SCREEN_ORIENTATION_LANDSCAPE when the orientation is neither
	    // portrait nor landscape.
	    int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

	    switch (orientation)
	    {
		case Configuration.ORIENTATION_PORTRAIT:
		    // Example: portrait at ROTATION_0 or ROTATION_270 locks plain portrait, and any other
		    // rotation locks reverse portrait; landscape follows the same pattern with ROTATION_0
		    // or ROTATION_90.
		    screenOrientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		    break;
		case Configuration.ORIENTATION_LANDSCAPE:
		    screenOrientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		    break;
	    }

	    // Lock the current orientation while listening
	    setRequestedOrientation(screenOrientation);

	    if (srV == null)
	    {
		initSpeech();
	    }

	    listener.forceRestart = true;
	    srV.startListening(recogniserintent);

	}
	catch (Exception ex)
	{
	    // Failures are logged, and the caller gets false.
	    ex.printStackTrace();
	    Log.d("SRService", "Bei der Initialisierung des SpeechRecognizers ist ein Fehler aufgetreten");
	    this.notifyAll();
	    return false;
	}
	this.notifyAll();
	return true;
    }


    @Override
    public synchronized void lightUP()
    {
	if (NetworkAPI.api.broadcastLit)
	{
	    if (btnSpeak != null)
	    {
		btnSpeak.setBackgroundColor(Color.parseColor("#dd0000"));
	    }
	    localBroadcastLit = true;
	}
	this.notifyAll();
    }

    @Override
    public synchronized void putOut()
    {
	localBroadcastLit = false;
	if (btnSpeak != null)
	{
	    btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
	}
	this.notifyAll();
    }

    /**
     * The button is always dimmed and the bar zeroed. Only when shouldContinue is false does the
     * session end: both lit flags are cleared, the trimmed message is delivered or a cancel line
     * appended, and message and transmitText are emptied for the next session.
     */
    protected synchronized void stopListening()
    {
	putOut();
	if (barRMS != null)
	{
	    barRMS.setProgress(0);
	}

	if (!shouldContinue)
	{
	    localBroadcastLit = false;
	    if (NetworkAPI.api != null)
	    {
		NetworkAPI.api.broadcastLit = false;
	    }
	    System.out.println("stop listening");

	    if (btnSpeak != null)
	    {
		btnSpeak.setBackgroundResource(0);
	    }
	    // visual
	    if ((message != null) && (message.trim().length() > 0))
	    {
		TheoryView.answer(message.trim());
	    }
	    else
	    {
		if (NetworkAPI.api != null)
		{
		    NetworkAPI.api.appendWindowtext("\nCancelled");
		}
	    }
	    transmitText = "";
	    message = "";
	}
	this.notifyAll();

    }

    /**
     * recogniserintent is built only here, together with the recognizer. If recognition is
     * unavailable, a toast is shown and finish is called, yet the listener and intent are still
     * set up.
     */
    protected void initSpeech()
    {
	if (srV == null)
	{
	    srV = SpeechRecognizer.createSpeechRecognizer(this);

	    if (!SpeechRecognizer.isRecognitionAvailable(context))
	    {
		Toast.makeText(context, "Speech Recognition is not available", Toast.LENGTH_LONG).show();
		finish();
	    }

	    srV.setRecognitionListener(listener);
	    initIntent();
	}

    }

    Intent recogniserintent;

    private void initIntent()
    {
	recogniserintent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	recogniserintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	recogniserintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.UK);
	recogniserintent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
    }

    @Override
    public void finish()
    {
	stopListening();
	super.finish();
    }

    @Override
    protected synchronized void onStop()
    {
	stopListening();
	super.onStop();
	this.notifyAll();
    }

    @Override
    protected void onDestroy()
    {
	// Each recognizer call has its own try, so a failure in one still lets the later calls and the
	// release run.
	if (srV != null)
	{
	    try
	    {
		srV.stopListening();
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();

	    }
	    try
	    {
		srV.cancel();
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();

	    }
	    try
	    {
		srV.destroy();
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();

	    }
	    srV = null;
	}
	if (tts != null)
	{
	    tts.shutdown();
	}
	super.onDestroy();
    }


    @Override
    public synchronized void completerestartListeningService(int errorCode)
    {
	// A client error rebuilds the recognizer; any other code only stops it. Recognition restarts
	// only when shouldContinue and the network broadcastLit both hold; otherwise stopListening
	// ends or resets the session.
	if (errorCode == SpeechRecognizer.ERROR_CLIENT)
	{
	    if (srV != null)
	    {
		srV.destroy();
	    }
	    srV = SpeechRecognizer.createSpeechRecognizer(this);

	    srV.setRecognitionListener(listener);
	}
	else
	{
	    srV.stopListening();
	}
	if (shouldContinue && NetworkAPI.api.broadcastLit)
	{

	    lightUP();
	    srV.startListening(recogniserintent);
	}
	else
	{
	    stopListening();
	}
	this.notifyAll();
    }

    @Override
    public synchronized void restartListeningService()
    {
	// Called after each final result: the recognizer is stopped only if still ready for speech,
	// then restarted while shouldContinue holds.
	if (srV != null)
	{
	    if (listener.isReadyForSpeech())
	    {
		srV.stopListening();
	    }
	    srV.setRecognitionListener(listener);
	}
	else
	{
	    srV = SpeechRecognizer.createSpeechRecognizer(this);
	    srV.setRecognitionListener(listener);
	}
	if (shouldContinue)
	{

	    lightUP();
	    srV.startListening(recogniserintent);
	}
	this.notifyAll();
    }

    @Override
    public void updateRMS(float rmsdB)
    {
	if (!localBroadcastLit)
	{
	    transmitText = "";
	    return;
	}
	// absolute is the level in hundredths of a dB minus the current minimum. From the starting
	// bounds, rmsdB 5.0 gives 500 - 100 = 400 and a span of -200, so scaled is 40000 / -2000 = -20
	// and no dots are added; 400 then becomes maxRMS and the bar maximum. A second 5.0 gives span
	// 300 and 40000 / 3000 = 13 dots.
	int absolute = (int) (rmsdB * 100) - minRMS;

	// This widens a zero span before it is used as a divisor below, by at least 100.
	if (maxRMS == minRMS)
	{
	    maxRMS = minRMS + 100 + Math.abs(absolute);
	}

	int scaled = (absolute * 100) / ((maxRMS - minRMS) * 10);

	transmitText = "(T)";
	for (int i = 0; i < scaled; i++)
	{
	    transmitText += ".";
	}

	if (absolute > maxRMS)
	{
	    barRMS.setMax(absolute);
	    maxRMS = absolute;
	}
	if (absolute < minRMS)
	{
	    minRMS = absolute;

	}

	if (barRMS != null)
	{
	    barRMS.setProgress(absolute);
	}
    }

    @Override
    public abstract void processVoiceCommands(String... commands);

}
