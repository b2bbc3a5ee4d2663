/*
 * Lists the radio frequencies held by NetworkAPI.api.dataCollector and lets a tap set the chosen
 * value as the standby frequency, then closes the FrequencyView stored in the static parent field.
 * Until a collector exists and has frequencies, the adapter reports one row reading Scanning. A
 * tap goes either to FrequencyFragment.f or to the NetworkAPI activity, depending on
 * PlaneData.seenSimulator.
 */
package activities.recyclers.adapters;

import activities.fragments.styles.FrequencyFragment;
import activities.recyclers.views.FrequencyView;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.PlaneData;
import util.json.JSONObject;

public class FreqAdapter extends RecyclerView.Adapter<FreqAdapter.MyViewHolder> {
    /**
     * Static so the static view holder can reach it; each FrequencyView passed to the constructor
     * replaces it for every adapter.
     */
    public static FrequencyView parent;

    public FreqAdapter(FrequencyView parent) {
        FreqAdapter.parent = parent;
    }
    /**
     * Leaves parent as an earlier constructor set it; if none did, binding a real frequency
     * dereferences a null parent.
     */
    public FreqAdapter() {
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.freq_text_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if (NetworkAPI.api.dataCollector == null || !NetworkAPI.api.dataCollector.hasFrequencies()) {
            holder.freq_name.setText("Scanning");
            holder.freq_data.setText("");
            return;
        }
        // Each frequency entry is read for "name" and "val".
        JSONObject frequency = NetworkAPI.api.dataCollector.getFrequencies().get(position);
        String name = frequency.getString("name");
        holder.freq_name.setText(name);
        // Names containing an asterisk are greyed, and the rest use the backedText color resolved
        // through the parent's context; both branches set a color because a recycled holder keeps
        // its previous one.
        if (name.contains("*")) {
            holder.freq_name.setTextColor(Color.GRAY);
        } else {
            holder.freq_name.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.backedText));
        }
        holder.freq_data.setText(frequency.getString("val"));


    }

    @Override
    public int getItemCount() {
        if (NetworkAPI.api.dataCollector == null || !NetworkAPI.api.dataCollector.hasFrequencies()) {
            return 1;
        }
        return NetworkAPI.api.dataCollector.getFrequencies().size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView freq_name;
        public TextView freq_data;

        public MyViewHolder(View view) {
            super(view);
            freq_name = view.findViewById(R.id.freq_name);
            freq_data = view.findViewById(R.id.freq_data);
            // Reads the inflated layout's own default text, so the listener is attached unless
            // that default reads Scanning; the live placeholder is handled inside onClick.
            if (freq_name.getText().equals("Scanning") ) {
                return;
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the placeholder only closes the view.
                    if (freq_name.getText().equals("Scanning")) {
                        parent.dismiss();
                        return;
                    }
                    // If no simulator has been seen, the value goes to the remote standby field;
                    // otherwise it goes to the activity, where any exception is printed and the
                    // view still closes.
                    if (!PlaneData.seenSimulator) {
                        FrequencyFragment.f.setRemoteStnbyFreq(freq_data.getText().toString());
                    } else {
                        try {
                            NetworkAPI.api.activity.setTargetStandy(freq_data.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    parent.dismiss();
                }
            });
        }
    }
}
