/*
 * Builds a flight plan from the form and stores it through FlightPlansView.addFlightPlan. onCreate
 * fills the fields from the intent's plan JSON and keeps the wanted aircraft by registration in
 * aircraft. onResume rebuilds the aircraft list from AirframeView.airframes and reselects that
 * registration. save collects every field into a new planData, hands it on with editPos and
 * returns to the plan list. Without a running NetworkAPI the screen starts the app over instead.
 */
package activities;

import activities.recyclers.views.AirframeView;
import activities.recyclers.views.FlightPlansView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Locale;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.StackString;
import util.json.JSONArray;
import util.json.JSONObject;

/**
 * The flight-plan form. "flightData" ({"planData":{...}}) fills it; "editPos" is the index in
 * FlightPlansView.flightPlans to update, or -1 for a new plan; "aiplanType" ("true" for a plan
 * flown by AI traffic) is kept in planData.
 */
public class NewFlightPlan extends Activity {
    EditText depart;
    EditText dest;
    EditText route_text;
    TimePicker departTime;
    Spinner aircraftspinner;
    Spinner flightRules;
    /**
     * The registration to select in aircraftspinner, held as text because onResume replaces the
     * spinner's adapter each time.
     */
    String aircraft;
    String aiplanType;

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

        setContentView(R.layout.new_flight_plan);

        depart = findViewById(R.id.depart);
        dest = findViewById(R.id.dest);
        route_text = findViewById(R.id.route_text);
        departTime = findViewById(R.id.departTime);
        aircraftspinner = findViewById(R.id.aircraftspinner);
        flightRules = findViewById(R.id.flightRules);
        departTime.setIs24HourView(true);

        // FlightPlansView.addFlightPlan looks the aircraft up with AirframeView.getAirframe.
        if (AirframeView.airframes == null) {
            // Loaded at most once per process; with nothing saved the list is "[]" and the spinner
            // stays empty.
            AirframeView.airframes = new JSONArray(NetworkAPI.api.sharedPref.getString("airframes", "[]"));
        }

        Intent intent = getIntent();
        JSONObject planData = new JSONObject();
        if (intent.hasExtra("flightData")) {
            // Only the planData object of the extra is used; without the extra a new, empty
            // planData fills the form.
            planData = new JSONObject(intent.getStringExtra("flightData")).getJSONObject("planData");
        }
        // A stored plan keeps its kind; an imported one is one's own.
        String kind = planData.has("aiplanType") ? planData.getString("aiplanType") : "false";
        // An aiplanType extra wins even over a stored plan's kind; e.g. with neither, aiplanType
        // is "false".
        aiplanType = intent.hasExtra("aiplanType") ? intent.getStringExtra("aiplanType") : kind;

        // optString lets the empty planData of a new plan fill these fields without a lookup
        // failing.
        depart.setText(planData.optString("depart"));
        dest.setText(planData.optString("dest"));
        route_text.setText(planData.optString("route_text"));
        if (planData.has("departTime")) {
            // Set only when present, so a new plan keeps the picker's current time.
            StackString.setTimePicker(departTime, planData.getString("departTime"));
        }
        StackString.setSpinnerPosition(flightRules, planData.optString("flightRules"));
        // The spinner has no adapter yet, so the registration waits here for onResume to select
        // it.
        aircraft = planData.optString("aircraftspinner");
    }

    /**
     * The aircraft are the registrations in AirframeView.airframes, rebuilt on every resume since
     * AirframeView may have added some; the chosen one stays chosen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // On later resumes the user's current choice replaces the one from onCreate; on the first,
        // nothing is selected yet and aircraft is kept.
        if (aircraftspinner.getSelectedItem() != null) {
            aircraft = aircraftspinner.getSelectedItem().toString();
        }
        ArrayAdapter<String> registrations = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        for (int x = 0; x < AirframeView.airframes.length(); x++) {
            // Each airframe adds its registration in list order; the plan stores this text, not a
            // position.
            registrations.add(AirframeView.airframes.getJSONObject(x).optString("registration"));
        }
        aircraftspinner.setAdapter(registrations);
        // Reselects by text, since the new adapter may list more airframes than before.
        StackString.setSpinnerPosition(aircraftspinner, aircraft);
    }

    public void showAirframes(View view) {
        startActivity(new Intent(this, AirframeView.class));
    }

    public void save(View view) {
        JSONObject planData = new JSONObject();
        planData.put("depart", depart.getText().toString());
        planData.put("dest", dest.getText().toString());
        // Zero-padded 24-hour HH:MM with US digits, e.g. 9:05 becomes "09:05", the key onCreate
        // passes to setTimePicker.
        planData.put("departTime", String.format(Locale.US, "%02d:%02d", departTime.getCurrentHour(), departTime.getCurrentMinute()));
        // Empty when there is no airframe, since the spinner then has no selected item.
        planData.put("aircraftspinner", aircraftspinner.getSelectedItem() == null ? "" : aircraftspinner.getSelectedItem().toString());
        planData.put("route_text", route_text.getText().toString());
        planData.put("flightRules", flightRules.getSelectedItem().toString());
        planData.put("aiplanType", aiplanType);

        // editPos -1, the default without the extra, adds a plan; any other value names the plan
        // to update.
        FlightPlansView.addFlightPlan(planData, getIntent().getIntExtra("editPos", -1));

        Intent intent = new Intent(this, FlightPlansView.class);
        // CLEAR_TOP returns to the plan list already on the stack and drops the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
