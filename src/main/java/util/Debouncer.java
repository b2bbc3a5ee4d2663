/*
 * Filters rapid on/off speech events so the speech input repeater only toggles after a settling
 * gap. set() applies a change at once when the last opposite edge is over 500 ms old; otherwise it
 * stores the request in target and leaves value unchanged. run() polls for such mismatches and
 * reapplies the request once the opposite edge is over 1000 ms old. Every applied change goes
 * through doAction, which posts start or stop of the repeater to the UI thread.
 */
package util;

import networking.NetworkAPI;

import recognition.VoiceRecognitionControl;

//debounce speech events over half a sec
public class Debouncer extends Thread {

    /**
     * Wall-clock times in ms of the most recent set(true) and set(false) calls; both start at 0,
     * so the first event passes the gap check.
     */
    long lastOff, lastOn;
    VoiceRecognitionControl parent;
    /**
     * value is the state last applied through doAction; target is the state last requested.
     */
    boolean value, target;
    /**
     * Volatile so that finish() on another thread is seen by the loop in run().
     */
    volatile boolean run;

    public Debouncer(VoiceRecognitionControl control) {
        parent = control;
        run = true;
    }

    public synchronized void set(boolean state) {
        long now = System.currentTimeMillis();
        target = state;
        // Example: on at 0 ms gives value true; off at 200 ms fails the 500 ms gap, so target
        // becomes false while value stays true. A repeated true also re-runs doAction(true).
        if (state && (now - lastOff) > 500) {
            value = true;
            doAction(true);
        } else if (!state && (now - lastOn) > 500) {
            value = false;
            doAction(false);
        }
        // Timestamps are recorded after the gap check, so the check always compares against the
        // previous opposite edge.
        if (state)
            lastOn = now;
        else
            lastOff = now;
    }

    public boolean getValue() {
        return value;
    }

    private void doAction(boolean set) {
        System.out.println("set speech" + set);
        if (set) {
            NetworkAPI.api.broadcastLit = true;
            NetworkAPI.api.player.pauseTrack();
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    parent.startSpeechInputRepeater();
                }
            };
            parent.runOnUiThread(action);
        } else if (NetworkAPI.api.broadcastLit) {
            NetworkAPI.api.broadcastLit = false;
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    parent.stopSpeechInputRepeater();
                }
            };
            parent.runOnUiThread(action);
        }
    }

    @Override
    public void run() {
        while (run) {
            try {
                // A mismatch means set() held a change back.
                if (value != target && NetworkAPI.api != null) {
                    long now = System.currentTimeMillis();
                    // Continuing the example: the held-back off is applied on the first poll after
                    // 1000 ms, because lastOn stays at 0.
                    if (target != value && !target && now - lastOn > 1000) //period since last time went high
                        set(target);
                    else
                    if (target != value && target && now - lastOff > 1000) //period since last time went low
                        set(target);
                    // Polls every 100 ms while a change is pending and every 500 ms otherwise.
                    Thread.sleep(100);
                } else
                    Thread.sleep(500);
            } catch (Exception e) {
                // Any exception is only printed, and the loop keeps running.
                e.printStackTrace();
            }
        }
        // Leaves the repeater stopped when the thread ends.
        if (value) {//turn off speech if needed
            value = false;
            doAction(false);
        }
    }

    public void finish() {
        // The loop exits after its current sleep, which is at most 500 ms.
        run = false;
    }
}
