/*
 * Lists the ground-school sections and recounts each one's progress on every resume. load, run
 * once per process, reads groundschool.json: its pages go into allTheoryItems, and each section
 * gets a qanda list if any of its pages is a Question, else a list of phrases to train, then joins
 * theoryItems. On resume a training section counts phrases with at least one sample in
 * trainedWordsv2, and a quiz takes its saved score. The static getters filter allTheoryItems
 * afresh on each call.
 */
package activities.recyclers.views;

import activities.Initial_Activity;
import activities.recyclers.adapters.TheoryAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.StackString;
import util.json.JSONArray;
import util.json.JSONObject;

/**
 * The ground school's sections, read once from the asset groundschool.json, with their progress.
 */
public class TheoryAdapterView extends Activity {
    /**
     * One entry per section: "name", "trained", and "requiredtraining" (with an optional
     * "preRequisite") or "qanda" and "correctAnswers".
     */
    public static ArrayList<JSONObject> theoryItems = new ArrayList<JSONObject>();

    /**
     * Every page of the ground school; null until the file is loaded.
     */
    public static JSONArray allTheoryItems;

    /**
     * Kept so onResume can refresh the list once the counts change.
     */
    private TheoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theory_adapter_view);

        RecyclerView mRecyclerView = findViewById(R.id.my_theory_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new TheoryAdapter();
        mRecyclerView.setAdapter(mAdapter);

        EditText search = findViewById(R.id.search_text);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Fires for any editor action; the text goes to SearchView as typed, even when empty.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Intent intent = new Intent(TheoryAdapterView.this, SearchView.class);
                intent.putExtra("search", v.getText().toString());
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check comes before load, which hands the dictionary to NetworkAPI.api and reads its
        // sharedPref.
        if (NetworkAPI.api == null) {
            Intent intent = new Intent(this, Initial_Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
            return;
        }
        // load appends to theoryItems, so a second run would list every section twice.
        if (allTheoryItems == null) {
            load();
        }
        // Progress is counted afresh: phrases with samples, and the quiz scores TheoryView.grade saved.
        JSONObject correctAnswers = new JSONObject(NetworkAPI.api.sharedPref.getString("correctAnswers", "{}"));
        for (JSONObject section : theoryItems) {
            String name = section.getString("name");
            // Stays 0 for quiz sections, whose progress is their correctAnswers.
            int trained = 0;
            if (section.has("requiredtraining")) {
                JSONArray phrases = section.getJSONArray("requiredtraining");
                for (int i = 0; i < phrases.length(); i++) {
                    String phrase = phrases.getString(i);
                    // A phrase counts only when its entry's "sl" array is not empty; e.g. 2 of 3
                    // phrases with samples gives trained 2.
                    if (NetworkAPI.api.trainedWordsv2.has(phrase) && NetworkAPI.api.trainedWordsv2.getJSONObject(phrase).getJSONArray("sl").length() > 0) {
                        trained++;
                    }
                }
            } else {
                // A section missing from the saved scores shows 0.
                section.put("correctAnswers", correctAnswers.has(name) ? correctAnswers.getInt(name) : 0);
            }
            section.put("trained", trained);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the sections and pages, and hands the dictionary of phrases to train to the API.
     */
    private void load() {
        try {
            InputStream in = getAssets().open("groundschool.json");
            // The \A delimiter makes next() return the whole stream as one token.
            JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            // Set before the sections are built, because sectionItems reads it.
            allTheoryItems = data.getJSONArray("items");
            JSONArray sections = data.getJSONArray("sections");
            for (int n = 0; n < sections.length(); n++) {
                JSONObject section = sections.getJSONObject(n);
                JSONArray pages = sectionItems(section.getString("name"));
                JSONArray required = new JSONArray();
                JSONArray qanda = new JSONArray();
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject page = pages.getJSONObject(i);
                    if (page.getString("style").equals("Question")) {
                        JSONObject qa = new JSONObject();
                        qa.put("Question", page.getString("Question"));
                        qa.put("Answer", page.getString("Answer"));
                        qanda.put(qa);
                    } else if (StackString.charsOnly(page.getString("Train phrase")).length() > 0) {
                        required.put(page.getString("Train phrase"));
                    }
                }
                // A section of questions is a quiz; any other section trains its pages' phrases.
                if (qanda.length() > 0) {
                    section.put("qanda", qanda);
                } else {
                    section.put("requiredtraining", required);
                }
                // Appended in file order, so a section's index here is the sectionPos
                // getTheoryItems takes.
                theoryItems.add(section);
            }
            // Reached only after every section is built; an exception before it is printed below
            // and the dictionary is not handed over.
            NetworkAPI.api.newDictionary(data.getJSONArray("dictionary"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pages whose "Section" list holds the section name, in file order.
     */
    private static JSONArray sectionItems(String name) {
        JSONArray ret = new JSONArray();
        for (int n = 0; n < allTheoryItems.length(); n++) {
            JSONObject item = allTheoryItems.getJSONObject(n);
            // "Section" holds a JSON array as a string, parsed per page; a page naming several
            // sections appears in each.
            JSONArray sections = new JSONArray(item.getString("Section"));
            for (int i = 0; i < sections.length(); i++) {
                if (sections.getString(i).equals(name)) {
                    ret.put(item);
                    // break keeps a page from being added twice when its list repeats the name.
                    break;
                }
            }
        }
        return ret;
    }

    public static JSONArray getTheoryItems(int sectionPos) {
        if (allTheoryItems == null) {
            // Null before the first load, so callers handle that case.
            return null;
        }
        return sectionItems(theoryItems.get(sectionPos).getString("name"));
    }

    public static String gettheoryItemDataContent(String name, int pos) {
        // pos counts pages within the named section in file order; e.g. pos 0 is the first page
        // listing that name.
        return sectionItems(name).getJSONObject(pos).getString("Content");
    }
}
