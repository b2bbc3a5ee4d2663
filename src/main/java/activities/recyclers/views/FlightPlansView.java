/*
 * Lists saved flight plans from the static flightPlans array, which is parsed lazily from the
 * "flightPlans" shared preference and committed back after each add, edit or server reply. Tapping
 * a row builds a dialog whose WebView renders an HTML template from a raw resource, with the
 * plan's JSON embedded in it. The dialog offers edit, duplicate or file, depending on whether the
 * plan has a "filedAt" field. Filing sends a Base64-encoded request through GuaranteedGetMethod
 * with this activity as callback, and updateText swaps in the matching plan by guid. Swiping
 * removes a row with an undo snackbar.
 */
package activities.recyclers.views;

import activities.FlightPlanChooser;
import activities.Initial_Activity;
import activities.NewFlightPlan;
import activities.recyclers.SwipeToDeleteCallback;
import activities.recyclers.adapters.FlightPlanAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import networking.GuaranteedGetMethod;
import networking.NetworkAPI;
import networking.NetworkCallback;

import org.galtarel.atctrans.R;

import util.Base64;
import util.StackString;
import util.UUID;
import util.json.JSONArray;
import util.json.JSONObject;

public class FlightPlansView  extends Activity implements NetworkCallback {

    /**
     * Shared with the static addFlightPlan and the filing callback; entries created here carry
     * name, data, guid, planData and airframe.
     */
    public static JSONArray flightPlans = null;
    public static int position = 0;
    private RecyclerView mRecyclerView;
    private FlightPlanAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no network API there are no preferences or server to use, so the app is restarted
        // at Initial_Activity with a cleared task before any view is set.
        if (NetworkAPI.api == null) {
            Intent i = new Intent(this, Initial_Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(i);
            return;
        }

        setContentView(R.layout.flightplans);

        this.setTitle(R.string.flightplans_view);

        mRecyclerView = findViewById(R.id.my_training_view);

        mRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new FlightPlanAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.scrollToPosition(position);

        ImageButton addButton = findViewById(R.id.addItem);

        if (flightPlans == null) {
            String items = NetworkAPI.api.sharedPref.getString("flightPlans", "[]");
            flightPlans = new JSONArray(items);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens FlightPlanChooser and then closes this list.
                newFlightPlan();
                finish();
            }
        });

        enableSwipeToDeleteAndUndo();
    }

    public void newFlightPlan() {
        Intent intent = new Intent(this, FlightPlanChooser.class);
        startActivity(intent);
    }

    /**
     * An idx below zero adds a new plan; otherwise idx is a direct array index, not end-relative
     * as in AirframeView, and that plan is updated in place. flightData must hold departTime and
     * aircraftspinner. The update branch reads flightPlans without loading it, so the array must
     * already be in memory.
     */
    public static void addFlightPlan(JSONObject flightData, int idx) {

        if (idx < 0) {
            JSONObject j = new JSONObject();

            if (flightPlans == null) {
                String items = NetworkAPI.api.sharedPref.getString("flightPlans", "[]");
                flightPlans = new JSONArray(items);
            }

            // The name numbers from the current count plus one: with 2 plans stored, the new one
            // is "flight plan 3".
            j.put("name", "flight plan " + (flightPlans.length() + 1));
            j.put("data", StackString.getDayString() + "--" + flightData.getString("departTime"));
            // The guid is what updateText later uses to find this plan in the server's reply.
            j.put("guid", new UUID().toString());
            j.put("planData", flightData);
            // The airframe is copied in by registration; getAirframe gives an empty object when
            // none matches and needs AirframeView.airframes loaded.
            j.put("airframe", AirframeView.getAirframe(flightData.getString("aircraftspinner")));

            flightPlans.put(j);

        } else {

            JSONObject f = flightPlans.getJSONObject(idx);
            f.put("data", StackString.getDayString() + "--" + flightData.getString("departTime"));
            f.put("planData", flightData);
            f.remove("result");

            f.put("airframe", AirframeView.getAirframe(flightData.getString("aircraftspinner")));

        }

        // commit is synchronous, so the preference is written before this returns.
        SharedPreferences.Editor editor = NetworkAPI.api.sharedPref.edit();
        editor.putString("flightPlans", flightPlans.toString());
        editor.commit();

    }

    /**
     * position is a direct index into flightPlans. The WebView is built on the application context
     * and shown inside an AlertDialog. The template is read line by line, and every line
     * containing %%data%% gets the plan's JSON in place of that marker.
     */
    public void viewFlightPlan(int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        WebView myWebView = new WebView(getApplicationContext());
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setTextZoom(130);

        StringBuilder sb = new StringBuilder();
        InputStream inputStream = getResources().openRawResource(R.raw.flightplan1);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String receiveString;

        // Parsing the string makes a separate copy, so the route cleanup below changes only what
        // is displayed, not the stored plan.
        JSONObject data = new JSONObject(flightPlans.getJSONObject(position).toString());
        JSONObject planData = data.getJSONObject("planData");

        String route = planData.getString("route_text");

        // strip bracketed annotations from each route element
        if (route.contains("[")) {
           // Each space-separated token keeps only the text before its first "["; e.g. "AAA[1]
           // BBB" becomes " AAA BBB", with a leading space from the join. Empty tokens from
           // repeated spaces are dropped.
           String parts[] = route.split(" ");
           route = "";
           for (String part : parts) {
               if (part.length() == 0)
                   continue;
               if (part.contains("[")) {
                   route = route + " " + part.substring(0, part.indexOf("["));
               } else {
                   route = route + " " + part;
               }
           }
           planData.put("route_text", route);
        }

        try {
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                if (receiveString.contains("%%data%%")) {
                    receiveString = receiveString.replace("%%data%%", toEmbeddedJson(data));
                }
                sb.append(receiveString);
                sb.append('\n');
            }
        } catch (IOException e) {
            // A read failure abandons the dialog entirely; the finally block still closes the
            // reader.
            return;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }

        // A second copy that keeps the original route text; it is handed to edit, duplicate and
        // filing.
        final JSONObject flightData = new JSONObject(flightPlans.getJSONObject(position).toString());

        // The asset base URL lets the template reference files under the app's assets folder.
        myWebView.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);

        builder.setView(myWebView);

        // Unfiled plans get Cancel, Edit and File; filed ones get Done and Duplicate only.
        if (!flightData.has("filedAt")) {
            builder.setNegativeButton("Cancel", null);
        } else {
            builder.setNegativeButton("Done", null);
        }

        final FlightPlansView context = this;

        DialogInterface.OnClickListener onEdit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(context, NewFlightPlan.class);
                intent.putExtra("flightData", flightData.toString());
                intent.putExtra("editPos", position);
                startActivity(intent);

            }
        };

        DialogInterface.OnClickListener dupPlan = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(context, NewFlightPlan.class);
                intent.putExtra("flightData", flightData.toString());
                // Passing -1 as editPos matches addFlightPlan's convention that a negative index
                // creates a new entry, whereas Edit passes the row index.
                intent.putExtra("editPos", -1);
                startActivity(intent);

            }
        };

        if (!flightData.has("filedAt")) {
            builder.setNeutralButton("Edit", onEdit);
        } else {
            builder.setNeutralButton("Duplicate", dupPlan);
        }

        DialogInterface.OnClickListener fileFlightPlan = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Filing stops here when offline, and the plan is left unmarked.
                if (NetworkAPI.api.isOffline()) {
                    Snackbar snackbar = Snackbar
                            .make(mRecyclerView, "Device is offline!", Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(Color.YELLOW);
                    snackbar.show();
                    return;
                }

                JSONObject j = new JSONObject();
                j.put("action", "fileFlightPlan");
                j.put("data", flightData);

                // The request {action: fileFlightPlan, data: plan} travels Base64-encoded as a
                // single string argument.
                final String filePlan = Base64.encodeString(j.toString());
                // The stored plan shows "filing" until the server's reply replaces it.
                flightPlans.getJSONObject(position).put("data", "filing");

                // The request runs off the UI thread, and the list refresh is posted back with
                // runOnUiThread because views may only be touched on the main thread. This
                // activity is passed as the callback, and updateText handles replies tagged
                // flightdatabase.
                new Thread() {
                    @Override
                    public void run() {
                        new GuaranteedGetMethod(context).execute(NetworkAPI.api.getURL(), "flightdatabase", filePlan);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                context.mAdapter.notifyDataSetChanged();
                            }
                        };
                        context.runOnUiThread(runnable);
                    }
                }.start();

            }
        };

        if (!flightData.has("filedAt")) {
            builder.setPositiveButton("File", fileFlightPlan);
        }

        builder.create().show();

    }

    private static String toEmbeddedJson(JSONObject obj) {
        return obj.toString()
                .replace("<", "\\u003c")
                .replace(">", "\\u003e")
                .replace("&", "\\u0026");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(position);
    }

    @Override
    public void lostSignal() {
        // Losing the connection is only logged; no state changes.
        System.out.println("lost signal");
    }

    @Override
    public void updateText(String data, String code) {
        // Only flightdatabase replies with action filedFlightPlan are handled. The server's plan
        // replaces every stored entry with the same guid, and the array is committed and the list
        // refreshed after each replacement. A guid with no match changes nothing.
        if (code.equals("flightdatabase")) {
            JSONObject j = new JSONObject(data);
            if (j.has("action") && j.getString("action").equals("filedFlightPlan")) {
                JSONObject newPlan = j.getJSONObject("plan");
                String guid = newPlan.getString("guid");
                for (int x=0;x<flightPlans.length();x++) {
                    if (flightPlans.getJSONObject(x).getString("guid").equals(guid)) {
                        flightPlans.put(x, newPlan);
                        SharedPreferences.Editor editor = NetworkAPI.api.sharedPref.edit();
                        editor.putString("flightPlans", flightPlans.toString());
                        editor.commit();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                final int position = viewHolder.getAdapterPosition();
                final JSONObject item = mAdapter.get(position);

                // A null adapter item marks a row that cannot be removed; notifyDataSetChanged
                // redraws it back into place after the swipe.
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
                        // Undo reinserts the object and row that were captured when the swipe
                        // happened.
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
