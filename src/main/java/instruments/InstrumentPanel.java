/*
 * Wraps a moving-map instrument and drives its redraw loop through a Handler. The panel is active
 * only if the map reports active at construction. Each run updates the map, invalidates the
 * activity's main layout and reposts itself. Location setters reach the map; the other setters do
 * nothing.
 */
package instruments;

import android.os.Handler;
import android.view.View;

import info.androidhive.speechtotext.MainActivity;

import org.galtarel.atctrans.R;

import util.instruments.STD_MovingMap;

public class InstrumentPanel implements Runnable{
    STD_MovingMap tabletMap;
    Handler handler;
    MainActivity parent;

    boolean active;

    public InstrumentPanel(Handler handler, MainActivity p)
    {
        this.handler=handler;

        tabletMap = new STD_MovingMap(p);
        parent=p;

        if (tabletMap.active())
            active = true;


    }

    @Override
    public void run() {
        // An inactive panel returns here without reposting, so its loop never starts.
        if (!active) return;
        // A failed map update is only logged, and the frame is still redrawn.
        try {
            tabletMap.update();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        View v = parent.findViewById(R.id.mainLayout);

        if (v!=null)
        {
            v.invalidate();
            // The loop stops once the main layout can no longer be found.
            handler.post(this);
        }

    }

    public void setAirspeed(float airspeed) {
    }

    public void setAltimeterPressure(float pressure) {
    }


    public void setAltimeter(float alt) {
    }

    public void setAltimeter(float alt,long time) {
    }


    public void setheading(float heading) {
    }


    public void setlocation(float lati,float longi) {
        tabletMap.setlocation(lati, longi);
    }


    public void setPitch(float pitch) {
    }

    public void setRoll(float roll) {
    }

    public void setFPM(float fpm) {
    }

    public void pauseView()
    {
        if (!active) return;
        tabletMap.pauseView();
    }

    public void resumeView()
    {
        // Unlike pauseView, this step runs even when the panel is inactive.
        tabletMap.resumeView();
    }


    public void update(MainActivity v, Handler h)
    {
        if (!active) return;
        // Later run calls post to this handler and look up views in this activity.
        handler=h;
        parent=v;
        tabletMap.update();
    }
}
