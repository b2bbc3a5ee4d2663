package util;

import java.util.ArrayList;

import util.json.JSONArray;
import util.json.JSONObject;

//holds incoming JSON messages until they are collected
public class MessageQueue {
    ArrayList<JSONObject> messages = new ArrayList<>();

    public synchronized void addMessage(final JSONArray m) {
        for (int i = 0; i < m.length(); ++i) {
            final JSONObject curr = m.getJSONObject(i);
            // Each "pshhs" goes to index 0, so several in one array end up in reverse order.
            if (curr.has("m") && curr.get("m").equals("pshhs")) //these go to the front of the queue
                messages.add(0, curr);
            else
                messages.add(curr); //otherwise add to end of the que
        }
        notifyAll();
    }

    /**
     * Hands over every queued message and empties the queue. notifyAll wakes threads waiting on
     * this queue.
     */
    public synchronized ArrayList<JSONObject> get()
            throws Exception {
        ArrayList<JSONObject> ret = new ArrayList<>();
        for (JSONObject q : messages) {
            ret.add(q);
        }
        messages.clear();
        notifyAll();
        return ret;
    }

    public synchronized void clear() {
        notifyAll();
        messages.clear();
    }


    //keep only ACARS and info messages
    public synchronized void clearNotAcars() {
        ArrayList<JSONObject> kept = new ArrayList<>();
        for (JSONObject q : messages) {
            if (
                    (q.has("i") && q.getString("i").equals("ACARS")) ||
                            (q.has("info"))
                    ) {
                kept.add(q);
            }
        }
        messages.clear();
        // Only ACARS-tagged and info messages survive; all others are dropped.
        messages = kept;
        notifyAll();
    }
}
