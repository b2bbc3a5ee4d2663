package flightmodel.xplane.aiplanes;

import flightmodel.FlightModel;

import java.net.InetAddress;
import java.util.Hashtable;

import networking.NetworkAPI;
import networking.XPlane11Connect;

import util.StackString;
import util.json.JSONArray;
import util.json.JSONObject;

/**
 * Background thread that keeps AI traffic planes in step with X-Plane through a shared
 * XPlane11Connect. addPlaneData registers planes by squawk and sets their callsign, airframe and
 * gear state. The run loop calls updateAll on AIPlanes whenever it has updates and the simulator
 * has been seen. movePlane sends each position to the simulator. getLatest replays stored position
 * scans from NetworkAPI.api.planeScans with a fixed delay, returning the scan pair that brackets
 * the current replay time. simClosed resets that timing and clears planes and scans.
 */
public class AIController extends Thread {
    AIPlanes planes;
    FlightModel parent;
    /**
     * Static, so the two lookup tables are loaded once and shared by every controller.
     */
    static final Hashtable<String, String> airframeMap = new Hashtable<String, String>();
    static final Hashtable<String, String> callsignICAO = new Hashtable<String, String>();

    String uid;
    String squawk;

    Hashtable<Integer, RemotePlaneData> finalXPPositions;

    public volatile boolean run = false;
    static XPlane11Connect xpc = null;
    long lastUpdate;

    /**
     * Spoken digit words stripped from callsigns in mapAirframe before the telephony lookup.
     */
    String[] numbers = new String[] {"zero", "wun", "two", "tree", "fower", "fife", "six", "seven", "ait", "niner"};

