/*
 * Shows the "sl" word list stored under the key TrainingView.target in the shared
 * NetworkAPI.api.trainedWordsv2 object, one word per row. Each row's status reads "Match" for the
 * target itself, the conflictedWordMapping value for a conflicting word, and stays blank
 * otherwise. removeItem and restoreItem edit that list, save the whole map through updateWordmap,
 * and redraw every row; get returns the word at a position so that it can later be handed back to
 * restoreItem. Every method re-reads the list under the current target, so changing
 * TrainingView.target switches the rows shown after the next refresh.
 */
package activities.recyclers.adapters;

import activities.recyclers.views.TrainingView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONArray;
import util.json.JSONObject;

public class TrainedWordAdapter extends RecyclerView.Adapter<TrainedWordAdapter.MyTrainingViewHolder> {
    public class MyTrainingViewHolder extends RecyclerView.ViewHolder {

        public TextView freq_name;
        public TextView freq_data;
        public MyTrainingViewHolder(View view) {
            super(view);
            freq_name = view.findViewById(R.id.freq_name);
            freq_data = view.findViewById(R.id.freq_data);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    public void removeItem(int position) {
        JSONObject words = NetworkAPI.api.trainedWordsv2;
        JSONArray wordList = words.getJSONObject(TrainingView.target).getJSONArray("sl");
        // The array is edited in place, then stored back under the target before the whole map is
        // saved.
        wordList.remove(position);

        words.getJSONObject(TrainingView.target).put("sl", wordList);
        NetworkAPI.api.updateWordmap(words);
        notifyDataSetChanged();
    }
    public String get(int pos){
        JSONObject words = NetworkAPI.api.trainedWordsv2;
        JSONArray wordList = words.getJSONObject(TrainingView.target).getJSONArray("sl");
        return wordList.getString(pos);
    }
    /**
     * Builds a new array with the item inserted before the element at position, so [a,b,c] with
     * position 1 becomes [a,item,b,c]; a position past the length or below zero leaves the item
     * out.
     */
    public void restoreItem(String item, int position) {
        JSONObject words = NetworkAPI.api.trainedWordsv2;
        JSONArray wordList = words.getJSONObject(TrainingView.target).getJSONArray("sl");
        JSONArray newList = new JSONArray();
        for(int i = 0; i < wordList.length();i++){
            if(i==position){
                newList.put(item);
            }
            newList.put(wordList.get(i));
        }
        // A position equal to the old length matches no loop index, so the item is appended after
        // the loop; [a,b,c] with position 3 becomes [a,b,c,item].
        if(position == wordList.length())
            newList.put(item);

        words.getJSONObject(TrainingView.target).put("sl", newList);
        NetworkAPI.api.updateWordmap(words);
        notifyDataSetChanged();
    }
    /**
     * True only when the target word appears in its own list at least once and no other word is in
     * conflictedWordMapping; an empty list gives false, and [taxi, taxy] with a conflicting "taxy"
     * also gives false.
     */
    public boolean ready(){
        boolean isOneMatch = false;
        boolean isMismatch = false;
        JSONObject words = NetworkAPI.api.trainedWordsv2;
        JSONArray wordList = words.getJSONObject(TrainingView.target).getJSONArray("sl");
        for(int i = 0; i < wordList.length();i++){
            String str = wordList.getString(i);
            if(!str.equals(TrainingView.target)) {
                if(NetworkAPI.api.conflictedWordMapping.containsKey(str))
                    isMismatch = true;
            }else
                isOneMatch = true;
        }
        return isOneMatch&&!isMismatch;

    }
    @Override
    public TrainedWordAdapter.MyTrainingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.freq_text_layout, parent, false);

        return new TrainedWordAdapter.MyTrainingViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TrainedWordAdapter.MyTrainingViewHolder holder, int position) {
        JSONObject words = NetworkAPI.api.trainedWordsv2;
        JSONArray wordList = words.getJSONObject(TrainingView.target).getJSONArray("sl");
        String key = wordList.getString(position);
        holder.freq_name.setText(key);
        // Checks for the target word first, so it shows "Match" even if it also appears in
        // conflictedWordMapping.
        if(!key.equals(TrainingView.target)) {
            if(NetworkAPI.api.conflictedWordMapping.containsKey(key)) {
                holder.freq_data.setText(NetworkAPI.api.conflictedWordMapping.get(key));
            }else{
                holder.freq_data.setText("");
            }
        }
        else {
            holder.freq_data.setText("Match");
        }

    }

    @Override
    public int getItemCount() {
        // Counts the list under the current target on every call, so it reflects edits made by
        // removeItem and restoreItem.
        JSONObject words = NetworkAPI.api.trainedWordsv2;
        JSONArray wordList = words.getJSONObject(TrainingView.target).getJSONArray("sl");
        return wordList.length();
    }

}
