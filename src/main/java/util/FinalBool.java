/*
 * Two flags, value and ready, that one thread polls with 100 ms waits while another thread sets
 * them. waitTrue also ends once an attached MediaPlayer is not playing, so callers can block until
 * playback finishes.
 */
package util;

import android.media.MediaPlayer;

import java.io.File;

//flag for waiting on playback or readiness across threads
public class FinalBool {
    boolean ready;
    boolean value;
    public File source;
    public MediaPlayer mediaPlayer;

    public FinalBool() {
    }

    synchronized public void waitTrue() {
        try {
            while (!value) {
                // A player that is not playing, including one not yet started, ends the wait on
                // the next check.
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) //sync with the audio type objects
                    value = true;
                // The setters neither synchronize nor notify, so the timeout is what makes the
                // loop see their changes.
                wait(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    synchronized public void waitReady() {
        try {
            while (!ready) {
                wait(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setTrue() {
        value = true;
    }

    public void setReady() {
        ready = true;
    }

    public void setFalse() {
        value = false;
    }

    public boolean isTrue() {
        return value;
    }

    public void setNotReady() {
        ready = false;
    }
}