    public AIController(FlightModel parent) throws Exception {
        this.parent = parent;

        finalXPPositions = new Hashtable<Integer, RemotePlaneData>();
        planes = new AIPlanes(this);

        uid = "" + (int) (100000 * Math.random());
        run = true;

        // Lines are split at "="; a line with no "=" throws on data[1], and that line is only
        // logged and skipped.
        if(airframeMap.size() == 0) {
            for (String line : NetworkAPI.api.getAirframeMap()) {
                try {
                    String[] data = line.split("=");
                    airframeMap.put(data[0], data[1]);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            for (String line : NetworkAPI.api.getCallsignICAO()) {
                try {
                    String[] data = line.split("=");
                    // A missing value or the literal \N maps the trimmed, lower-cased telephony
                    // name to "default".
                    if(data.length == 1 || data[1].equals("\\N")) {
                        callsignICAO.put(data[0].trim().toLowerCase(), "default");
                    } else {
                        callsignICAO.put(data[0].trim().toLowerCase(), data[1].trim());
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // One static XPlane11Connect is started on first use and reused by later controllers.
        if(xpc == null) {
            xpc = new XPlane11Connect();
            xpc.start();
        }
    }

    public synchronized void simLocated(InetAddress ip, int port) throws Exception {
        notifyAll();
    }

    public void fireUpdate() throws Exception {
        planes.updateAll();
        lastUpdate = System.currentTimeMillis();
    }

    public synchronized void simClosed() {
        // Nothing has been sent to the simulator yet, so there is nothing to reset.
        if(finalXPPositions.size() == 0)
            return;

        System.out.println("AI controller simClosed");

        finalXPPositions = new Hashtable<Integer, RemotePlaneData>();

        // Zeroing serverStart makes the next getLatest call re-anchor its replay clock to fresh
        // scans.
        serverStart = 0L;
        clientStart = 0L;
        lastUpdate = 0L;

        try {
            NetworkAPI.api.planeScans.clear();
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            planes.clear();
        } catch(Exception e) {
            e.printStackTrace();
        }

        notifyAll();
    }

    @Override
    public void run() {
        long then = System.currentTimeMillis();
        lastUpdate = then;

        // Loops until finish sets run to false; it waits one second while there is no update or no
        // simulator has been seen, and otherwise fires at most one update per 15 ms, plus a 5 ms
        // sleep on each pass.
        while(run) {
            long now = System.currentTimeMillis();

            if (planes.hasUpdate() && xpc != null) {
                if (!NetworkAPI.api.planeData.seenSimulator) {
                    lastUpdate = System.currentTimeMillis();
                    try { Thread.sleep(1000L); } catch(Exception e) {}
                } else {
                    if(now - lastUpdate > 15) {
                        try {
                            fireUpdate();
                        } catch (Exception e) {
                            e.printStackTrace();

                            // A failed update is treated like a closed simulator, so all planes
                            // and timing state are reset.
                            simClosed();
                        }
                    }
                }
            } else {
                lastUpdate = System.currentTimeMillis();
                try { Thread.sleep(1000L); } catch(Exception e) {}
            }

            try {
                sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        System.out.println("AI Controller stopped");
    }

    public void movePlane(int planeID, double latitude, double longitude, double altitude_ft, double heading, double pitch,
                            double roll, double throttle, String airFrame) throws Exception {
        RemotePlaneData finalXPPosition = finalXPPositions.get(planeID);

        if(finalXPPosition == null) {
            finalXPPosition = new RemotePlaneData();
            // The stored planeID is one less than the map key; e.g. key 1 is sent as id 0.
            finalXPPosition.planeID = planeID - 1;
            finalXPPositions.put(planeID, finalXPPosition);
        }

        finalXPPosition.airFrame = airFrame;
        finalXPPosition.lat = latitude;
        finalXPPosition.lon = longitude;
        // The feet value is divided by 3.3 before sending; e.g. 3300 ft gives 1000.
        finalXPPosition.alt = altitude_ft/3.3;
        finalXPPosition.the = pitch;
        finalXPPosition.phi = roll;
        finalXPPosition.psi = heading;
        finalXPPosition.gear_deploy = throttle;
        finalXPPosition.throttle = throttle;
        finalXPPosition.t = (double) System.currentTimeMillis();

        xpc.sendToSim(finalXPPosition);
    }

    private String mapAirframe(JSONObject jso) {
        // Hyphens become spaces and spoken digits are removed before the lookup; a known ICAO code
        // is appended to the airframe, e.g. "B738" gives "B738_" plus the code, while "default" or
        // no airframe gives "default_" plus the code.
        String acs = jso.getString("cs").replace("-", " ");

        for (String num : numbers) {
            acs = acs.replace(num, "");
        }

        String telephony = StackString.textOnly(acs);

        String icao = callsignICAO.get(telephony.trim());

        String airframe = jso.getString("af");

        if(icao == null) {
            if (airframe == null) {
                return "default";
            } else {
                return airframe;
            }
        } else {
            return airframe == null || airframe.equals("default") ? "default_" + icao : airframe + "_" + icao;
        }
    }

    /**
     * The first message for a squawk creates the plane; later ones carrying "state" update the
     * callsign and set gear to 3 (inflight or intransit), 2 (engineoff or unknown) or 1 (any other
     * state). notifyAll wakes any thread waiting on this controller.
     */
    public synchronized void addPlaneData(JSONObject jso) {
        if(jso.has("squawk")) {
            if (!planes.containsKey(jso.get("squawk").toString())) {
                AIPlane plane = planes.add(jso.get("squawk").toString());
                plane.squawk = jso.get("squawk").toString();
                plane.callsign = jso.getString("cs");
                plane.airframe = mapAirframe(jso);
            } else if(jso.has("state")) {
                AIPlane plane = planes.get(jso.get("squawk").toString());

                String state = jso.getString("state");
                plane.callsign = jso.getString("cs");

                if(state.equals("inflight") || state.equals("intransit")) {
                    plane.setGear(3);
                } else {
                    if(state.equals("engineoff") || state.equals("unknown")) {
                        plane.setGear(2);
                    } else {
                        plane.setGear(1);
                    }
                }
            }
        }

        notifyAll();
    }

    long serverStart = 0L;
    long clientStart;

    public LatestPlaneData getLatest(int id) {
        AIPlane plane = planes.get(Integer.valueOf(id));

        if(plane == null)
            return null;

        String callsign = plane.callsign;

        if(callsign.equals("unknown"))
            return null;

        JSONArray array = NetworkAPI.api.planeScans.get(callsign);

        if(array == null) {
            return null;
        }

        if(array.length() < 2) {
            return null;
        }

        JSONObject lastScan = null;

        long now = System.currentTimeMillis();
        // On the first call clientStart is still 0, so ago equals now, no scan can exceed it, and
        // null is returned; that same pass anchors serverStart 5 s before the first scan and
        // clientStart 5 s after now.
        long ago = now - clientStart;

        int i = 0;

        for(; i < array.length(); i++) {
            lastScan = array.getJSONObject(i);
            long timestamp = lastScan.getLong("timestamp");

            if(serverStart == 0L) {
                serverStart = timestamp - 5000L;
                clientStart = now + 5000L;
            }

            // Finds the first scan later than the replay time; e.g. serverStart 95000 and ago 7000
            // with scans at 100000, 101000 and 103000 stop at index 2.
            if((timestamp - serverStart) > ago) {
                break;
            }
        }

        // No scan lies after the current client time
        if(i >= array.length()) {
            i = -1;
        }

        // Index 0 means no earlier scan exists to pair with, so there is nothing to interpolate
        // from.
        if(i <= 0) {
            return null;
        }

        LatestPlaneData retval = new LatestPlaneData();
        retval.lat = lastScan.getDouble("lat");
        retval.lon = lastScan.getDouble("lon");
        retval.alt = lastScan.getDouble("alt");
        retval.timeStamp = lastScan.getLong("timestamp");
        retval.heading = lastScan.getInt("h");


        int k = 1;

        // Steps back past scans that share the chosen timestamp; in the example it lands on
        // 101000, giving a bracket with timeNow 102000.
        while(lastScan.getLong("timestamp") == retval.timeStamp) {
            int q = i - k;

            if(q >= 0) {
                lastScan = array.getJSONObject(q);
                k++;
            } else {
                break;
            }
        }

        LatestPlaneData backup = new LatestPlaneData();
        backup.lat = lastScan.getDouble("lat");
        backup.lon = lastScan.getDouble("lon");
        backup.alt = lastScan.getDouble("alt");
        backup.timeStamp = lastScan.getLong("timestamp");

        retval.previousData = backup;
        retval.timeNow = serverStart + ago;

        return retval;
    }

    public void finish() {
        run = false;
    }

    public void setSquawk(String squawk) {
        this.squawk = squawk;
    }

    public int getPort() {
        return xpc.getPort();
    }

    public void setParent(FlightModel parent) {
        this.parent = parent;
    }
}
