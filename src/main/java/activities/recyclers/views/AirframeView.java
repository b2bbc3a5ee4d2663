/*
 * Shows the stored airframes in a scrolling list, backed by the static airframes array. That array
 * is parsed lazily from the "airframes" shared preference and committed back there by addAirframe.
 * List rows are numbered from the end of the array: display position p maps to array index length
 * - p - 1, and both addAirframe and viewAirframe use this mapping. The add button and viewAirframe
 * open newAirframe_activity. Swiping a row removes it through the adapter and offers an undo
 * snackbar.
 */
package activities.recyclers.views;

import activities.Initial_Activity;
import activities.newAirframe_activity;
import activities.recyclers.SwipeToDeleteCallback;
import activities.recyclers.adapters.AirframeAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONArray;
import util.json.JSONObject;

public class AirframeView  extends Activity {

    /**
     * Shared by every instance and by the static helpers; it stays null until first parsed from
     * preferences, then is kept in memory.
     */
    public static JSONArray airframes = null;
    /**
     * Scroll position restored in onCreate and onResume; being static, it outlives this activity
     * instance.
     */
    public static int position = 0;

    private RecyclerView mRecyclerView;
    private AirframeAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the network API there are no shared preferences to read, so the task is cleared
        // and restarted at Initial_Activity, returning before any view setup.
        if (NetworkAPI.api == null) {
            Intent i = new Intent(this, Initial_Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(i);
            return;
        }

        setContentView(R.layout.flightplans);

        this.setTitle(R.string.airframes_view);

        mRecyclerView = findViewById(R.id.my_training_view);

        mRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new AirframeAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.scrollToPosition(position);

        ImageButton addButton = findViewById(R.id.addItem);

        // An absent preference yields "[]", so the list starts empty rather than failing to parse.
        if (airframes == null) {
            String items = NetworkAPI.api.sharedPref.getString("airframes", "[]");
            airframes = new JSONArray(items);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the list before handing over to the editor through newAirframe.
                finish();
                newAirframe();
            }
        });

        enableSwipeToDeleteAndUndo();

    }

    /**
     * Finds an airframe by its "registration" value; with no match it gives an empty object.
     * airframes must already be loaded, since it is read without a null check.
     */
    public static JSONObject getAirframe(String tailNumber) {
        JSONObject d = new JSONObject();
        for (int x=0;x<airframes.length();x++) {
            d = airframes.getJSONObject(x);
            if (d.getString("registration").equals(tailNumber)) {
                return d;
            }
        }
        return new JSONObject();
    }

    public void newAirframe() {
        finish();
        Intent intent = new Intent(this, newAirframe_activity.class);
        startActivity(intent);
    }

    public static void addAirframe(JSONObject airframe, int idx) {

        if (airframes == null) {
            String items = NetworkAPI.api.sharedPref.getString("airframes", "[]");
            airframes = new JSONArray(items);
        }

        // idx counts from the end of the array. With 3 airframes, idx 0 gives newidx 2, the last
        // element, while idx -1 gives 3, which is out of range and so appends.
        int newidx = (airframes.length() - idx) - 1;

        if (newidx < 0 || newidx >= airframes.length()) {
            airframes.put(airframe);
        } else {
            airframes.put(newidx, airframe);
        }

        // commit writes synchronously, so the preference holds the new array before this returns.
        SharedPreferences.Editor editor = NetworkAPI.api.sharedPref.edit();
        editor.putString("airframes", airframes.toString());
        editor.commit();

    }

    public void viewAirframe(int position) {
        Intent intent = new Intent(this, newAirframe_activity.class);
        // Same end-relative mapping as addAirframe; an out-of-range position opens nothing.
        // editPos carries the display position, not the array index.
        int newidx = (airframes.length() - position) - 1;
        if (newidx < airframes.length() && newidx >= 0) {
            intent.putExtra("planData", airframes.getJSONObject(newidx).toString());
            intent.putExtra("editPos", position);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the rows in case the static array changed while another screen was in front.
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(position);
    }

    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                final int position = viewHolder.getAdapterPosition();
                final JSONObject item = mAdapter.get(position);

                // A null item from the adapter marks a row that cannot be removed;
                // notifyDataSetChanged redraws the swiped row back into place.
                if (item == null) {
                    Snackbar snackbar = Snackbar
                            .make(mRecyclerView, "Cannot remove this from the list.", Snackbar.LENGTH_SHORT);
                    snackbar.setActionTextColor(Color.YELLOW);
                    snackbar.show();
                    mAdapter.notifyDataSetChanged();
                    return;
                }

                mAdapter.removeItem(position);

                Snackbar snackbar = Snackbar
                        .make(mRecyclerView, "Item was removed from the list.", Snackbar.LENGTH_LONG);
                snackbar.setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // item and position were captured at swipe time, so undo reinserts the
                        // same object at its old row.
                        mAdapter.restoreItem(item, position);
                        mRecyclerView.scrollToPosition(position);
                    }
                });

                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();

            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(mRecyclerView);

    }

}
