package activities;

import activities.recyclers.views.AirframeView;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.PlaneData;
import util.StackString;
import util.json.JSONArray;
import util.json.JSONObject;

/**
 * Edits the preferences that NetworkAPI and PlaneData read when NetworkAPI starts: "useAirframe",
 * "atcvoiceSpeed", "localAudio" and "audioDistort". They are saved on leaving the screen and set
 * on the running app as well.
 */
public class Settings extends Activity {
    Spinner useAirframe;
    Spinner atcvoiceSpeed;
    CheckBox localAudio;
    CheckBox audioDistort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same restart guard as the list screens.
        if (NetworkAPI.api == null) {
            Intent i = new Intent(this, Initial_Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(i);
            return;
        }

        setContentView(R.layout.settings);

        useAirframe = findViewById(R.id.useAirframe);
        atcvoiceSpeed = findViewById(R.id.atcvoiceSpeed);
        localAudio = findViewById(R.id.localAudio);
        audioDistort = findViewById(R.id.audioDistort);
    }

    /**
     * The airframe choices are rebuilt on every resume, since AirframeView may have changed them.
     * Each is "type registration": NetworkAPI sends the first word as the plane's ICAO type.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPref = NetworkAPI.api.sharedPref;

        if (AirframeView.airframes == null) {
            AirframeView.airframes = new JSONArray(sharedPref.getString("airframes", "[]"));
        }
        ArrayAdapter<String> choices = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        choices.add("default");
        for (int x = 0; x < AirframeView.airframes.length(); x++) {
            JSONObject airframe = AirframeView.airframes.getJSONObject(x);
            choices.add(airframe.optString("type") + " " + airframe.optString("registration"));
        }
        useAirframe.setAdapter(choices);
        StackString.setSpinnerPosition(useAirframe, sharedPref.getString("useAirframe", "default"));

        atcvoiceSpeed.setSelection(sharedPref.getInt("atcvoiceSpeed", 0));
        localAudio.setChecked(sharedPref.getString("localAudio", "true").equals("true"));
        audioDistort.setChecked(sharedPref.getString("audioDistort", "true").equals("true"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        String airframe = useAirframe.getSelectedItem().toString();

        SharedPreferences.Editor editor = NetworkAPI.api.sharedPref.edit();
        editor.putString("useAirframe", airframe);
        editor.putInt("atcvoiceSpeed", atcvoiceSpeed.getSelectedItemPosition());
        editor.putString("localAudio", "" + localAudio.isChecked());
        editor.putString("audioDistort", "" + audioDistort.isChecked());
        editor.commit();

        // The app read these once at start, so the running values are set here too.
        NetworkAPI.api.planeData.setICAO(airframe.split(" ")[0]);
        NetworkAPI.api.sendDelay = atcvoiceSpeed.getSelectedItemPosition();
        PlaneData.localAudio = localAudio.isChecked();
        PlaneData.audioDistort = audioDistort.isChecked();
    }

    public void showAirframes(View view) {
        startActivity(new Intent(this, AirframeView.class));
    }
}
