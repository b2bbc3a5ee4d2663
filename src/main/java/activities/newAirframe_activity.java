/*
 * Edits one airframe's registration and type and stores it with AirframeView.addAirframe. onCreate
 * parses the planData extra, or an empty object, into airframe and fills the two fields. save
 * writes the fields back into that same object, so other keys it held are kept, then returns to
 * the airframe list.
 */
package activities;

import activities.recyclers.views.AirframeView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONObject;

/**
 * The airframe form: "planData" (the airframe's JSON) fills it, and "editPos" is the position
 * AirframeView shows it at. With neither, it makes a new airframe.
 */
public class newAirframe_activity extends Activity {
    EditText registration;
    EditText type;
    JSONObject airframe;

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

        setContentView(R.layout.new_airframe);

        registration = findViewById(R.id.registration);
        type = findViewById(R.id.type);

        airframe = new JSONObject(getIntent().hasExtra("planData") ? getIntent().getStringExtra("planData") : "{}");
        registration.setText(airframe.optString("registration"));
        type.setText(airframe.optString("type"));
    }

    public void save(View view) {
        airframe.put("registration", registration.getText().toString());
        airframe.put("type", type.getText().toString());

        // editPos -1, the default without the extra, adds a new airframe.
        AirframeView.addAirframe(airframe, getIntent().getIntExtra("editPos", -1));

        Intent intent = new Intent(this, AirframeView.class);
        // CLEAR_TOP returns to the airframe list already on the stack rather than stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
