/*
 * Wraps one AIController thread that every FlightModel shares through a static field. The first
 * construction creates and starts it; later ones only re-point it to the newest model. Every other
 * method forwards to that thread.
 */
package flightmodel;

import flightmodel.xplane.aiplanes.AIController;

import util.DataCollector;
import util.json.JSONObject;

public class FlightModel {
    public DataCollector parent = null;
    static AIController remotePlanes = null;

    public FlightModel(DataCollector collector) throws Exception {
        parent = collector;

        if(remotePlanes == null) {
            remotePlanes = new AIController(this);
            remotePlanes.start();
        } else {
            remotePlanes.setParent(this);
        }
    }

    public int getRPPort() {
        return remotePlanes.getPort();
    }

    public void setSquawk(String squawk) {
        remotePlanes.setSquawk(squawk);
    }
    
    public void simClosed() {
        remotePlanes.simClosed();
    }

    public void addPlaneData(JSONObject jso) {
        remotePlanes.addPlaneData(jso);
    }
}
