package util.instruments;

import info.androidhive.speechtotext.MainActivity;

/**
 * Only holds the heading; the view methods and update do nothing.
 */
public class STD_heading {
    float h;

    public STD_heading(MainActivity main) {

    }

    public synchronized void pauseView() {

    }

    public synchronized void resumeView() {

    }

    public void setHeading(float f) {
        this.h = f;
    }


    public void update() {

    }
}
