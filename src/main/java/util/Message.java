package util;

//queued message with its id and frequency
public class Message {
    public int id;
    public String msg;
    String freq;

    /**
     * id comes from the running counter in OutgoingMessageQueue.
     */
    public Message(int id, String msg, String freq) {
        this.id = id;
        this.msg = msg;
        this.freq = freq;
    }
}
