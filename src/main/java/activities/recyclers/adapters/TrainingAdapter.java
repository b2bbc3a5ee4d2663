/*
 * Lists every key of NetworkAPI.api.trainedWordsv2 in sorted order, each row showing the key and
 * its "sl" words as coloured HTML. getItemCount rebuilds the dictionary list from the shared map
 * on every call, and the other methods index into that rebuilt list, so positions hold only
 * against the most recent count. A row click highlights the row, stores the key and position in
 * TrainingView's static fields, opens RetrainView and plays the key through voicePlayer on a
 * background thread. removeItem and restoreItem change the shared map, save it through
 * updateWordmap and refresh the list.
 */
package activities.recyclers.adapters;

import activities.recyclers.views.RetrainView;
import activities.recyclers.views.TrainingView;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.TreeSet;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONArray;
import util.json.JSONObject;

public class TrainingAdapter extends RecyclerView.Adapter<TrainingAdapter.MyTrainingViewHolder> {
    /**
     * Starts at NO_POSITION so no row is highlighted until a click; it is compared with each
     * position in onBindViewHolder.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    public class MyTrainingViewHolder extends RecyclerView.ViewHolder {

        public TextView freq_name;
        public TextView freq_data;
        public String src;
        public MyTrainingViewHolder(View view) {
            super(view);
            freq_name = view.findViewById(R.id.freq_name);
            freq_data = view.findViewById(R.id.freq_data);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Updating old as well as new positions
                    notifyItemChanged(selectedPos);
                    selectedPos = getLayoutPosition();
                    notifyItemChanged(selectedPos);
                    // Appending "" turns the TextView's CharSequence into a String; the target is
                    // the key shown in the row, which the activity that opens next reads from
                    // TrainingView.
                    TrainingView.target = freq_name.getText()+"";
                    TrainingView.position = selectedPos;

                    Context context = view.getContext();
                    {
                        context.startActivity(new Intent(context, RetrainView.class));
                        // Playback runs on a new thread so the click handler returns without
                        // waiting for it; the target is passed with a space on each side.
                        Thread thread = new Thread() {
                            public void run() {
                                NetworkAPI.api.planeData.voicePlayer.play("tower", " " + TrainingView.target + " ", 1.0);
                            }
                        };
                        thread.start();
                    }

                }
            });
        }
    }

    /**
     * Deletes word from JSON object
     * @param position
     */
    public void removeItem(int position) {
        // The position is mapped to a key through dictionary, so dictionary must come from a
        // recent getItemCount for the right entry to be removed.
        String key = dictionary.get(position).getString("name");
        NetworkAPI.api.trainedWordsv2.remove(key);
        NetworkAPI.api.updateWordmap(NetworkAPI.api.trainedWordsv2);
        notifyDataSetChanged();
    }

    /**
     * Each element holds "name" (the map key), "val" (HTML of its words) and "src" (the entry's
     * JSON text), built in getItemCount.
     */
    ArrayList<JSONObject> dictionary = new ArrayList<JSONObject>();
    public JSONObject get(int pos){
        return dictionary.get(pos);
    }
    /**
     * Re-adds the entry by parsing the "src" JSON text saved when the row was built; the position
     * argument is not used, because the sorted rebuild decides where the row reappears.
     */
    public void restoreItem(JSONObject item, int position) {
        NetworkAPI.api.trainedWordsv2.put(item.getString("name"), new JSONObject(item.getString("src")));
        NetworkAPI.api.updateWordmap(NetworkAPI.api.trainedWordsv2);
        notifyDataSetChanged();
    }
    /**
     * Linear search by key name that returns the first match, or -1 when no row has that name.
     */
    public int findItem(String item) {
        for(int i = 0 ; i < dictionary.size(); i++)
            if(dictionary.get(i).getString("name").equals(item))
                return i;

        return -1;
    }
    @Override
    public TrainingAdapter.MyTrainingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.freq_text_layout, parent, false);

        return new TrainingAdapter.MyTrainingViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TrainingAdapter.MyTrainingViewHolder holder, int position) {
        holder.itemView.setSelected(selectedPos == position);
        JSONObject obj = dictionary.get(position);
        String key = obj.getString("name");
        holder.freq_name.setText(key);
        // Html.fromHtml turns the font tags built in getItemCount into coloured spans.
        holder.freq_data.setText(Html.fromHtml(obj.getString("val")),
                TextView.BufferType.SPANNABLE);
        holder.src = obj.getString("src");
    }

    @Override
    public int getItemCount() {
        // Replaces dictionary on every count, so any earlier positions refer to the rebuilt list.
        dictionary = new ArrayList<JSONObject>();
        JSONObject row = new JSONObject();
        String[] tmpkeys = JSONObject.getNames(NetworkAPI.api.trainedWordsv2);
        // The TreeSet sorts the keys alphabetically; the null check covers getNames returning
        // null, so an empty map yields zero rows.
        TreeSet<String> set = new TreeSet<String>();
        if (tmpkeys != null) {
            for (String str : tmpkeys) {
                set.add(str);
            }
        }

        for (String key : set) {
            row.put("name", key);
            JSONArray wordList = NetworkAPI.api.trainedWordsv2.getJSONObject(key).getJSONArray("sl");
            String words = "";
            for (int i = 0; i < wordList.length(); i++) {
                String str = wordList.getString(i);
                // Words found in conflictedWordMapping are wrapped in red font, then the white font
                // reopens. Every word is prefixed with a comma, and substring(1) drops the first
                // one, so "a" and "b" become ", a, b" and then " a, b".
                if(NetworkAPI.api.conflictedWordMapping.containsKey(str)) {
                    words += ",</font><font color='red'> " +
                            str + "</font><font color='white'>";

                }else {
                        words += ", " + str;
                }
            }
            // Only an empty "sl" list leaves words empty, which produces an empty white font
            // block.
            if(words.length() > 0)
                row.put("val", "<font color='white'>" + words.substring(1) + "</font>");
            else
                row.put("val", "<font color='white'>" + "</font>");

            row.put("src", NetworkAPI.api.trainedWordsv2.getJSONObject(key).toString());
            dictionary.add(row);
            // A fresh row object is needed for each key because dictionary stores references, and
            // reusing one object would make every row show the last key.
            row = new JSONObject();
        }
        return dictionary.size();
    }
}
