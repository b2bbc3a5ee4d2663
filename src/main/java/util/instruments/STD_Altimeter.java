/*
 * Smooths incoming altitude readings and derives a climb rate from the last two accepted updates.
 * A reading less than 250 ms after the last accepted update only blends into the target. Later
 * readings also move the previous altitude and time into the "last" fields that getFPM uses.
 */
package util.instruments;

import info.androidhive.speechtotext.MainActivity;

import instruments.opengles.ModelSurfaceView;

public class STD_Altimeter {
    ModelSurfaceView altimeter;
    float targetAlt, drawnAlt, lastAlt, lastDrawnAlt, lastThou, lastHundred;
    long currentUpdate, lastUpdate;
    long lastSet;
    double roc;

    public STD_Altimeter(MainActivity main) {

    }


    public boolean active() {
        if (altimeter != null)
            return true;
        else
            return false;
    }

    public synchronized void pauseView() {

    }

    public synchronized void resumeView() {

    }

    public synchronized void update() {
        this.notifyAll();
    }

    public synchronized void set(float f) {
        this.targetAlt = f;
    }

    /**
     * Each reading is averaged with the previous target: 1000 then 1100 gives 1050.
     */
    public synchronized void set(float f, long time) {

        long now = System.currentTimeMillis();
        if (now - currentUpdate < 250) {
            // Within 250 ms of the last update: only smooth the target.
            this.targetAlt = (f + targetAlt) / 2;

            return;
        }

        this.lastUpdate = currentUpdate;
        this.lastAlt = lastDrawnAlt;
        this.targetAlt = (f + targetAlt) / 2;
        this.drawnAlt = this.targetAlt;
        this.lastDrawnAlt = this.targetAlt;

        this.currentUpdate = now;
        this.notifyAll();

    }

    /**
     * Gives change per minute: a rise of 100 over 3000 ms gives 100 * 60000 / 3000 = 2000.
     */
    public synchronized float getFPM() {
        return (float) ((drawnAlt - lastAlt) * 60000d / (currentUpdate - lastUpdate));
    }

    public void setPressure(float pressure) {

    }
}
