/*
 * Shows the shared FlightPlansView.flightPlans JSON array newest first, turning display position p
 * into array index length - p - 1 in get, removeItem, onBindViewHolder and the click handler.
 * Edits are saved to the "flightPlans" preference as the array's string form with a synchronous
 * commit, followed by a full refresh. Each row shows the plan name and a status line built from
 * its data, filedAt and result fields. An empty array is replaced by one placeholder row that
 * opens a new flight plan.
 */
package activities.recyclers.adapters;

import activities.recyclers.views.FlightPlansView;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONObject;

public class FlightPlanAdapter extends RecyclerView.Adapter<FlightPlanAdapter.MyFlightPlanViewHolder> {
    FlightPlansView parent;
    public FlightPlanAdapter(FlightPlansView parent) {
        this.parent = parent;
    }
    public JSONObject get(int i) {
        int index = FlightPlansView.flightPlans.length() - i - 1;
        if (index >= FlightPlansView.flightPlans.length() || index < 0) {
            return null;
        }

        return FlightPlansView.flightPlans.getJSONObject(FlightPlansView.flightPlans.length() - i - 1);
    }
    public void removeItem(int position) {
        // Out-of-range positions skip the removal and the save but still reach
        // notifyDataSetChanged below.
        int index = FlightPlansView.flightPlans.length() - position - 1;
        if (index >= FlightPlansView.flightPlans.length() || index < 0) {

        } else {
            FlightPlansView.flightPlans.getJSONObject(FlightPlansView.flightPlans.length() - position - 1);
            FlightPlansView.flightPlans.remove(FlightPlansView.flightPlans.length() - position - 1);
            SharedPreferences.Editor edit = NetworkAPI.api.sharedPref.edit();
            edit.putString("flightPlans", FlightPlansView.flightPlans.toString());
            edit.commit();
        }
        notifyDataSetChanged();
    }

    /**
     * Example: with 4 plans, removing position 1 deleted index 2; restoring computes 3 - 1 = 2 and
     * puts it back there, while Math.max turns a too-large position into index 0.
     */
    public void restoreItem(JSONObject item, int position) {
        // Put back at the array index it was removed from, later entries shifting up, and saved.
        FlightPlansView.flightPlans.add(Math.max(0, FlightPlansView.flightPlans.length() - position), item);
        SharedPreferences.Editor edit = NetworkAPI.api.sharedPref.edit();
        edit.putString("flightPlans", FlightPlansView.flightPlans.toString());
        edit.commit();
        notifyDataSetChanged();
    }


    @Override
    public MyFlightPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.freq_text_layout, parent, false);
        return new MyFlightPlanViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyFlightPlanViewHolder holder, int position) {
        if (FlightPlansView.flightPlans.length() > 0) {
            JSONObject flightPlan =FlightPlansView.flightPlans.getJSONObject(FlightPlansView.flightPlans.length() - position - 1);
            holder.freq_name.setText(flightPlan.getString("name"));
            String data = flightPlan.getString("data");
            // A filedAt key marks a filed plan: its data text gets a Filed prefix, which becomes
            // Complete when data parses as a time already passed.
            if (flightPlan.has("filedAt")) {
                data = "Filed " + flightPlan.getString("data");
                try {
                    String flightPlanTime = flightPlan.getString("data");
                    // Parsed with the pattern yyyy-MM-dd--HH:mm in the device's default time zone,
                    // since no zone is set on the formatter; text whose start does not match
                    // throws ParseException and keeps the Filed label.
                    Date date = new SimpleDateFormat("yyyy-MM-dd--HH:mm").parse(flightPlanTime);
                    Calendar currentUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                    // Calendar.getTime returns the current instant whatever zone the calendar
                    // uses, so this compares now with the parsed moment.
                    if (currentUTC.getTime().after(date)) {
                        data = "Complete " + flightPlanTime;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // An optional result is appended on its own line after the status text.
            if (flightPlan.has("result")) {
                data = data + "\n" + flightPlan.getString("result");
            }
            holder.freq_data.setText(data);
        } else {
            holder.freq_name.setText("No flight plans filed");
            holder.freq_data.setText("Touch to add new flight plan");
        }
    }

    @Override
    public int getItemCount() {
        // An empty array still reports one row, the placeholder.
        if (FlightPlansView.flightPlans.length() == 0) {
            return 1;
        }
        return FlightPlansView.flightPlans.length();
    }

    public class MyFlightPlanViewHolder extends RecyclerView.ViewHolder {
        public TextView freq_name;
        public TextView freq_data;

        public MyFlightPlanViewHolder(View view) {
            super(view);
            freq_name = view.findViewById(R.id.freq_name);
            freq_data = view.findViewById(R.id.freq_data);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (FlightPlansView.flightPlans.length() == 0) {
                        parent.newFlightPlan();
                        return;
                    }
                    // Converts the tapped layout position to an array index before handing it to
                    // the parent; for example, row 0 of 4 plans opens index 3.
                    parent.viewFlightPlan(FlightPlansView.flightPlans.length() - getLayoutPosition() - 1);
                }
            });
        }
    }
}
