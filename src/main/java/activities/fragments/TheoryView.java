/*
 * Shows one theory section as a swipeable series of pages: content pages, question pages and a
 * closing page that offers grading when the section has questions. onCreate waits for
 * NetworkAPI.api, builds the pager and a row of pip buttons, and marks a pip when its page counts
 * as completed, using the answers given so far or the trained phrase records. Question pages call
 * record, the speech callbacks fill in the spoken text, and the static answer method stores each
 * reply in the static answers map keyed by question text. grade scores those answers against the
 * section's qanda list, saves the score to shared preferences, and can then open a wrong-answer
 * review.
 */
package activities.fragments;

import activities.fragments.styles.TitleContentFragmentStyle;
import activities.fragments.styles.TitleFragmentStyle;
import activities.recyclers.views.RetrainView;
import activities.recyclers.views.TheoryAdapterView;
import activities.recyclers.views.TrainingView;
import activities.recyclers.views.WrongAnswerView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;

import info.androidhive.speechtotext.BuildConstants;

import java.lang.reflect.Method;
import java.util.Iterator;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import recognition.ListeningFragmentActivity;
import recognition.VoiceRecognitionControl;

import util.ATCVoice;
import util.Debouncer;
import util.StackString;
import util.audio.MorseCodePlayer;
import util.json.JSONArray;
import util.json.JSONObject;

public class TheoryView extends ListeningFragmentActivity implements VoiceRecognitionControl {

