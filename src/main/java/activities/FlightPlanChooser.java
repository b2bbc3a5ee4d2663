/*
 * Screen with two choices that both open NewFlightPlan and pass the "aiplanType" extra as the
 * string "true" or "false" to record which kind was picked.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.galtarel.atctrans.R;

public class FlightPlanChooser extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newflightplanchooser);
    }

    public void newAIPlan(View view){
        Intent i = new Intent(this, NewFlightPlan .class);
        // The flag is sent as a string rather than a boolean, so the receiving screen has to read
        // it as text.
        i.putExtra("aiplanType", "true");
        startActivity(i);
    }

    public void newPlan(View view){
        Intent i = new Intent(this, NewFlightPlan .class);
        i.putExtra("aiplanType", "false");
        startActivity(i);
    }

}
