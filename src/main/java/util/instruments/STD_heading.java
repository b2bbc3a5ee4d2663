/*
 * Holds the latest heading passed to setHeading; the lifecycle methods and update do nothing.
 */
package util.instruments;

import info.androidhive.speechtotext.MainActivity;

public class STD_heading {
    float heading;

    public STD_heading(MainActivity main) {

    }

    public synchronized void pauseView() {

    }

    public synchronized void resumeView() {

    }

    public void setHeading(float f) {
        this.heading = f;
    }


    public void update() {

    }
}
