/*
 * Base activity that runs one shared SpeechRecognizer for its subclasses and restarts it after
 * each result or error while shouldContinue holds. It also reflects microphone level in a progress
 * bar and a dotted tText string. onCreate builds the speech engine and the
 * VoiceRecognitionListener, which calls back into lightUP, putOut, updateRMS and the restart
 * methods. beginListening and endListening only set or clear shouldContinue around that loop. When
 * a session ends, stopListening hands the trimmed message to TheoryView.answer or records a cancel
 * in windowtext. Recognizer, engine, listener and message state are static and shared by every
 * instance.
 */
package recognition;

import activities.fragments.TheoryView;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import info.androidhive.speechtotext.IVoiceControl;

import java.util.Locale;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.DataCollector;

public abstract class ListeningFragmentActivity_old extends FragmentActivity implements IVoiceControl, IListenControl
{

    protected static SpeechRecognizer srV;
    protected static TextView txtSpeechInput;
    protected static ImageButton signal;
    protected static String windowtext;
    protected int minRMS = 100;
    public ProgressBar barRMS;
    public ImageButton btnSpeak;
    public static VoiceRecognitionListener listener;
    protected int maxRMS = -100;
    protected static TextToSpeech tts;
    protected Context context;
    public static String message = "";
    public static boolean shouldContinue;
    public static boolean broadcastComplete;

    boolean stamped = true;

    public static boolean localBroadcastLit;
    public static String tText;
    /**
     * When set, setText sends lines to it instead of to the on-screen text.
     */
    public static DataCollector dataCollector;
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

    protected void beginListening()
    {
	shouldContinue = true;
	listener.setListener(this);
	startListening();

    }

    /**
     * Only clears the flag; the session ends when the next stop or error reaches stopListening or
     * completerestartListeningService.
     */
    protected void endListening()
    {
	shouldContinue = false;

    }
    protected boolean startListening()
    {
	try
	{
	    System.out.println("start listening go");

	    if (srV == null)
	    {
		initSpeech();
	    }
	    srV.startListening(recogniserintent);

	}
	catch (Exception ex)
	{
	    // Failures are logged, and the caller gets false.
	    ex.printStackTrace();
	    Log.d("SRService", "Bei der Initialisierung des SpeechRecognizers ist ein Fehler aufgetreten");
	    return false;
	}
	return true;
    }

    /**
     * Without a DataCollector, the line is appended to windowtext and shown on the UI thread,
     * since Android views must be changed there; otherwise it only goes to the collector.
     */
    public void setText(String message)
    {
	if (dataCollector == null)
	{
	    runOnUiThread(new Runnable()
	    {

		@Override
		public void run()
		{
		    windowtext += "\n" + message;
		    txtSpeechInput.setText(windowtext);
		}
	    });

	}
	else
	{
	    dataCollector.addMessage(message);
	}

    }

    @Override
    public synchronized void lightUP()
    {
	if (NetworkAPI.api.broadcastLit)
	{
	    btnSpeak.setBackgroundColor(Color.parseColor("#dd0000"));
	    localBroadcastLit = true;
	}
    }

    @Override
    public synchronized void putOut()
    {
	if (btnSpeak != null)
	{
	    btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
	}
	localBroadcastLit = false;
    }
    /**
     * All end-of-session work, including delivering message, runs only when barRMS is set.
     */
    protected synchronized void stopListening()
    {
	putOut();
	if (barRMS != null)
	{
	    barRMS.setProgress(0);
	    if (!shouldContinue)
	    {
		barRMS.setProgress(0);

		System.out.println("stop listening");

		btnSpeak.setBackgroundResource(0);
		// visual
		if (message.trim().length() > 0)
		{
		    TheoryView.answer(message.trim());
		}
		else
		{
		    windowtext = "\nCancelled";
		}
		tText = "";
		message = "";
	    }
	    notifyAll();

	}
    }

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
    protected void onStop()
    {
	stopListening();
	super.onStop();
    }

    @Override
    protected void onDestroy()
    {
	// srV is nulled so the next start creates a new recognizer.
	if (srV != null)
	{
	    srV.stopListening();
	    srV.cancel();
	    srV.destroy();
	    srV = null;
	}
	if (tts != null)
	{
	    tts.shutdown();
	}
	super.onDestroy();
    }

    @Override
    protected void onPause()
    {
	super.onPause();
    }

    @Override
    public synchronized void completerestartListeningService(int errorCode)
    {
	// Any positive error code rebuilds the recognizer; otherwise the current one is stopped. The
	// restart then depends on shouldContinue alone.
	if (errorCode > 0)
	{
	    srV.destroy();
	    srV = SpeechRecognizer.createSpeechRecognizer(this);

	    srV.setRecognitionListener(listener);
	}
	else
	{
	    srV.stopListening();
	}
	if (shouldContinue)
	{

	    lightUP();
	    srV.startListening(recogniserintent);
	}
	else
	{
	    stopListening();
	}
	notifyAll();
    }

    @Override
    public synchronized void restartListeningService()
    {
	// The recognizer is stopped and re-attached, or created if missing, then started again while
	// shouldContinue holds.
	if (srV != null)
	{
	    srV.stopListening();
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
	notifyAll();
    }

    @Override
    public void updateRMS(float rmsdB)
    {
	if (!localBroadcastLit)
	{
	    tText = "";
	    return;
	}
	// From the starting bounds 100 and -100, rmsdB 3.0 gives absolute 200 and span -200, so scaled
	// is -10 and tText is just "(T)"; 200 then becomes maxRMS. A second 3.0 gives span 100 and
	// 20000 / 1000 = 20 dots.
	int absolute = (int) (rmsdB * 100) - minRMS;

	// Equal bounds would make the divisor zero, so the span is first widened by 100 plus the size
	// of the sample.
	if (maxRMS == minRMS)
	{
	    maxRMS = minRMS + 100 + Math.abs(absolute);
	}

	int scaled = (absolute * 100) / ((maxRMS - minRMS) * 10);
        tText = "(T)";
	for (int i = 0; i < scaled; i++)
	{
	    tText += ".";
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
	barRMS.setProgress(absolute);
    }

    @Override
    public abstract void processVoiceCommands(String... commands);

}
