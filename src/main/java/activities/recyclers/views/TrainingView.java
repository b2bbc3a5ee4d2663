/*
 * Shows the trained-word list from NetworkAPI.api.trainedWordsv2 in a RecyclerView and lets the
 * user add a phrase, or swipe an entry away with an undo option. onCreate sends the user to
 * Initial_Activity when NetworkAPI.api is null, and to TheoryAdapterView when there are no trained
 * words. Otherwise it wires the add button, the text field's editor action and the swipe helper. A
 * new phrase is written into the shared trainedWordsv2 object and passed to updateWordmap, then
 * the adapter is refreshed. The static position is read in both onCreate and onResume to restore
 * the scroll offset.
 */
package activities.recyclers.views;

import activities.Initial_Activity;
import activities.recyclers.SwipeToDeleteCallback;
import activities.recyclers.adapters.TrainingAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import info.androidhive.speechtotext.BuildConstants;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONArray;
import util.json.JSONObject;

public class TrainingView extends Activity {
    /**
     * A recyclerview root.
     */
    private RecyclerView mRecyclerView;

    /**
     * The adapter that binds our data to the recyclerview.
     */
    private TrainingAdapter mAdapter;

    /**
     * Used by the RecyclerView - the Layout manager handles many of the recyclerview's responsibilities,
     * including measuring, positioning, and recycling the item views.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Scroll index applied in onCreate and onResume; it is static, so it outlives any one instance
     * of this activity.
     */
    public static int position = 0;

    public static String target;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no NetworkAPI.api, every later step would read a null API, so the task is cleared,
        // Initial_Activity is started in a fresh task, and onCreate returns early.
        if(NetworkAPI.api == null) {
            Intent intent = new Intent(this, Initial_Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            this.startActivity(intent);
            return;
        }

        setContentView(R.layout.training);

        // Lookup the recyclerview in activity layout.
        mRecyclerView = findViewById(R.id.my_training_view);

        // Using this setting improves performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager (a view of items in a linear container)
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Specify an adapter.
        mAdapter = new TrainingAdapter();

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.scrollToPosition(position);

        final ImageButton button = findViewById(R.id.addItem);

        final EditText edit = findViewById(R.id.plain_text_input);

        // Repeats the null check alongside the word-map checks; a null result from getNames is
        // treated as an empty list, and the user is sent to TheoryAdapterView instead.
        if(NetworkAPI.api == null || NetworkAPI.api.trainedWordsv2 == null || JSONObject.getNames(NetworkAPI.api.trainedWordsv2) == null) {
            startActivity(new Intent(this, TheoryAdapterView.class));
            return;
        }

        NetworkAPI.api.broadcastLit = true;

        // Only when a data collector exists does it interrupt the player and call clearSay on that
        // collector.
        if(NetworkAPI.api.dataCollector != null) {
            NetworkAPI.api.player.interrupt();
            NetworkAPI.api.dataCollector.clearSay();
        }

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v)
            {
                // When canStandalone is false, the button shows a snackbar and the text field
                // stays hidden.
                if(!BuildConstants.canStandalone()) {

                    Snackbar s = Snackbar.make(mRecyclerView, "Upgrade to AutoATC Pro to add custom vocabulary.", Snackbar.LENGTH_LONG);
                    s.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {}
                    });
                    s.setActionTextColor(Color.WHITE);

                    s.show();

                    return;
                }

                edit.setVisibility(View.VISIBLE);
                // The keyboard is requested only when the field actually took focus; otherwise
                // showSoftInput would have no target.
                if (edit.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });


        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the Search or Done IME actions, or a hardware Enter key-down; key-up and
                // other keys fall through to return false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Shift+Enter is not handled here, so it falls through to return false and the
                    // field keeps its default behaviour.
                    if (event == null || !event.isShiftPressed()) {
                        final String phrase = edit.getText().toString();

                        // An empty phrase only closes the field, a new phrase is added, and an
                        // existing key shows the duplicate snackbar while leaving the field open;
                        // e.g. "taxi" already in the map goes to the else branch.
                        if (phrase.length() == 0 || !NetworkAPI.api.trainedWordsv2.has(phrase)) {
                            if (phrase.length() > 0) {
                                // Each new entry starts as {"sl": []}, and the whole map is then
                                // passed to updateWordmap before the adapter is told to rebind.
                                JSONObject jso = new JSONObject();
                                jso.put("sl", new JSONArray());
                                NetworkAPI.api.trainedWordsv2.put(phrase, jso);
                                NetworkAPI.api.updateWordmap(NetworkAPI.api.trainedWordsv2);
                                mAdapter.notifyDataSetChanged();

                                // findItem returns a negative index when the phrase is not among
                                // the adapter's items, and then no scroll is done.
                                int pos = mAdapter.findItem(phrase);
                                if (pos >= 0) {
                                    mRecyclerView.scrollToPosition(pos);
                                }
                            }

                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            edit.setVisibility(View.GONE);
                        } else {
                            Snackbar s = Snackbar.make(mRecyclerView, "Item is already in the list.", Snackbar.LENGTH_LONG);
                            s.setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {}
                            });
                            s.setActionTextColor(Color.RED);

                            s.show();
                        }
                        // Returning true consumes the action, so the editor does not also process
                        // Enter or Done.
                        return true;
                    }
                }
                return false;
            }
        });

        enableSwipeToDeleteAndUndo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on each resume because trainedWordsv2 is shared state and may be changed while
        // this screen is hidden.
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * This creates the swipe and delete undo actions in the background class.
     * It removes an array item from the mAdapter at the correct position.
     */
    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The index and the removed object are captured before removal, so Undo can put
                // that same object back at its old index; e.g. swiping item 3 and pressing Undo
                // restores it at 3 and scrolls there.
                final int position = viewHolder.getAdapterPosition();
                final JSONObject item = mAdapter.get(position);

                mAdapter.removeItem(position);

                Snackbar snackbar = Snackbar
                        .make(mRecyclerView, "Item was removed from the list.", Snackbar.LENGTH_LONG);
                snackbar.setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        mAdapter.restoreItem(item, position);
                        mRecyclerView.scrollToPosition(position);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();

            }
        };

        // The helper must be attached to this RecyclerView for the callback's onSwiped to fire.
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(mRecyclerView);
    }
}
