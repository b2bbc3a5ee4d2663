package activities.recyclers.views;

import activities.Initial_Activity;
import activities.recyclers.adapters.WrongAnswerAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONArray;

/**
 * Shows badAnswers in the training layout. The add button is repurposed as a redo button that
 * closes this screen.
 */
public class WrongAnswerView extends Activity {
    /**
     * Our recyclerview root.
     */
    private RecyclerView mRecyclerView;

    /**
     * The adapter that binds our data to the recyclerview.
     */
    private WrongAnswerAdapter mAdapter;

    /**
     * Used by the RecyclerView - the Layout manager handles many of the recyclerview's responsibilities,
     * including measuring, positioning, and recycling the item views.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Static, so the last list survives across instances. It is replaced only when the launching
     * intent carries "wronganswers".
     */
    public static JSONArray badAnswers;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.training);

        Intent i = this.getIntent();

        // The extra is a JSON array serialised as a string.
        if(i.hasExtra("wronganswers")) {
            badAnswers = new JSONArray(i.getStringExtra("wronganswers"));
        }

        // Lookup the recyclerview in activity layout.
        mRecyclerView = findViewById(R.id.my_training_view);

        ImageButton button = findViewById(R.id.addItem);
        // Same button id as the training screen, but with a redo icon and a different action.
        button.setImageResource(R.drawable.redo_variant);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v)
            {
                finish();
            }
        });

        // Using this setting improves performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager (a view of items in a linear container)
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Specify an adapter.
        mAdapter = new WrongAnswerAdapter();

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session check runs on every resume, not just on create, and restarts at
        // Initial_Activity with a cleared task.
        if(NetworkAPI.api == null) {
            Intent intent = new Intent(this, Initial_Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            this.startActivity(intent);
        }
    }
}
