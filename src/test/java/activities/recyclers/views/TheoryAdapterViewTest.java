/*
 * Robolectric tests of the ground school list, its quiz, word training and search. The setup
 * clears the app statics, starts the home screen, checks that no flight starts before any
 * training, and opens the list from the intent the home screen started. Every test then works on
 * that list through row and text. The quiz helpers find each question's page among the pager's
 * fragments by its title, and pass answers to ListeningFragmentActivity.listener as recognition
 * results.
 */
package activities.recyclers.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.Initial_Activity;
import activities.StartFlight_Activity;
import activities.fragments.TheoryView;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Arrays;
import networking.NetworkAPI;
import networking.NetworkProperties;
import org.galtarel.atctrans.R;
import org.galtarel.atctrans.loop.MainLoop;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import recognition.ListeningFragmentActivity;
import util.json.JSONArray;

/** The ground school from the app's start: sections and progress, prerequisites, the quiz, search. */
@RunWith(RobolectricTestRunner.class)
public class TheoryAdapterViewTest {
    /**
     * Static so AtcServer.start runs only for the first test; later tests reuse the address it
     * returned.
     */
    static String server;
    Initial_Activity home;
    /**
     * The list's controller is kept so tests can pause and resume the screen to make it show fresh
     * counts.
     */
    ActivityController<TheoryAdapterView> list;

    @Before
    public void start() throws Exception {
        if (server == null) server = stubs.AtcServer.start(0);
        NetworkProperties.api = NetworkProperties.api_fallback = server;
        NetworkAPI.api = null;                 // a fresh process: the app's statics start empty
        TheoryAdapterView.allTheoryItems = null;
        // allTheoryItems is set to null, while theoryItems is emptied with clear.
        TheoryAdapterView.theoryItems.clear();
        home = MainLoop.setup(Robolectric.buildActivity(Initial_Activity.class)).get();
        home.beginFlight(null);                // nothing trained yet: "Please start with the ground school"
        assertNull(shadowOf(home).getNextStartedActivity());
        home.startTraining(null);
        // The list is built from the intent that startTraining produced.
        list = MainLoop.setup(Robolectric.buildActivity(TheoryAdapterView.class, shadowOf(home).getNextStartedActivity()));
        MainLoop.run(100);
    }

