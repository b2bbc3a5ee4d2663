/*
 * Lets the user record extra spoken phrases that count as matches for the word in
 * TrainingView.target, and remove them again. The phrases sit in the shared
 * NetworkAPI.api.trainedWordsv2 map, as the "sl" array of the target's entry, and every change is
 * written back through updateWordmap. Holding the speak button sets the static Debouncer, which
 * exists only between onResume and onPause, while start/stopSpeechInputRepeater toggle the
 * broadcast flags, recording and button colour. processVoiceCommands merges recognised phrases
 * into the list, refreshes the adapter and, when something new was added, offers a snackbar that
 * closes the screen unless Retry is tapped.
 */
package activities.recyclers.views;

import activities.Initial_Activity;
import activities.fragments.TheoryView;
import activities.recyclers.SwipeToDeleteCallback;
import activities.recyclers.adapters.TrainedWordAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import info.androidhive.speechtotext.BuildConstants;

import java.util.TreeSet;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import recognition.ListeningActivity;
import recognition.VoiceRecognitionControl;

import util.Debouncer;
import util.json.JSONArray;
import util.json.JSONObject;

public class RetrainView extends ListeningActivity implements VoiceRecognitionControl {
    /**
     * Static and replaced on every onResume, then finished in onPause; the touch listener calls
     * set on whichever instance is current.
     */
    static Debouncer deBouncer;
    /**
     * Set to true by both branches of startSpeechInputRepeater, even when the permission check
     * stops listening from starting.
     */
    public boolean listenBegan;
    private TrainedWordAdapter mAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no API instance there is no word map to edit, so the app restarts at
        // Initial_Activity; NEW_TASK with CLEAR_TASK empties the current task, so Back cannot
        // return here.
        if (NetworkAPI.api == null) {
            Intent intent = new Intent(this, Initial_Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
            return;
        }

        setContentView(R.layout.trainedword);

        ((TextView) findViewById(R.id.my_train_target)).setText(TrainingView.target + " sounds like:");
        mRecyclerView = findViewById(R.id.my_trained_view);
        // Not fixed size, because the list grows as new phrases are recognised.
        mRecyclerView.setHasFixedSize(false);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an mAdapter
        mAdapter = new TrainedWordAdapter();
        mRecyclerView.setAdapter(mAdapter);


        // These fields live in ListeningActivity; btnSpeak must be assigned before touchFreqSetup
        // and the speech callbacks use it.
        this.context = getApplicationContext();
        btnSpeak = findViewById(R.id.btnSpeak);
        btnPwr = findViewById(R.id.btnPwr);

        final TextView textView = findViewById(R.id.infoText);

        // An absent map, or one for which getNames yields null, opens TheoryAdapterView and
        // returns without finishing, so none of the setup below runs.
        if (NetworkAPI.api == null || NetworkAPI.api.trainedWordsv2 == null ||
                JSONObject.getNames(NetworkAPI.api.trainedWordsv2) == null) {
            startActivity(new Intent(RetrainView.this, TheoryAdapterView.class));
            return;
        }

        // A target not yet in the map gets an empty entry {"sl": []}, saved at once, so the
        // getJSONObject below and later updates can rely on the entry existing.
        if (!NetworkAPI.api.trainedWordsv2.has(TrainingView.target)) {
            JSONObject entry = new JSONObject();
            entry.put("sl", new JSONArray());
            NetworkAPI.api.trainedWordsv2.put(TrainingView.target, entry);
            NetworkAPI.api.updateWordmap(NetworkAPI.api.trainedWordsv2);
        }

        JSONObject jo = NetworkAPI.api.trainedWordsv2.getJSONObject(TrainingView.target);

        final ImageButton infoButton=findViewById(R.id.btnInfo);

        final ScrollView infoScroller= findViewById(R.id.SCROLLER_ID);

        // Notes start hidden; the info button toggles them, showing bulb_off while they are
        // visible and bulb while they are hidden.
        infoScroller.setVisibility(View.GONE);

        // The button is hidden when "info" is missing, is blank after trimming, or canStandalone()
        // is false.
        if (!jo.has("info") || jo.getString("info").trim().length()==0 || !BuildConstants.canStandalone()) {
            infoButton.setVisibility(View.GONE);
        } else {
            // The "info" value is treated as HTML markup.
            textView.setText(Html.fromHtml(jo.getString("info")));
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BuildConstants.canStandalone()) {
                        final Snackbar mySnackbar = Snackbar.make(mRecyclerView,
                                "Upgrade to AutoATC Pro to view vocabulary notes.", Snackbar.LENGTH_LONG);
                        mySnackbar.setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                        mySnackbar.setActionTextColor(Color.WHITE);
                        mySnackbar.show();
                    } else {
                        if (infoScroller.getVisibility() == View.GONE) {
                            infoScroller.setVisibility(View.VISIBLE);
                            infoButton.setImageResource(R.drawable.bulb_off);
                        } else {
                            infoScroller.setVisibility(View.GONE);
                            infoButton.setImageResource(R.drawable.bulb);
                        }
                    }
                }
            });
        }

        barRMS = findViewById(R.id.barRMS);

        final ImageView speakIcon = findViewById(R.id.btnSpeakI);

        speakIcon.setImageResource(R.drawable.microfoneon);

        touchFreqSetup();

        // Any srV still held is destroyed and the field cleared here.
        if (srV != null) {
            srV.destroy();
            srV = null;
        }

        // Only shows "done" when phrases already exist; processVoiceCommands reveals it later once
        // the list becomes non-empty.
        if (mAdapter.getItemCount()>0) {
            findViewById(R.id.done).setVisibility(View.VISIBLE);
        }

        // Called for its side effect of requesting RECORD_AUDIO early; the result is checked again
        // in startSpeechInputRepeater.
        CheckForMicPermission();

        enableSwipeToDeleteAndUndo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, which creates and starts a fresh Debouncer.
        deBouncer.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        deBouncer=new Debouncer(this);
        deBouncer.start();
    }
    /**
     * Press sets the debouncer true, release or cancel sets it false. Returning true consumes
     * every event, which Android needs on ACTION_DOWN for the view to receive the matching UP or
     * CANCEL.
     */
    public void touchFreqSetup() {
        btnSpeak.setOnTouchListener(new View.OnTouchListener() {
            long lastActive=0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        deBouncer.set(true);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        deBouncer.set(false);
                        lastActive=0;
                        break;
                    }
                }

                return true;
            }
        });
    }

    /**
     * Swiping a row removes its phrase through the adapter; the snackbar's Undo puts the same
     * string back at the same index and scrolls to it.
     */
    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // Position and text are captured before removal because the Undo handler needs
                // both after the row is gone.
                final int position = viewHolder.getAdapterPosition();
                final String item = mAdapter.get(position);

                mAdapter.removeItem(position);
                final Snackbar mySnackbar = Snackbar.make(mRecyclerView,
                        "Item was removed from the list.", Snackbar.LENGTH_LONG);
                mySnackbar.setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAdapter.restoreItem(item, position);
                        mRecyclerView.scrollToPosition(position);
                    }
                });
                mySnackbar.setActionTextColor(Color.YELLOW);
                mySnackbar.show();
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(mRecyclerView);

    }

    public void done(View view) {
        finish();
    }

    /**
     * Synchronized with notifyAll so threads waiting on this activity's monitor wake once
     * listening has stopped.
     */
    @Override
    public synchronized void stopSpeechInputRepeater() {
        NetworkAPI.api.broadcastLit=false;
        btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
        endListening();
        notifyAll();
    }

    @Override
    public synchronized void startSpeechInputRepeater() {
        // Playback is paused and interrupted first so it does not run during recording.
        NetworkAPI.api.player.pauseTrack();
        NetworkAPI.api.player.interrupt();

        NetworkAPI.api.broadcastLit = true;
        broadcastComplete = false;
        // When localBroadcastLit is false, listening starts only if RECORD_AUDIO is granted; when
        // it is true, listening starts with no permission check.
        if (!localBroadcastLit) {
            listenBegan=true;
            NetworkAPI.api.player.interrupt();
            if (CheckForMicPermission()) {
                btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
                listener.newMessage();

                beginListening();
            }
        } else {
            listenBegan = true;
            beginListening();
        }
        notifyAll();
    }

    /**
     * Uses reflection to reach checkSelfPermission and requestPermissions on API 23 and above.
     * Returns whether RECORD_AUDIO is granted (below API 23, true); if not, it is requested.
     */
    private boolean CheckForMicPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean p = false;
            try {
                Object result = Activity.class.getMethod("checkSelfPermission", String.class).invoke(this, "android.permission.RECORD_AUDIO");
                // The reflected result is turned into a string and parsed; any reflection or parse
                // failure counts as not granted.
                p = Integer.parseInt(result + "") == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                p = false;
            }
            if (!p) {
                try {
                    //requestPermissions(String[] permissions, int requestCode)
                    Class[] argsClass = new Class[2];
                    argsClass[0] = String[].class;
                    argsClass[1] = Integer.TYPE;
                    Activity.class.getMethod("requestPermissions", argsClass).invoke(this, new String[]{"android.permission.RECORD_AUDIO"}, 74565);
                } catch (Exception e) {
                }
            }
            // Returns the status from before any request, so a grant made in the dialog is seen
            // only on the next call.
            return p;
        }
        return true;
    }

    /**
     * Adds each recognised phrase, lowercased, to the target's list. Example: stored ["cleared to
     * land"], args ("Cleared To Land", "runway two") gives one new phrase, modified = true, and
     * the stored list ["cleared to land", "runway two"].
     */
    @Override
    public void processVoiceCommands(String... args) {
        final JSONObject trainedWords = NetworkAPI.api.trainedWordsv2;

        JSONArray sl;

        final Snackbar mySnackbar;

        if (trainedWords.has(TrainingView.target)) {
            sl=trainedWords.getJSONObject(TrainingView.target).getJSONArray("sl");
        } else {
            sl = new JSONArray();
        }

        // The TreeSet drops duplicates and sorts, so the stored list is rewritten in natural
        // String order even when nothing new was added; stored phrases themselves are not
        // lowercased.
        TreeSet<String> phrases=new TreeSet<String>();

        for (int x=0;x<sl.length();x++) {
            phrases.add(sl.getString(x));
        }

        boolean modified =false;
        for (String arg : args) {
            if (!phrases.contains(arg.toLowerCase())) {
                phrases.add(arg.toLowerCase());
                modified=true;
            }
        }

        JSONArray newList=new JSONArray();

        for (String v:phrases) {
            newList.put(v);
        }

        // The "sl" array is replaced in place, then the whole map is saved.
        trainedWords.getJSONObject(TrainingView.target).put("sl",newList);

        if (newList.length()>0) {
            findViewById(R.id.done).setVisibility(View.VISIBLE);
        }

        NetworkAPI.api.updateWordmap(trainedWords);

        // Clearing both flags ends the listening state, and the button loses its red recording
        // colour.
        localBroadcastLit = false;
        NetworkAPI.api.broadcastLit = false;

        System.out.println("stop listening");

        if (btnSpeak != null) {
            btnSpeak.setBackgroundResource(0);
            btnSpeak.setBackgroundColor(Color.TRANSPARENT);
        }
        mAdapter.notifyDataSetChanged();

        // The "Match" snackbar appears only when the adapter reports ready and at least one phrase
        // was new. Tapping Retry sets the flag false before the snackbar is dismissed, so
        // onDismissed keeps the screen open; any other dismissal finishes the activity.
        if (mAdapter.ready() && modified) {
            // A mutable holder is needed because anonymous classes can only capture effectively
            // final locals.
            class Bool {
                boolean value;
            }
            final Bool finish=new Bool();
            finish.value = true;
            mySnackbar = Snackbar.make(mRecyclerView,
                    "Match", Snackbar.LENGTH_LONG);
            mySnackbar.addCallback(new Snackbar.Callback() {

                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);
                    if (finish.value) {
                        finish();
                    }
                }

                @Override
                public void onShown(Snackbar sb) {
                    super.onShown(sb);
                }
            });
            mySnackbar.setAction("Retry", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish.value=false;
                }
            });
            mySnackbar.setActionTextColor(Color.WHITE);
            mySnackbar.show();
        }
    }

    /**
     * No "goto" extra leads up to TrainingView, and "goto" equal to "TheoryView" leads to
     * TheoryView; any other value returns null. CLEAR_TOP with SINGLE_TOP reuses an existing
     * instance of the target instead of stacking a new one.
     */
    @Override
    public Intent getParentActivityIntent() {
        Bundle extras = getIntent().getExtras();

        Intent i = null;

        if (extras==null || !extras.containsKey("goto")) {
            i=new Intent(RetrainView.this, TrainingView.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            String goto_name = extras.getString("goto");

            if (goto_name != null && goto_name.equals("TheoryView")) {
                i=new Intent(RetrainView.this, TheoryView.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }
        return i;
    }
}
