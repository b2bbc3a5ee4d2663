/*
 * Holds the latest airspeed in knots; the lifecycle methods and update do nothing.
 */
package util.instruments;

import info.androidhive.speechtotext.MainActivity;

public class STD_ASI {
    float kts;

    public STD_ASI(MainActivity main) {

    }

    public synchronized void pauseView() {

    }

    public synchronized void resumeView() {

    }

    public void setSpeed(float kts) {
        this.kts = kts;
    }


    public void update() {

    }
}
