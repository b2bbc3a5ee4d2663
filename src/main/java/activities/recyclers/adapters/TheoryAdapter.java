/*
 * Binds the theory entries held in the shared list TheoryAdapterView.theoryItems to rows that show
 * a name, a progress text, a progress bar and a completion checkbox. The adapter keeps no copy of
 * the list. It reads the shared list on every bind and count, so whoever changes the list must
 * notify the adapter afterwards. A row click moves the highlight and fetches that row's training
 * items from TheoryAdapterView.getTheoryItems. It then checks any named prerequisite entry, and if
 * nothing blocks, starts TheoryView for a result with the items and name as extras.
 */
package activities.recyclers.adapters;

import activities.fragments.TheoryView;
import activities.recyclers.views.TheoryAdapterView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.galtarel.atctrans.R;

import util.json.JSONArray;
import util.json.JSONObject;

public class TheoryAdapter extends RecyclerView.Adapter<TheoryAdapter.MyTheoryViewHolder> {

    /**
     * Starts at NO_POSITION, so no row is highlighted before the first click; onBindViewHolder
     * compares each position against this value.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    public class MyTheoryViewHolder extends RecyclerView.ViewHolder {

        public TextView theory_name;
        public TextView  theory_doneItems;
        public CheckBox   theory_complete;
        public ProgressBar theory_progress;

        /**
         * Set to the bound entry in onBindViewHolder, but the click handler looks the entry up by
         * position in the shared list instead.
         */
        public JSONObject src;
        public MyTheoryViewHolder(View view) {
            super(view);
            theory_name = view.findViewById(R.id.theory_name);
            theory_doneItems = view.findViewById(R.id.theory_doneItems);
            theory_complete = view.findViewById(R.id.theory_complete);
            theory_progress = view.findViewById(R.id.theory_progress);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Updating old as well as new positions
                    notifyItemChanged(selectedPos);
                    // The old position is notified before being overwritten so that row redraws
                    // unselected, and the new one is notified after so it redraws selected.
                    selectedPos = getLayoutPosition();
                    notifyItemChanged(selectedPos);
                    // A null result means the items are not available yet, so a wait message is
                    // shown and nothing is opened.
                    JSONArray requiredTraining = TheoryAdapterView.getTheoryItems(selectedPos);
                    if(requiredTraining==null) {
                        Snackbar mSnackBar = Snackbar
                                .make(view, "One moment please.", Snackbar.LENGTH_LONG);
                        mSnackBar.setActionTextColor(Color.YELLOW);
                        mSnackBar.show();

                        return;
                    }
                    JSONObject currObj = TheoryAdapterView.theoryItems.get(selectedPos);
                    String name = currObj.getString("name");
                    // Scans every entry for one whose name equals the prerequisite and blocks the
                    // click if that entry's trained count differs from its requiredtraining
                    // length; for example, trained 2 of 3 blocks, and no matching name means no
                    // block.
                    if(currObj.has("preRequisite")){
                        String preReq = currObj.getString("preRequisite");
                        for(int i = 0; i < TheoryAdapterView.theoryItems.size();i++){
                            JSONObject prev = TheoryAdapterView.theoryItems.get(i);
                            if(prev.getString("name").equals(preReq)){
                                int trained = prev.getInt("trained");
                                if(trained!=prev.getJSONArray("requiredtraining").length()){

                                    Snackbar mSnackBar = Snackbar
                                            .make(view, "Please complete " + preReq + " training first.", Snackbar.LENGTH_LONG);
                                    mSnackBar.setActionTextColor(Color.YELLOW);
                                    mSnackBar.show();
                                    return;
                                }
                            }
                        }
                    }
                    Context context = view.getContext();
                    // The training items travel as JSON text because intent extras carry strings,
                    // and the receiving view is given the entry name alongside them.
                    Intent intent = new Intent(context, TheoryView.class);
                    {
                        intent.putExtra("items", requiredTraining.toString());
                        intent.putExtra("name", name);
                        ((Activity) context).startActivityForResult(intent, 0);
                    }
                }
            });
        }

    }

    @Override
    public TheoryAdapter.MyTheoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.theory_adapter_chunk, parent, false);

        return new TheoryAdapter.MyTheoryViewHolder(itemView);
    }

    /**
     * Returns the shared list entry at pos, so positions match the rows only while the list is
     * unchanged since the last notify.
     */
    public JSONObject get(int pos){
        return TheoryAdapterView.theoryItems.get(pos);
    }
    @Override
    public void onBindViewHolder(TheoryAdapter.MyTheoryViewHolder holder, int position) {
        // Marks only the row whose position equals selectedPos as selected, which lets recycled
        // views drop an old highlight.
        holder.itemView.setSelected(selectedPos == position);
        JSONObject theory = TheoryAdapterView.theoryItems.get(position);
        holder.theory_name.setText(theory.getString("name"));
        int done = theory.getInt("trained");
        boolean isDone = false;
        // Defaults of max 100 and progress 0 apply when no branch below overrides them.
        int total = 100;
        int current = 0;
        // Items with "requiredtraining" show "Trained [done/required]". Quiz items with
        // "correctAnswers" show "Completed [correct/questions]". Items with neither show no text,
        // max 100, progress 0 and an unticked box.
        if(theory.has("requiredtraining")) {
            String compStr;
            int required = theory.getJSONArray("requiredtraining").length();
            // For example, trained 2 with 3 required shows "Trained [2/3]", with bar max 3 and
            // progress 2, and ticks the box only when done equals required.
            compStr = "Trained [" + done + "/" + required + "]";
            current = done;
            // An empty requiredtraining array hides the checkbox and bar instead of showing a 0/0
            // state; total stays 100 and progress 0.
            if (required > 0) {
                total = required;
                holder.theory_doneItems.setText(compStr, TextView.BufferType.SPANNABLE);
                isDone = current == total;
                holder.theory_complete.setVisibility(View.VISIBLE);
                holder.theory_progress.setVisibility(View.VISIBLE);
            }else {
                current = 0;
                holder.theory_doneItems.setText("", TextView.BufferType.SPANNABLE);
                holder.theory_complete.setVisibility(View.GONE);
                holder.theory_progress.setVisibility(View.GONE);
            }
        }else if(theory.has("correctAnswers")){
            // The quiz count replaces the trained count, and the total is the number of qanda
            // entries; for example, 4 correct of 5 gives "Completed [4/5]" and an unticked box.
            done = theory.getInt("correctAnswers");
            total = theory.getJSONArray("qanda").length();
            current = done;
            String compStr = "Completed [" + done + "/" + total + "]";
            holder.theory_doneItems.setText(compStr, TextView.BufferType.SPANNABLE);
            isDone = current == total;
            holder.theory_complete.setVisibility(View.VISIBLE);
            holder.theory_progress.setVisibility(View.VISIBLE);
        }else {
            holder.theory_doneItems.setText("", TextView.BufferType.SPANNABLE);
            holder.theory_complete.setVisibility(View.VISIBLE);
            holder.theory_progress.setVisibility(View.VISIBLE);
        }
        // Applied after every branch, so each row's bar always gets the max and progress chosen
        // above.
        holder.theory_progress.setMax(total);
        holder.theory_progress.setProgress(current);
        holder.theory_complete.setChecked(isDone);
        holder.src = theory;
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so the row count follows its current size.
        return TheoryAdapterView.theoryItems.size();
    }
}
