/*
 * Keeps a smoothed, clamped vertical speed target and wakes threads waiting on this object after
 * each change or update.
 */
package util.instruments;

import info.androidhive.speechtotext.MainActivity;

public class STD_VSI {
    float target_vsi;

    public STD_VSI(MainActivity main) {

    }

    public synchronized void pauseView() {

    }

    public synchronized void resumeView() {

    }

    public synchronized void update() {
        this.notifyAll();
    }

    public synchronized void set(float f) {
        // Weights three parts old to one part new: from 0, a reading of 800 gives 200.
        target_vsi = (target_vsi * 3 + f) / 4;


        if (target_vsi > 2000) {
            target_vsi = 2000;
        } else if (target_vsi < -2000) {
            target_vsi = -2000;
        }
        this.notifyAll();
    }
}
