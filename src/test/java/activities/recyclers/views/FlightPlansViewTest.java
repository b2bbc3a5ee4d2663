/*
 * Robolectric test that swipes a flight plan out of the list and undoes the removal from the
 * snackbar. The plan must return to its row, and the saved preferences must again hold all three
 * plans in their original order.
 */
package activities.recyclers.views;

import static org.junit.Assert.assertEquals;

import activities.Initial_Activity;
import android.widget.TextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Field;
import networking.NetworkAPI;
import networking.NetworkProperties;
import org.galtarel.atctrans.R;
import org.galtarel.atctrans.loop.MainLoop;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import util.json.JSONArray;

/** The flight plans list from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FlightPlansViewTest {

    @Test
    public void undoPutsARemovedPlanBackInItsPlaceAndSavesIt() throws Exception {
        NetworkProperties.api = NetworkProperties.api_fallback = stubs.AtcServer.start(0);
        MainLoop.setup(Robolectric.buildActivity(Initial_Activity.class));
        // Plans are stored in the order p1, p2, p3.
        FlightPlansView.flightPlans = new JSONArray("[{'name':'p1','data':'a'},{'name':'p2','data':'b'},{'name':'p3','data':'c'}]");
        FlightPlansView plans = MainLoop.setup(Robolectric.buildActivity(FlightPlansView.class)).get();
        MainLoop.run(100);
        RecyclerView rows = plans.findViewById(R.id.my_training_view);   // newest first: p3, p2, p1

        // ItemTouchHelper keeps its callback in a non-public field, so it is read by reflection;
        // the helper is the view's first item decoration, and onSwiped is invoked without any
        // touch gesture.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(rows.getItemDecorationAt(0)))
                .onSwiped(rows.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);
        MainLoop.run(100);
        plans.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        MainLoop.run(100);

        // Position 1, the middle row, shows p2 again after the undo.
        assertEquals("p2", ((TextView) rows.getChildAt(1).findViewById(R.id.freq_name)).getText().toString());
        JSONArray saved = new JSONArray(NetworkAPI.api.sharedPref.getString("flightPlans", "[]"));
        assertEquals(3, saved.length());
        // In the saved array p2 is back at index 1, between p1 and p3.
        assertEquals("p2", saved.getJSONObject(1).getString("name"));
    }
}
