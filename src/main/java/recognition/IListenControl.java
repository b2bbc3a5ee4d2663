/*
 * Callbacks a listening screen offers for transmit lighting, audio level, recognized commands and
 * recognizer restarts.
 */
package recognition;

public interface IListenControl {
    void lightUP();
    void putOut();
    void updateRMS(float RMSDB);
    void processVoiceCommands(String... voiceCommands);

    void completerestartListeningService(int error);
    void restartListeningService();

}
