/*
 * Shows ground-school search results in a list and plays audio for a tapped entry. onCreate fills
 * the public static results from NetworkAPI.api.searchGroundSchool with the lowercased "search"
 * extra, or with a single "No Results" placeholder when there is no API or nothing matched. listen
 * plays the bundled clip named by the view's tag. If no clip can be opened, it has the voice
 * player speak the text on a background thread, and tags with no characters left after charsOnly
 * are played as Morse code.
 */
package activities.recyclers.views;

import activities.recyclers.adapters.SearchAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.StackString;
import util.audio.MorseCodePlayer;
import util.json.JSONArray;
import util.json.JSONObject;

public class SearchView extends Activity {
    /**
     * Static, so it keeps the last search across instances; without a "search" extra it is left
     * unchanged.
     */
    public static JSONArray results;

    private SearchAdapter mAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView mRecyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training);

        final Intent intent = getIntent();

        if (intent.hasExtra("search")) {
            String searchstr=intent.getStringExtra("search");

            // Without the API there is nothing to search: the placeholder is the only result.
            if (NetworkAPI.api==null) {
                // The placeholder uses the same "Section" and "Title" keys as real results.
                JSONObject jso = new JSONObject();
                jso.put("Section", "['No Results']");
                jso.put("Title", getResources().getString(R.string.action_Search));
                results = new JSONArray();
                results.put(jso);
            } else {
                results = NetworkAPI.api.searchGroundSchool(searchstr.toLowerCase());
                // An empty result array gets the placeholder appended in place.
                if (results.length() == 0) {
                    JSONObject jso = new JSONObject();
                    jso.put("Section", "['No Results']");
                    jso.put("Title", getResources().getString(R.string.action_Search));
                    results.put(jso);
                }
            }
        }

        mRecyclerView = findViewById(R.id.my_training_view);

        // The training layout is reused, so its add-item button is hidden.
        findViewById(R.id.addItem).setVisibility(View.GONE);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an mAdapter
        mAdapter = new SearchAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }


    public void listen(final View b) {
        // Concatenating with "" turns a null tag into the string "null".
        final String text=b.getTag()+"";
        if (StackString.charsOnly(text).length()>0) {
            try {
                // The clip is looked up as assets/clips/<text>.mp3; openFd throws when it is
                // absent, which sends control to the spoken fallback below.
                AssetFileDescriptor afd = getAssets().openFd("clips/" + text + ".mp3");
                final MediaPlayer player = new MediaPlayer();
                player.reset();
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        player.start();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each tap creates its own MediaPlayer, released here once playback ends.
                        player.release();
                    }
                });
            } catch (Exception e) {
                // Speech goes through the shared voicePlayer on a new thread so the UI thread is
                // not blocked; failures are only printed.
                Thread sThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            NetworkAPI.api.planeData.voicePlayer.play("tower", " " + text + " ", 1.0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                sThread.start();
            }
        } else {
            try {
                // Reached when StackString.charsOnly leaves nothing of the tag, so the text is
                // played as Morse code instead.
                new MorseCodePlayer(getApplicationContext(), text).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
