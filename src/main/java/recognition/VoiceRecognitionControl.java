/*
 * Declares start and stop of a speech-input repeater, plus posting Runnables to the UI thread.
 */
package recognition;

public interface VoiceRecognitionControl
{

    public void startSpeechInputRepeater();

    public void stopSpeechInputRepeater();

    public void runOnUiThread(Runnable r);
}
