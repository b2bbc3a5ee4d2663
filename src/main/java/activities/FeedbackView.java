/*
 * Activity that only shows the feedback layout when created; it keeps no state and handles no
 * input.
 */
package activities;

import android.app.Activity;
import android.os.Bundle;

import org.galtarel.atctrans.R;

public class FeedbackView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
    }
}