    /**
     * Created in onResume and finished in onPause, so a new one exists for each resumed period.
     */
    public Debouncer deBouncer;
    ATCVoice voicePlayer;
    public boolean listenBegan;
    /**
     * Static view and item set by record and written by the static answer method, so record must
     * run before answer.
     */
    public static TextView answer;
    public static JSONObject answerItem;
    /**
     * Static so that answers survive the activity being recreated; onCreate only clears it when
     * there is no saved state.
     */
    public static JSONObject answers;
    /**
     * Wrong answers from grade, keyed by section name; never cleared here, so entries persist
     * across instances.
     */
    public static JSONObject wronganswers;
    String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theory_view);
        // Polls up to five times at one-second steps, about five seconds at most, until
        // NetworkAPI.api has been set.
        for(int i = 0; NetworkAPI.api == null && i < 5; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The section is shown only when the API and a non-empty trainedWordsv2 exist; otherwise
        // the else branch opens the section list.
        if(NetworkAPI.api != null && NetworkAPI.api.trainedWordsv2 != null && JSONObject.getNames(NetworkAPI.api.trainedWordsv2) != null) {
            FragmentManager fm = getSupportFragmentManager();
            Intent intent = getIntent();
            JSONArray itemArr = new JSONArray();
            int maxItems = 0;
            if(intent.hasExtra("items")) {
                itemArr = new JSONArray(intent.getStringExtra("items"));
                // In a restricted build only the first two items get completion checks, matching
                // the two items that setItems keeps.
                if(BuildConstants.isPluginOnly() && BuildConstants.restrictGroundschool()) {
                    maxItems = 2;
                } else {
                    maxItems = itemArr.length();
                }
                // Reads item 0 without a length check, so the items extra needs at least one
                // entry.
                JSONObject fitem = itemArr.getJSONObject(0);
                // Morse Code and Phonetics sections are exempt from the limit, so all their items
                // are checked.
                if(fitem.has("Section") && (fitem.get("Section").toString().contains("Morse Code") || fitem.get("Section").toString().contains("Phonetics"))) {
                    maxItems = itemArr.length();
                }
            }
            name = intent.getStringExtra("name");
            final MyPagerAdapter pa = new MyPagerAdapter(fm);
            pa.setItems(itemArr);
            final ViewPager pager = findViewById(R.id.viewPager);
            final ImageButton rightPageBtn = findViewById(R.id.rightPage);
            rightPageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onPageSelected does not run for the first page, so this listener covers page
                    // 0 until a page change replaces it.
                    pager.setCurrentItem(1, true);
                }
            });
            // Effectively final copies for the listener; items is the full array, while pa may
            // hold a truncated copy.
            final int mI = maxItems;
            final JSONArray items = itemArr;
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    FlexboxLayout pips = findViewById(R.id.pips);
                    ImageButton leftPageButton = findViewById(R.id.leftPage);
                    // Back and forward buttons are hidden on the first and last page and get new
                    // listeners bound to this position.
                    if(position > 0) {
                        leftPageButton.setVisibility(View.VISIBLE);
                        leftPageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pager.setCurrentItem(position-1, true);
                            }
                        });
                    } else {
                        leftPageButton.setVisibility(View.GONE);
                    }
                    ImageButton rightPageButton = findViewById(R.id.rightPage);
                    // getCount includes the closing page, so with 5 items the forward button hides
                    // at position 5.
                    if(position < pa.getCount() -1) {
                        rightPageButton.setVisibility(View.VISIBLE);
                        rightPageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pager.setCurrentItem(position+1, true);
                            }
                        });
                    } else {
                        rightPageButton.setVisibility(View.GONE);
                    }
                    // Index of the last completed pip; content pages below it are checked
                    // afterwards.
                    int uptoLastCompletedPage = 0;
                    boolean hasFlaggedItem;
                    for(int i = 0; i < pips.getChildCount(); i++) {
                        hasFlaggedItem = false;
                        if(i < mI && i < items.length()) {
                            JSONObject item = items.getJSONObject(i);
                            // A question counts as done once answers holds an entry for its text.
                            if(item.getString("style").equals("Question") && item.has("Question") && item.getString("Question").length() > 0) {
                                hasFlaggedItem = answers.has(item.getString("Question"));
                            }
                            // A non-question page with a train phrase counts as done when
                            // trainedWordsv2 has that phrase with a non-empty sl array.
                            if(!item.getString("style").equals("Question") && item.has("Train phrase") && item.getString("Train phrase").length() > 0) {
                                hasFlaggedItem = NetworkAPI.api.trainedWordsv2.has(item.getString("Train phrase"));
                                if(hasFlaggedItem) {
                                    hasFlaggedItem = NetworkAPI.api.trainedWordsv2.getJSONObject(item.getString("Train phrase")).getJSONArray("sl").length() > 0;
                                }
                            }
                            // A page with both an empty train phrase and an empty question counts
                            // as done once the user has passed it.
                            if(i < position && item.has("Train phrase") && item.getString("Train phrase").length() == 0 && item.has("Question") && item.getString("Question").length() == 0) {
                                hasFlaggedItem = true;
                            }

                            // A content page whose phrase holds no letters, such as a morse-only
                            // phrase, also counts as done once passed.
                            if(item.getString("style").equals("contentView") && i < position && item.has("Train phrase") && item.getString("Train phrase").length() > 0 && StackString.charsOnly(item.getString("Train phrase")).length() == 0) {
                                hasFlaggedItem = true;
                            }
                        }
                        if(hasFlaggedItem) {
                            uptoLastCompletedPage = i;
                        }
                        final ImageButton chk = (ImageButton) pips.getChildAt(i);
                        // The current page always shows the filled pip, even when it is also
                        // completed.
                        if(i == position) {
                            chk.setImageResource(R.drawable.pip_filled);
                        } else if(hasFlaggedItem) {
                            chk.setImageResource(R.drawable.pip_checked);
                        } else {
                            chk.setImageResource(R.drawable.pip);
                        }
                    }
                    // Content pages without a train phrase that lie before the last completed page
                    // are checked, e.g. a completed page 3 checks plain pages 0 to 2 except the
                    // current one.
                    for(int i = 0; i < uptoLastCompletedPage; i++) {
                        JSONObject item = items.getJSONObject(i);
                        if(item.getString("style").equals("contentView") && item.has("Train phrase") && item.getString("Train phrase").length() == 0 && i != position) {
                            final ImageButton chk = (ImageButton) pips.getChildAt(i);
                            chk.setImageResource(R.drawable.pip_checked);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The page listener is added before the adapter is set.
            pager.setAdapter(pa);
            voicePlayer = new ATCVoice(this);
            context = getApplicationContext();
            // A fresh start clears old answers; a recreated activity keeps them.
            if(savedInstanceState == null || answers == null) {
                answers = new JSONObject();
            }
            if(wronganswers == null) {
                wronganswers = new JSONObject();
            }
            FlexboxLayout pips = findViewById(R.id.pips);
            if(pips != null) {
                // Pips are rebuilt from scratch, one per page including the closing page.
                pips.removeAllViews();
                // Building item 0 up front sets its embedTitle flag, and sets hasQuestions if the
                // first item is a question.
                pa.getItem(0);
                boolean hasFlaggedItem = false;
                int uptoLastCompletedPage = 0;
                for(int i = 0; i < pa.getCount(); i++) {
                    hasFlaggedItem = false;
                    final ImageButton chk = new ImageButton(this);
                    chk.setLayoutParams(new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT));
                    // Pages past maxItems or past the end of itemArr, such as the closing page,
                    // keep an unchecked pip.
                    if(i < maxItems && i < itemArr.length()) {
                        JSONObject item = itemArr.getJSONObject(i);
                        // An item without a style gets no pip, so later pip indexes shift against
                        // page numbers.
                        if(!item.has("style")) {
                            continue;
                        }
                        if(item.getString("style").equals("Question") && item.has("Question") && item.getString("Question").length() > 0) {
                            hasFlaggedItem = answers.has(item.getString("Question"));
                        }
                        if(!item.getString("style").equals("Question") && item.has("Train phrase") && item.getString("Train phrase").length() > 0) {
                            hasFlaggedItem = NetworkAPI.api.trainedWordsv2.has(item.getString("Train phrase"));
                            if(hasFlaggedItem) {
                                hasFlaggedItem = NetworkAPI.api.trainedWordsv2.getJSONObject(item.getString("Train phrase")).getJSONArray("sl").length() > 0;
                            }
                        }
                    }
                    if(hasFlaggedItem) {
                        uptoLastCompletedPage = i;
                    }
                    // Page 0 is the one shown at start, so its pip is filled.
                    if(i == 0) {
                        chk.setImageResource(R.drawable.pip_filled);
                    } else if(hasFlaggedItem) {
                        chk.setImageResource(R.drawable.pip_checked);
                    } else {
                        chk.setImageResource(R.drawable.pip);
                    }
                    chk.setPadding(0,0,0,0);
                    chk.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    chk.setBackgroundResource(0);
                    final int scrollTo = i;
                    // Each pip jumps straight to its own page.
                    chk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(scrollTo, true);
                        }
                    });
                    pips.addView(chk);
                }
                // Same pass as in onPageSelected, with page 0 as the current page.
                for(int i = 0; i < uptoLastCompletedPage; i++) {
                    JSONObject item = itemArr.getJSONObject(i);
                    if(item.getString("style").equals("contentView") && item.has("Train phrase") && item.getString("Train phrase").length() == 0 && i != 0) {
                        final ImageButton chk = (ImageButton) pips.getChildAt(i);
                        chk.setImageResource(R.drawable.pip_checked);
                    }
                }
            }
        } else {
            // This activity is not finished here, so it stays on the back stack.
            startActivity(new Intent(this, TheoryAdapterView.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        deBouncer.finish();
    }

    @Override
    protected void onResume() {
        // The debouncer is created and started before super.onResume runs.
        deBouncer = new Debouncer(this);
        deBouncer.start();
        super.onResume();
    }

    /**
     * Scores the section named by name and saves the correct count under that name in the
     * correctAnswers preference.
     */
    public void grade(final View button) {
        String[] identifiers = JSONObject.getNames(answers);
        JSONArray qandas;
        JSONArray wrongans = new JSONArray();
        JSONObject target = null;
        // Finds the section entry whose name matches; with no match target stays null and the
        // qanda lookup fails.
        Iterator<JSONObject> items = TheoryAdapterView.theoryItems.iterator();
        while(items.hasNext()) {
            JSONObject candidate = items.next();
            if(candidate.getString("name").equals(name)) {
                target = candidate;
                break;
            }
        }
        qandas = target.getJSONArray("qanda");
        // Grading needs one stored answer per question; answers are keyed by question text, so
        // their count must equal the qanda count.
        if(identifiers == null || identifiers.length != qandas.length()) {
            Snackbar attemptAll = Snackbar.make(button, "Please Attempt all questions.", Snackbar.LENGTH_LONG);
            attemptAll.setActionTextColor(Color.YELLOW);
            attemptAll.show();
            return;
        }
        boolean isCorrect;
        int c = 0;
        JSONObject question;
        for(int i = 0; i < qandas.length(); i++) {
            question = qandas.getJSONObject(i);
            String q = question.getString("Question");
            String a = question.getString("Answer");
            // An answer stored as a JSON array string counts only its first element as correct.
            if(a.startsWith("[")) {
                a = new JSONArray(a).getString(0);
            }
            String userAnswer = answers.getJSONObject(q).getString("answer");
            // Matching is exact and case-sensitive.
            isCorrect = userAnswer.equals(a);
            if(isCorrect) {
                c++;
            } else {
                JSONObject neu = new JSONObject();
                neu.put("Question", q);
                neu.put("CorrectAnswer", a);
                neu.put("GivenAnswer", userAnswer);
                wrongans.put(neu);
            }
        }
        if(wrongans.length() > 0) {
            wronganswers.put(name, wrongans);
        }
        System.out.println(c);
        // Scores are kept as one JSON object string keyed by section name, and a new score
        // replaces the old one.
        JSONObject correctAnswers = new JSONObject(NetworkAPI.api.sharedPref.getString("correctAnswers", "{}"));
        correctAnswers.put(name, c);
        SharedPreferences.Editor editor = NetworkAPI.api.sharedPref.edit();
        editor.putString("correctAnswers", correctAnswers.toString());
        // commit writes synchronously before the score is shown.
        editor.commit();
        // For example, 3 correct out of 4 shows "Score: 3/4"; 4 out of 4 shows the congratulation
        // text.
        String score = "Score: " + c + "/" + qandas.length();
        final boolean finish = c == qandas.length();
        if(finish)
            score = "100%, congratulations!";
        Snackbar s = Snackbar.make(button, score, Snackbar.LENGTH_LONG);
        final JSONObject finalTarget = target;
        s.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // The activity closes once the message goes away, and a partial score then opens
                // the wrong-answer review with this section's data.
                finish();
                if(!finish && wronganswers != null && wronganswers.has(name) && wronganswers.getJSONArray(name).length() > 0) {
                    Intent intent = new Intent(context, WrongAnswerView.class);
                    intent.putExtra("wronganswers", wronganswers.getJSONArray(name).toString());
                    intent.putExtra("items", finalTarget.toString());
                    intent.putExtra("name", name);
                    startActivity(intent);
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }
        });
        // Writes the count into the shared section entry, so the list that holds it sees the new
        // score.
        target.put("correctAnswers", c);
        s.setActionTextColor(Color.YELLOW);
        s.show();
    }

    /**
     * Play the phrase stored in the button's tag, as a clip, spoken voice or morse code
     * @param v button view object
     */
    public void listen(View v) {
        // Concatenating with an empty string turns a null tag into the text "null".
        final String phrase = ""+v.getTag();
        final TheoryView mainView = this;
        // A phrase with letters is played from a bundled clip; a phrase without letters is treated
        // as morse code.
        if (StackString.charsOnly(phrase).length() > 0) {
            try {
                // A missing clip throws, and the catch block falls back to speech synthesis.
                AssetFileDescriptor afd = getAssets().openFd("clips/" + phrase + ".mp3");
                final MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each play uses its own MediaPlayer, released when the clip ends.
                        mediaPlayer.release();
                    }
                });
            } catch (Exception e) {
                new Thread() {
                    @Override
                    public void run() {
                        // Speech runs on a new thread; the spaces around the phrase are passed
                        // through to play.
                        mainView.voicePlayer.play("tower", " "+phrase+" ", 1.0);
                    }
                }.start();
            }
        } else {
            try {
                MorseCodePlayer m = new MorseCodePlayer(context, phrase);
                m.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrain the button's phrase, or start a spoken answer when the tag holds a question
     * @param v button view object
     */
    public void record(View v) {
        // A tag starting with a brace is a JSON question item; any other tag is a phrase to
        // retrain.
        String trainPhrase = ""+v.getTag();
        if(!trainPhrase.startsWith("{")) {
            // RetrainView is set up through static fields; position -1 and the goto extra are
            // passed on for its return.
            TrainingView.target = ""+v.getTag();
            TrainingView.position = -1;
            Context context = v.getContext();
            Intent intent = new Intent(context, RetrainView.class);
            intent.putExtra("goto", "TheoryView");
            context.startActivity(intent);
            new Thread() {
                @Override
                public void run() {
                    // The phrase is played while the retrain screen opens.
                    NetworkAPI.api.planeData.voicePlayer.play("tower", " "+TrainingView.target+" ", 1.0);
                }
            }.start();

        } else {
            // Views and the item are bound only when no broadcast is active, so a second press
            // during listening keeps the first question.
            if(!NetworkAPI.api.broadcastLit) {
                View parent = (View) v.getParent();
                answerItem = new JSONObject(trainPhrase);
                btnSpeak = parent.findViewById(R.id.btnSpeak);
                barRMS = parent.findViewById(R.id.barRMS);
                answer = parent.findViewById(R.id.answer);
            }
            NetworkAPI.api.broadcastLit = true;
            NetworkAPI.api.player.pauseTrack();
        }
    }

    /**
     * Replaces any earlier answer to the same question, and the pip for that question then shows
     * as completed.
     */
    public static void answer(String givenAnswer) {
        answerItem.put("answer", givenAnswer);
        answer.setText("Your Answer:\n"+givenAnswer);
        answers.put(answerItem.getString("Question"), answerItem);
    }


    /**
     * Stop listening to user submitted voice input
     */
    @Override
    public synchronized void stopSpeechInputRepeater() {
        NetworkAPI.api.broadcastLit = false;
        btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
        endListening();
        // Wakes threads that wait on this activity's monitor for the listening state to change.
        this.notifyAll();
    }


    /**
     * Listen to user submitted speech
     */
    @Override
    public synchronized void startSpeechInputRepeater() {
        NetworkAPI.api.player.pauseTrack();
        NetworkAPI.api.player.interrupt();
        NetworkAPI.api.broadcastLit = true;
        broadcastComplete = false;
        // The microphone check, button color and new message happen only when no local broadcast
        // is active.
        if (!localBroadcastLit) {
            listenBegan = true;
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
        this.notifyAll();
    }

    /**
     * On API 23 and later it checks the record permission by reflection and asks for it when the
     * check fails; on older releases it skips both steps.
     */
    private boolean CheckForMicPermission() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method method = Activity.class.getMethod("checkSelfPermission", new Class[]{String.class});
                result = Integer.parseInt(method.invoke(this, Manifest.permission.RECORD_AUDIO).toString()) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                result = false;
            }
            if (result == false) {
                try {
                    Method method = Activity.class.getMethod("requestPermissions", new Class[]{String[].class, Integer.TYPE});
                    method.invoke(this, new String[]{Manifest.permission.RECORD_AUDIO}, 74565);
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    @Override
    public void processVoiceCommands(String... voiceCommands) {
        // Only the first result is used, and the array must hold at least one entry; each cleaned
        // piece is added to message after a space.
        if (voiceCommands[0].length() > 0) {
            message = message + " " + NetworkAPI.api.cleanMessage(voiceCommands[0]);
        }
        // Listening stops once the broadcast flag has been cleared.
        if (!NetworkAPI.api.broadcastLit) {
            stopListening();
        }
    }

    /**
     * Backs the pager with one page per item plus a closing page.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        JSONArray items;
        /**
         * Set when the first question page is built and never reset.
         */
        boolean hasQuestions = false;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A restricted build keeps the first two items, or all of them for Morse Code and
         * Phonetics, and adds a promotional content page at the end.
         */
        public void setItems(JSONArray items) {
            if(BuildConstants.isPluginOnly() && BuildConstants.restrictGroundschool()) {
                JSONArray neu = new JSONArray();
                int c = 2;
                JSONObject fitem = items.getJSONObject(0);
                if(fitem.has("Section") && (fitem.get("Section").toString().contains("Morse Code") || fitem.get("Section").toString().contains("Phonetics"))) {
                    c = items.length();
                }
                for (int i = 0; i < items.length() && i < c; i++) {
                    neu.put(items.get(i));
                }
                JSONObject get = new JSONObject();
                get.put("Title", "Want more?");
                get.put("style", "contentView");
                get.put("Content", "AutoATC Pro includes a growing database of aviation theory and questions.<BR>Get it now on google play:<BR><a class=\"blu flex\" href=\"market:autoatcpro\">\n" +
                        "                <img src=\"en_badge_web_generic.png\" width=\"30%\">\n" +
                        "            </a>");
                neu.put(get);
                items = neu;
            }
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            // The extra last page becomes a grading page once any question page has been built,
            // and otherwise a section-end page.
            if (position == items.length() && hasQuestions) {
                JSONObject item = new JSONObject();
                item.put("Title", "Grade Now");
                item.put("style", "Grading");
                item.put("Content", "<div style='margin-left:15%'><BR><BR>End of questions</div>");
                return TitleContentFragmentStyle.newInstance(item);
            } else if (position == items.length()) {
                JSONObject item = new JSONObject();
                item.put("Title", "Section complete");
                item.put("style", "contentView");
                item.put("Content", "<div style='margin-left:15%'>This is the end of this section<BR><BR>Press back to exit</div>");
                return TitleContentFragmentStyle.newInstance(item);
            }
            JSONObject item = items.getJSONObject(position);
            if (item.getString("style").equals("Question")) {
                if (!hasQuestions) {
                    hasQuestions = true;
                    // The page count does not change, but the pager is told to refresh so the
                    // closing page becomes the grading page.
                    notifyDataSetChanged();
                }
                // Position and page count are stored only the first time, so later rebuilds keep
                // the first values.
                if(!item.has("position")) { //first time here
                    item.put("position", position);
                    item.put("numItems", getCount());
                }
                return TitleFragmentStyle.newInstance(item);
            } else if (position == 0) {
                item.put("embedTitle", false);
            } else {
                item.put("embedTitle", true);
            }
            return TitleContentFragmentStyle.newInstance(item);
        }

        @Override
        public int getCount() {
            // One more than the item count to make room for the closing page, e.g. 5 items give 6
            // pages.
            return items.length() + 1;
        }
    }
}
