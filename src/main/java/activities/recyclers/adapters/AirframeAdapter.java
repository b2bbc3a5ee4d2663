/*
 * Adapts the shared AirframeView.airframes JSON array to a RecyclerView, listing entries newest
 * first by mapping display position p to array index length - p - 1. Removal and restoration edit
 * that static array, write it back as a string under the "airframes" preference with a synchronous
 * commit, and refresh the whole list. An empty array still yields one placeholder row whose click
 * starts a new airframe through the parent view.
 */
package activities.recyclers.adapters;

import activities.recyclers.views.AirframeView;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONObject;

public class AirframeAdapter extends RecyclerView.Adapter<AirframeAdapter.MyAirframeViewHolder> {
    AirframeView parent;
    public AirframeAdapter(AirframeView parent) {
        this.parent = parent;
    }
    public JSONObject get(int i) {
        // Reverse mapping: with 5 airframes, position 0 reads index 4 and position 4 reads index
        // 0; positions past the end give a negative index and return null.
        int index = AirframeView.airframes.length() - i - 1;
        if (index >= AirframeView.airframes.length() || index < 0) {
            return null;
        }

        return AirframeView.airframes.getJSONObject(AirframeView.airframes.length() - i - 1);
    }

    public void removeItem(int position) {
        // Same reversal as get, but without a bounds check, so the position must refer to an
        // existing airframe row.
        AirframeView.airframes.remove(AirframeView.airframes.length() - position - 1);
        SharedPreferences.Editor edit = NetworkAPI.api.sharedPref.edit();
        edit.putString("airframes", AirframeView.airframes.toString());
        // commit writes synchronously, so the stored string already matches the in-memory array
        // when the list refreshes.
        edit.commit();
        notifyDataSetChanged();
    }

    /**
     * Example: with 3 entries, removing position 0 deleted index 2; restoring then inserts at 2 -
     * 0 = 2, the end again, and Math.max turns a position larger than the array into index 0.
     */
    public void restoreItem(JSONObject item, int position) {
        // Put back at the array index it was removed from, shifting the later entries up.
        AirframeView.airframes.add(Math.max(0, AirframeView.airframes.length() - position), item);
        SharedPreferences.Editor edit = NetworkAPI.api.sharedPref.edit();
        edit.putString("airframes", AirframeView.airframes.toString());
        edit.commit();
        notifyDataSetChanged();
    }

    @Override
    public MyAirframeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.freq_text_layout, parent, false);
        return new MyAirframeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyAirframeViewHolder holder, int position) {
        String name, data;
        if (AirframeView.airframes.length() > 0) {
            JSONObject airframe = AirframeView.airframes.getJSONObject(AirframeView.airframes.length() - position - 1);
            // Registration is shown only when longer than 3 characters and type only when at least
            // 3 characters; otherwise the fallback labels appear.
            name = airframe.has("registration") && airframe.getString("registration").length() > 3 ? airframe.getString("registration"): "Unregistered";
            data = airframe.has("type") && airframe.getString("type").length() >= 3 ? airframe.getString("type") : "Unknown Aircraft";
        } else {
            name = "No aircraft registered";
            data = "Touch to add new aircraft";
        }

        holder.freq_name.setText(name);
        holder.freq_data.setText(data);
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row so the placeholder set in onBindViewHolder can be
        // tapped.
        if (AirframeView.airframes.length() == 0) {
            return 1;
        }
        return AirframeView.airframes.length();
    }

    public class MyAirframeViewHolder extends RecyclerView.ViewHolder {
        public TextView freq_name;
        public TextView freq_data;

        public MyAirframeViewHolder(View view) {
            super(view);
            freq_name = view.findViewById(R.id.freq_name);
            freq_data = view.findViewById(R.id.freq_data);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AirframeView.airframes.length() == 0) {
                        parent.newAirframe();
                        return;
                    }
                    // Passes the layout position unchanged, whereas get and onBindViewHolder
                    // reverse it into an array index.
                    parent.viewAirframe(getLayoutPosition());
                }
            });
        }
    }
}
