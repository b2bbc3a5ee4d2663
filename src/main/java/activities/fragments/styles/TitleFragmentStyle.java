/*
 * Builds one question page for a quiz activity from a JSON item passed in the fragment arguments.
 * `newInstance` serialises the item into the arguments, and `onCreateView` parses it back, shows
 * the question and picks one of two layouts from the shape of the "Answer" value. A free answer
 * gets a press-and-hold record button that hands the item and its views to the hosting
 * `TheoryView` activity. A multiple-choice answer gets four shuffled radio buttons. Both paths
 * read and write the static `TheoryView.answers` object, keyed by question text, so an earlier
 * answer is shown again when the page is rebuilt.
 */
package activities.fragments.styles;

import activities.Initial_Activity;
import activities.fragments.TheoryView;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.StackString;
import util.json.JSONArray;
import util.json.JSONObject;

/**
 * Stateless page: everything it shows comes from the "item" argument and from static fields on
 * `TheoryView`.
 */
public class TitleFragmentStyle extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.title_frag, container, false);

        // Without a network API the user is sent to `Initial_Activity`, and the layout is returned
        // unfilled, so no item is parsed.
        if (NetworkAPI.api == null) {
            startActivity(new Intent(getActivity(), Initial_Activity.class));
            return view;
        }

        // The item string is the one stored by `newInstance`. It must carry "Question" and
        // "Answer", and the free-answer path also reads "Train phrase".
        JSONObject item = new JSONObject(getArguments().getString("item"));

        TextView titleView = view.findViewById(R.id.title_frag);
        String question = item.getString("Question");
        titleView.setText(question);

        String answerJSON = item.getString("Answer");

        // Not a multiple choice item
        if(!answerJSON.startsWith("[")) {
            // An "Answer" value that starts with '[' is a JSON array of options. Anything else is
            // treated as an answer given by voice, so the option frame is hidden.
            FrameLayout multichoiceFrame = view.findViewById(R.id.multichoiceFrame);
            multichoiceFrame.setVisibility(View.GONE);

            ImageButton speakButton = view.findViewById(R.id.btnSpeak);

            String trainPhrase = item.getString("Train phrase");

            // The listen button appears only when the phrase is non-empty and
            // `StackString.charsOnly` returns an empty string for it. Its tag keeps the phrase for
            // whatever click handler the layout wires to it.
            if(trainPhrase.length() > 0 && StackString.charsOnly(trainPhrase).length() == 0) {
                ImageButton listenBtn = view.findViewById(R.id.listen);
                listenBtn.setVisibility(View.VISIBLE);
                listenBtn.setTag(trainPhrase);
            } else {
                view.findViewById(R.id.listen).setVisibility(View.GONE);
            }

            // Shows the answer saved earlier for this same question text, so returning to the page
            // keeps the prior result.
            if(TheoryView.answers.has(question))
                ((TextView) view.findViewById(R.id.answer)).setText("Your Answer:\n"+ TheoryView.answers.getJSONObject(question).getString("answer"));

            // Configure the record button
            speakButton.setTag(item.toString());

            // The item travels in the button's tag, so the handler rebuilds it from the tag rather
            // than from this method's locals. The answer view is found through the button's
            // grandparent, so the layout nesting must stay the same.
            speakButton.setOnTouchListener(new View.OnTouchListener() {
                long lastActive = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View parentView = (View) v.getParent();
                    String tag = ""+v.getTag();

                    TheoryView.answerItem = new JSONObject(tag);
                    TheoryView.answer = ((View)parentView.getParent()).findViewById(R.id.answer);

                    // The cast needs the hosting activity to be a `TheoryView`. Any other host
                    // throws `ClassCastException` on the first touch.
                    TheoryView theoryView = (TheoryView) getActivity();

                    theoryView.btnSpeak = parentView.findViewById(R.id.btnSpeak);
                    theoryView.barRMS = parentView.findViewById(R.id.barRMS);

                    // `deBouncer` is true while the finger is down and false on release or cancel.
                    // Every touch event also re-points the activity's shared fields at this page's
                    // views before the flag changes.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            theoryView.deBouncer.set(true);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            theoryView.deBouncer.set(false);
                            lastActive = 0;
                            break;
                    }

                    // Consume this call
                    return true;
                }
            });

        }

        // Multiple choice question: the answers are shown as radio buttons
        else {
            final RadioGroup multichoice = view.findViewById(R.id.multichoice);
            // The template button is looked up before `removeAllViews`, so its padding and layout
            // params can still be copied onto the generated buttons after it leaves the group.
            RadioButton exampleButton = view.findViewById(R.id.answer1);

            multichoice.removeAllViews();

            view.findViewById(R.id.listen).setVisibility(View.GONE);
            view.findViewById(R.id.btnSpeak).setVisibility(View.GONE);
            view.findViewById(R.id.barRMS).setVisibility(View.GONE);

            // Records the clicked option's text under "answer" in this page's item, then stores
            // the whole item in `TheoryView.answers` under the question text. A later choice
            // replaces the earlier one.
            View.OnClickListener onRB_Click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton rb = (RadioButton) v;
                    if(rb.isChecked()) {
                        item.put("answer", rb.getText());
                        TheoryView.answers.put(question, item);
                    }
                }
            };

            // The array needs at least four entries, because the shuffled indices 0 to 3 are all
            // read. Extra entries are never shown.
            JSONArray answ = new JSONArray(answerJSON);

            // Shuffle the answer order
            ArrayList<Integer> order = new ArrayList<>(Arrays.asList(0, 1, 2, 3));
            // For example, a shuffle to [2, 0, 3, 1] puts `answ[2]` in the first button and
            // `answ[1]` in the last.
            Collections.shuffle(order);

            {
                // Each of the four blocks builds one option the same way. A null button drawable
                // hides the radio circle, so only the background resource shows the state.
                RadioButton rButton = new RadioButton(view.getContext());
                rButton.setPadding(exampleButton.getPaddingLeft(), exampleButton.getPaddingTop(), exampleButton.getPaddingRight(), exampleButton.getPaddingBottom());
                rButton.setButtonDrawable(null);
                rButton.setTextColor(getResources().getColor(R.color.backedText));
                rButton.setLayoutParams(exampleButton.getLayoutParams());
                rButton.setText(answ.getString(order.get(0)));
                rButton.setOnClickListener(onRB_Click);

                // See if we need to select ourselves!
                if(TheoryView.answers.has(question) && TheoryView.answers.getJSONObject(question).getString("answer").equals(answ.getString(order.get(0)))) {
                    // When this option matches the saved answer, it is checked and `callOnClick`
                    // runs `onRB_Click`, which writes the same answer back into
                    // `TheoryView.answers`.
                    rButton.setChecked(true);
                    rButton.setSelected(true);
                    rButton.callOnClick();
                } else {
                    // Unmatched options are toggled through selected to unselected and left
                    // unchecked.
                    rButton.setSelected(true);
                    rButton.setSelected(false);
                    rButton.setChecked(false);
                }

                rButton.setBackgroundResource(R.drawable.button_background);

                rButton.invalidate();
                multichoice.addView(rButton);
            }

            {
                RadioButton rButton = new RadioButton(view.getContext());
                rButton.setButtonDrawable(null);
                rButton.setPadding(exampleButton.getPaddingLeft(), exampleButton.getPaddingTop(), exampleButton.getPaddingRight(), exampleButton.getPaddingBottom());
                rButton.setTextColor(getResources().getColor(R.color.backedText));
                rButton.setLayoutParams(exampleButton.getLayoutParams());
                rButton.setText(answ.getString(order.get(1)));
                rButton.setOnClickListener(onRB_Click);

                // See if we need to select ourselves!
                if(TheoryView.answers.has(question) && TheoryView.answers.getJSONObject(question).getString("answer").equals(answ.getString(order.get(1)))) {
                    rButton.setChecked(true);
                    rButton.setSelected(true);
                    rButton.callOnClick();
                } else {
                    rButton.setSelected(true);
                    rButton.setSelected(false);
                    rButton.setChecked(false);
                }

                rButton.setBackgroundResource(R.drawable.button_background);
                rButton.invalidate();
                multichoice.addView(rButton);
            }

            {
                RadioButton rButton = new RadioButton(view.getContext());
                rButton.setTextColor(getResources().getColor(R.color.backedText));
                rButton.setButtonDrawable(null);
                rButton.setPadding(exampleButton.getPaddingLeft(), exampleButton.getPaddingTop(), exampleButton.getPaddingRight(), exampleButton.getPaddingBottom());
                rButton.setLayoutParams(exampleButton.getLayoutParams());
                rButton.setText(answ.getString(order.get(2)));
                rButton.setOnClickListener(onRB_Click);

                // See if we need to select ourselves!
                if(TheoryView.answers.has(question) && TheoryView.answers.getJSONObject(question).getString("answer").equals(answ.getString(order.get(2)))) {
                    rButton.setChecked(true);
                    rButton.setSelected(true);
                    rButton.callOnClick();
                } else {
                    rButton.setSelected(true);
                    rButton.setSelected(false);
                    rButton.setChecked(false);
                }

                rButton.setBackgroundResource(R.drawable.button_background);
                rButton.invalidate();
                multichoice.addView(rButton);
            }

            {
                RadioButton rButton = new RadioButton(view.getContext());
                rButton.setButtonDrawable(null);
                rButton.setPadding(exampleButton.getPaddingLeft(), exampleButton.getPaddingTop(), exampleButton.getPaddingRight(), exampleButton.getPaddingBottom());
                rButton.setTextColor(getResources().getColor(R.color.backedText));
                rButton.setLayoutParams(exampleButton.getLayoutParams());
                rButton.setText(answ.getString(order.get(3)));
                rButton.setOnClickListener(onRB_Click);

                // See if we need to select ourselves!
                if(TheoryView.answers.has(question) && TheoryView.answers.getJSONObject(question).getString("answer").equals(answ.getString(order.get(3)))) {
                    rButton.setChecked(true);
                    rButton.setSelected(true);
                    rButton.callOnClick();
                } else {
                    rButton.setSelected(true);
                    rButton.setSelected(false);
                    rButton.setChecked(false);
                    rButton.invalidate();
                }

                rButton.setBackgroundResource(R.drawable.button_background);
                rButton.invalidate();
                multichoice.addView(rButton);
            }

            multichoice.invalidate();

            // Triggers any click listener set on the group elsewhere. None is attached in this
            // method.
            multichoice.callOnClick();
        }


        return view;
    }

    /**
     * The item is kept as a string in the arguments bundle, which the fragment framework restores
     * when it recreates the fragment, so `onCreateView` can always re-read it.
     */
    public static TitleFragmentStyle newInstance(JSONObject item)
    {
        TitleFragmentStyle pageFragment = new TitleFragmentStyle();
        Bundle arguments = new Bundle();
        arguments.putString("item", item.toString());
        pageFragment.setArguments(arguments);

        return pageFragment;
    }
}
