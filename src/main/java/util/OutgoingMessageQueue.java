/*
 * Keeps the ten most recent outgoing messages, numbered by a running counter, and returns those at
 * or above a requested id.
 */
package util;

import java.util.ArrayList;

public class OutgoingMessageQueue {

    int last;
    ArrayList<Message> arr = new ArrayList<>();

    public synchronized void add(String msg, String freq) {
        // A message equal to the newest one is skipped and uses no id.
        if (arr.size() == 0 || (arr.size() != 0 && !arr.get(arr.size() - 1).msg.equals(msg))) {
            arr.add(new Message(last, msg, freq));
            last++;
        }
        while (arr.size() > 10)
            arr.remove(0);
    }

    public synchronized ArrayList<Message> get(int from)
            throws Exception {
        ArrayList<Message> ret = new ArrayList<Message>();
        ArrayList<Message> kept = new ArrayList<Message>();
        for (Message m : arr) {
            if (m.id >= from) {
                kept.add(m);
                ret.add(m);
            }
        }
        // Entries below from are discarded, so a later call with a lower id no longer gets them.
        arr = kept;
        return ret;
    }
}
