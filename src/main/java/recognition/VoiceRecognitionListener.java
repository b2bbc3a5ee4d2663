/*
 * Receives SpeechRecognizer callbacks and forwards them to the IListenControl given through
 * setListener. It tracks two flags: readyForSpeech, true from onReadyForSpeech until end of
 * speech, an error or any result, and forceRestart, which decides how a busy error is handled. A
 * final result is compared with the previous one and passed on only if it holds something new.
 * After each final result or handled error, the control is asked to restart recognition. All
 * callbacks synchronize on this listener and notify waiting threads.
 */
package recognition;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.TreeSet;

import networking.NetworkAPI;

public class VoiceRecognitionListener implements RecognitionListener
{
    /**
     * Set by setListener; every callback except processVoiceCommands checks it for null before
     * forwarding.
     */
    IListenControl listener;
    String concatmessage;
    /**
     * Set when the activity starts recognition and at the beginning of speech; cleared by partial
     * results and by onError.
     */
    boolean forceRestart;
    boolean readyForSpeech = false;
    /**
     * Phrases of the last final result, used to drop a repeated result; emptied by newMessage.
     */
    TreeSet<String> lastMatches = new TreeSet<>();
    private static VoiceRecognitionListener instance;


    public void setListener(IListenControl listener)
    {
        this.listener = listener;
    }

    // die erkannten Kommandos an den Listener weitergeben
    public synchronized void processVoiceCommands(String... phrases)
    {
        listener.processVoiceCommands(phrases);
        System.out.println("VRL:processVoiceCommands");
        this.notifyAll();
    }

    @Override
    public synchronized void onResults(Bundle results)
    {

        readyForSpeech = false;
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String[] commands = new String[matches.size()];
        // Example: if the last result was {"climb", "climb two"} and the new one is ["climb"],
        // nothing is new and no commands are forwarded, yet lastMatches is still replaced and
        // recognition restarted.
        boolean newMatches = false;
        for (String command : matches)
        {
            if (!lastMatches.contains(command))
            {
                newMatches = true;
            }
        }
        matches.toArray(commands);
        System.out.println("VRL:onResults");
        if (newMatches)
        {
            processVoiceCommands(commands);
        }
        lastMatches.clear();
        for (String command : matches)
        {
            lastMatches.add(command);
        }
        if (listener != null)
        {
            listener.restartListeningService();
        }


        this.notifyAll();
    }

    @Override
    public synchronized void onBeginningOfSpeech()
    {
        forceRestart = true;
        System.out.println("Starting to listen");
        this.notifyAll();
    }

    public synchronized void newMessage()
    {
        lastMatches.clear();
        concatmessage = "";
        this.notifyAll();
    }

    @Override
    public synchronized void onBufferReceived(byte[] buffer)
    {

    }

    @Override
    public synchronized void onEndOfSpeech()
    {
        System.out.println("VRL:onEndOfSpeech");
        readyForSpeech = false;
        if (listener != null)
        {
            listener.putOut();
        }
        this.notifyAll();

    }

    @Override
    public synchronized void onError(int error)
    {
        System.out.println("VRL:onError" + error);
        readyForSpeech = false;
        if (listener != null)
        {
            listener.putOut();
        }
        // A busy error during an active broadcast with forceRestart clear returns before any
        // restart and leaves forceRestart unchanged. Every other error clears forceRestart and
        // hands the code to completerestartListeningService.
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        {
            if (NetworkAPI.api.broadcastLit)
            {
                if (!forceRestart)
                {

                    return;
                }
            }
        }
        if (forceRestart)
        {
            System.out.println("clean beginning");
        }
        forceRestart = false;

        if (listener != null)
        {
            listener.completerestartListeningService(error);
        }
        this.notifyAll();
    }

    @Override
    public synchronized void onEvent(int eventType, Bundle params)
    {
        System.out.println("VRL:onEvent" + eventType);
        this.notifyAll();
    }

    @Override
    public synchronized void onPartialResults(Bundle partialResults)
    {
        // Teilergebnisse werden nur ausgegeben; ausgewertet wird in onResults
        ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Any partial result, even an empty one, clears both flags.
        forceRestart = false;
        readyForSpeech = false;
        if (matches == null || matches.size() == 0)
        {
            return;
        }
        for (String command : matches)
        {
            System.out.println(command);
        }
        this.notifyAll();
    }

    @Override
    public synchronized void onReadyForSpeech(Bundle params)
    {
        System.out.println("VRL:onReadyForSpeech");
        if (listener != null)
        {
            listener.lightUP();
        }
        readyForSpeech = true;
        this.notifyAll();
    }

    public synchronized boolean isReadyForSpeech()
    {
        return readyForSpeech;
    }

    @Override
    public synchronized void onRmsChanged(float rmsdB)
    {
        if (listener != null)
        {
            listener.updateRMS(rmsdB);
        }
        this.notifyAll();
    }

    /**
     * Returns the same value as isReadyForSpeech but reads it without the lock; endListening uses
     * it to decide whether to drop the lit state.
     */
    public boolean hasVoice()
    {
        return readyForSpeech;
    }

}
