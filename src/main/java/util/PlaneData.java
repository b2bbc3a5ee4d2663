/*
 * Holds aircraft values that arrive by index (squawk, latitude, longitude, altitude, COM1) and
 * builds the JSON status object sent to the server. setPlaneData stores each value as text and
 * copies indexes 1-3 into lla. When the COM1 text changes, it retunes through NetworkAPI's data
 * collector. getPlaneData creates a random uid and keeps it in shared preferences the first time
 * it runs.
 */
package util;

import android.app.Activity;
import android.content.SharedPreferences;

import info.androidhive.speechtotext.BuildConstants;

import networking.NetworkAPI;

import util.json.JSONObject;

//stores some of the plane dataref vars
public class PlaneData {

    float lla[];
    String planeData[], lastCom1;
    String icao = "default";
    String uidS;
    public String lastTunedCom1;
    boolean ready;
    boolean serverFailed;
    /**
     * Static, so every instance shares these; the constructor reloads two of them from prefs.
     */
    public static boolean seenSimulator, replayMe, audioDistort, localAudio;
    public ATCVoice voicePlayer;

    public PlaneData(SharedPreferences prefs, Activity activity) {
        // Only the exact string "true" counts as on, and a missing key defaults to on.
        localAudio = prefs.getString("localAudio", "true").equals("true");
        audioDistort = prefs.getString("audioDistort", "true").equals("true");
        lla = new float[3];
        planeData = new String[5];
        for (int i = 0; i < 5; i++)
            planeData[i] = "0.0"; //default vars

        ready = false;
        serverFailed = false;

        lastCom1 = "";
        lastTunedCom1 = null;
        voicePlayer = new ATCVoice(activity);
    }

    public void serverFail() {
        serverFailed = true;
    }

    public synchronized void setICAO(String icao) {
        this.icao = icao;
    }

    public synchronized void setPlaneData(final int index, final float value) { //update a single value
        float set = value;
        // Example: 118.5 becomes Math.round(11850.0f), stored as "11850.0"; values of 1000 or more
        // are kept as they are.
        if (index == 4 && set < 1000.0) //scale com1 correctly
            set = Math.round(set * 100.0f);
        if (index > 0 && index < 4) //lla is used when looking up frequencies
            lla[index - 1] = set;
        planeData[index] = "" + set;
        ready = true;
        // lastCom1 starts empty while planeData[4] starts as "0.0", so the first update of any
        // index triggers a retune.
        if (!lastCom1.equals(planeData[4])) { //current tuned com1 frequency
            lastCom1 = planeData[4];
            retune();
            if (NetworkAPI.api != null && NetworkAPI.api.dataCollector != null)
                NetworkAPI.api.dataCollector.newFreq(); //gather frequencies if the user frequency has changed
        }
    }

    public synchronized void retune() {
        if (NetworkAPI.api != null && NetworkAPI.api.dataCollector != null)
            lastTunedCom1 = NetworkAPI.api.dataCollector.locFrequency(Float.parseFloat(lastCom1));
        System.out.println("tuned to " + lastTunedCom1);
    }

    public synchronized double[] getLLA() {
        double[] ret = new double[3];
        for (int i = 0; i < 3; i++)
            ret[i] = lla[i];
        return ret;
    }

    public synchronized JSONObject getPlaneData() {
        if (uidS == null) {
            SharedPreferences sharedPref = NetworkAPI.api.sharedPref;
            // A random default shows whether the pref was missing: if it comes back unchanged, it
            // is saved as the new uid.
            String def = "" + (int) (Math.random() * 100000);
            uidS = sharedPref.getString("uid", def);
            if (uidS.equals(def)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("uid", uidS);
                editor.commit();
            }
            // The suffix is added only in memory and is not stored.
            if (!BuildConstants.isPluginOnly())
                uidS += "_Pro";
        }
        JSONObject ret = new JSONObject();
        ret.put("squawk", "m" + planeData[0]);
        ret.put("uid", uidS); //unique client identifier string to store at the server
        ret.put("latitude", planeData[1]);
        ret.put("longitude", planeData[2]);
        ret.put("altitude", planeData[3]);
        String tuned = lastTunedCom1;
        // The collector's tuned frequency is preferred over the raw COM1 value.
        if (tuned != null)
            ret.put("com1", tuned);
        else
            ret.put("com1", planeData[4]);
        ret.put("af", icao); //airfield sent to the server
        notifyAll();
        return ret;
    }

    public boolean ready() {
        // True only after some value has been set and no server failure has occurred since the
        // last reset().
        return ready && !serverFailed;
    }

    public synchronized String getSquawk() {
        return "m" + planeData[0];
    }

    public void reset() {
        serverFailed = false;
    }
}
