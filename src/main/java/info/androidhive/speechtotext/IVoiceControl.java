/*
 * Contract for receiving any number of command strings and restarting listening.
 */
package info.androidhive.speechtotext;

public interface IVoiceControl {
    public void processVoiceCommands(String... voiceCommands);
    public void restartListeningService();
}
