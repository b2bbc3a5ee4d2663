package activities;

import android.app.Activity;

// SKELETON (issue 7): replaced by the real class
public class NewFlightPlan extends Activity {
}