    @Test
    public void progressAndPrerequisite() {
        home.beginFlight(null);                // the ground school handed over its dictionary
        assertEquals(StartFlight_Activity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Before any work, both counts read 0 of 3.
        assertEquals("Trained [0/3]", text(row(0), R.id.theory_doneItems));
        assertEquals("Completed [0/3]", text(row(3), R.id.theory_doneItems));
        row(1).performClick();                 // Radio Phraseology needs Phonetics first
        // The click starts nothing while the first section is unfinished.
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        // Each phrase is processed with TrainingView.target set to that same phrase, one for each
        // of the three words.
        TrainingView.target = "alpha";
        RetrainView retrain = MainLoop.setup(Robolectric.buildActivity(RetrainView.class)).get();
        for (String phrase : new String[] {"alpha", "bravo", "charlie"}) {
            TrainingView.target = phrase;
            retrain.processVoiceCommands(phrase);
        }
        // The pause and resume make the list show the new counts.
        list.pause().resume();
        MainLoop.run(100);
        assertEquals("Trained [3/3]", text(row(0), R.id.theory_doneItems));
        assertTrue(((CheckBox) row(0).findViewById(R.id.theory_complete)).isChecked());
        row(1).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        assertEquals("Radio Phraseology", open.getStringExtra("name"));
        // The opened section's intent carries its name and its items as the text of a four-element
        // JSON array.
        assertEquals(4, new JSONArray(open.getStringExtra("items")).length());
    }

    @Test
    public void quizGradedPartlyWrongThenAllRight() {
        TheoryView quiz = answerQuiz("roger");
        // One answer of three, the spoken roger, is wrong, so the snackbar reports 2 of 3.
        assertEquals("Score: 2/3", text(quiz.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        MainLoop.run(4000);
        WrongAnswerView answers = MainLoop.setup(Robolectric.buildActivity(WrongAnswerView.class, shadowOf(quiz).getNextStartedActivity())).get();
        MainLoop.run(100);
        RecyclerView rows = answers.findViewById(R.id.my_training_view);
        // Only the missed question is listed, with the expected and the given answer.
        assertEquals(1, rows.getChildCount());
        assertEquals("Question: Which word means: I will comply?", text(rows.getChildAt(0), R.id.question));
        assertEquals("Correct Answer: wilco", text(rows.getChildAt(0), R.id.correctAnswer));
        assertEquals("roger", text(rows.getChildAt(0), R.id.yourAnswer));
        list.pause().resume();
        MainLoop.run(100);
        // The quiz count on row 3 keeps the 2 correct answers.
        assertEquals("Completed [2/3]", text(row(3), R.id.theory_doneItems));

        quiz = answerQuiz("wilco");
        assertEquals("100%, congratulations!", text(quiz.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        MainLoop.run(4000);
        // With every answer right, no wrong-answer screen follows.
        assertNull(shadowOf(quiz).getNextStartedActivity());
    }

    @Test
    public void recordingStopsWhenTheQuizIsLeftRightAfterAPress() throws Exception {
        row(3).performClick();
        ActivityController<TheoryView> quiz = MainLoop.setup(Robolectric.buildActivity(TheoryView.class, shadowOf(list.get()).getNextStartedActivity()));
        MainLoop.run(100);
        ((ViewPager) quiz.get().findViewById(R.id.viewPager)).setCurrentItem(2, false);
        MainLoop.run(100);
        // Page 2 of the pager is shown first so the voice question's fragment has a view to look
        // up.
        View record = page(quiz.get(), "Which word means: I will comply?").findViewById(R.id.btnSpeak);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // A down and an up press record once; waiting up to 3000 for broadcastLit to turn false
        // means that recording has ended.
        assertTrue(MainLoop.runUntil(() -> !NetworkAPI.api.broadcastLit, 3000));
        MainLoop.runUntil(() -> false, 600);   // half a second later, recording again
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The second press sets broadcastLit at once, before the quiz is left.
        assertTrue(NetworkAPI.api.broadcastLit);
        quiz.pause();                          // and the quiz is left at once
        // join waits at most 5000 ms for the deBouncer thread to end.
        quiz.get().deBouncer.join(5000);
        MainLoop.run(100);                     // the stop reaches the screen
        // The recording that started just before leaving must have been stopped.
        assertFalse(NetworkAPI.api.broadcastLit);
    }

    @Test
    public void searchFindsTitleAndContent() {
        EditText search = list.get().findViewById(R.id.search_text);
        search.setText("wilco");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchView results = MainLoop.setup(Robolectric.buildActivity(SearchView.class, shadowOf(list.get()).getNextStartedActivity())).get();
        MainLoop.run(100);
        RecyclerView rows = results.findViewById(R.id.my_training_view);
        // Two matches: Wilco by its title and Will comply by its content.
        assertEquals(2, rows.getChildCount());
        assertEquals("Wilco", text(rows.getChildAt(0), R.id.title));
        assertEquals("Will comply", text(rows.getChildAt(1), R.id.title));
        // The content match shows the passage that contains the search word.
        assertTrue(text(rows.getChildAt(1), R.id.found).contains("wilco: i understand"));
        rows.getChildAt(1).performClick();     // the result's content in a dialog
        assertEquals("Will comply", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_frag));

        NetworkAPI.api = null;                 // a search in a restarted process: no session, no earlier results
        SearchView.results = null;
        // The search term comes as a plain extra, with no list screen opened before it.
        results = MainLoop.setup(Robolectric.buildActivity(SearchView.class, new Intent().putExtra("search", "wilco"))).get();
        MainLoop.run(100);
        rows = results.findViewById(R.id.my_training_view);
        assertEquals(1, rows.getChildCount());
        // A single No Results row appears.
        assertEquals("No Results", text(rows.getChildAt(0), R.id.section));
    }

    View row(int pos) {
        // Rows are taken from the theory RecyclerView by child index, so only rows that are laid
        // out can be reached.
        return ((RecyclerView) list.get().findViewById(R.id.my_theory_view)).getChildAt(pos);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the quiz, answers by choice and by voice, and grades it. */
    TheoryView answerQuiz(String willComply) {
        // Row 3 opens the quiz.
        row(3).performClick();
        TheoryView quiz = MainLoop.setup(Robolectric.buildActivity(TheoryView.class, shadowOf(list.get()).getNextStartedActivity())).get();
        MainLoop.run(100);
        ViewGroup choices = page(quiz, "Which word stands for the letter B?").findViewById(R.id.multichoice);
        for (int i = 0; i < choices.getChildCount(); i++) {
            // Clicks the choice whose text is bravo and leaves the others untouched.
            if (((TextView) choices.getChildAt(i)).getText().equals("bravo")) choices.getChildAt(i).performClick();
        }
        ((ViewPager) quiz.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        MainLoop.run(100);
        // willComply answers the comply question, while alpha is always given for the letter
        // question.
        speak(quiz, "Which word means: I will comply?", willComply);
        speak(quiz, "Listen: which letter is this? Say its word.", "alpha");
        // grade is called with the pager as its view argument.
        quiz.grade(quiz.findViewById(R.id.viewPager));
        MainLoop.run(500);
        return quiz;
    }

    static View page(TheoryView quiz, String question) {
        for (Fragment f : quiz.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            // Only fragments with a view are checked; a page not yet created ends in an
            // AssertionError naming the question.
            if (v != null && question.equals(text(v, R.id.title_frag))) return v;
        }
        throw new AssertionError(question);
    }

    /** Touches the page's record button; the recogniser's listener hands over what was heard. */
    static void speak(TheoryView quiz, String question, String heard) {
        page(quiz, question).findViewById(R.id.btnSpeak).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Bundle results = new Bundle();
        // The result list holds one hypothesis, the heard text, under the key SpeechRecognizer
        // uses for recognition results.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        // The static listener is called directly on the test thread.
        ListeningFragmentActivity.listener.onResults(results);
    }
}
