/*
 * Drives a transponder panel with a four-digit squawk display, page arrows, eleven digit keys and
 * an analog UTC clock whose hands are rotated image views. `newInstance` hands out one shared
 * fragment, and `onCreateView` reuses its cached root view, so later callers share the same views
 * and state. A key press either edits the next digit locally or, once a simulator has been seen
 * and the radio has power, sends up/down transponder commands to the simulator. `setSquawk` shows
 * codes pushed in from outside, padded to four digits. The fragment is also a Runnable that keeps
 * re-posting itself on the main looper to move the clock hands, idling at one-second steps while
 * paused.
 */
package activities.fragments.styles;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.PlaneData;
import util.json.JSONObject;

public class TransponderFragment extends Fragment implements Runnable {
    /**
     * Root view, built once and returned again on later `onCreateView` calls.
     */
    View rootView;
    /**
     * Locally edited code, starting as four spaces so the length-4 check in the key handler
     * passes.
     */
    String squawkS = "    ";
    /**
     * Last code given to `setSquawk`, used to skip repeated identical updates.
     */
    String setSquawk;
    /**
     * Global pause flag that other code can set. The clock honours it alongside the fragment's own
     * `paused`.
     */
    public static boolean isPaused;
    /**
     * Digit position, from 0 to 3, that the next key press edits. It wraps after the fourth digit.
     */
    int squawkIndex;
    private TextView txtSquawk;
    /**
     * Shared instance returned by `newInstance` and refreshed on every resume.
     */
    public static TransponderFragment f;
    boolean paused;

    /**
     * Drops view references when the object is collected.
     */
    @Override
    public void finalize()
    {
        hour = null;
        minute = null;
        second = null;
        rootView = null;
        txtSquawk = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    /**
     * Re-reads the root from `getView` and looks the views up again, so the clock and display
     * point at the views currently attached.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        f = this;
        rootView = getView();
        paused = false;

        if(rootView == null) {
            return;
        }

        txtSquawk = rootView.findViewById(R.id.squawk);

        hour = rootView.findViewById(R.id.watchHour);
        minute = rootView.findViewById(R.id.watchMinute);
        second = rootView.findViewById(R.id.watchSecond);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The cached root is returned as-is, so listeners and the clock loop are set up only on
        // the first creation.
        if(rootView != null)
            return rootView;

        setSquawk = null;

        rootView = inflater.inflate(R.layout.transponder_fragement, container, false);

        txtSquawk = rootView.findViewById(R.id.squawk);
        txtSquawk.setText(squawkS);

        // Each page arrow's tag must be an integer page number, passed to the activity's
        // `setPage`. Untagged views are ignored.
        View.OnClickListener pageButtons = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(v.getTag() == null)
                    return;

                String setting = v.getTag().toString();
                NetworkAPI.api.activity.setPage(Integer.parseInt(setting));
            }
        };

        rootView.findViewById(R.id.leftPage).setOnClickListener(pageButtons);
        rootView.findViewById(R.id.rightPage).setOnClickListener(pageButtons);

        // Each digit key's tag must begin with a digit character, which is the value entered at
        // `squawkIndex`.
        View.OnClickListener rangeButton = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.getTag() == null)
                    return;

                String command = "";
                String key = v.getTag().toString();

                String current = txtSquawk.getText().toString();
                // A display that is not four characters falls back to key "1200", whose first
                // character '1' becomes the entered digit.
                if (current == null || current.length() != 4)
                    key = "1200";

                char []squawkL = current.toCharArray();

                // Before any simulator has been seen, the digit is written straight into the
                // display.
                if (!PlaneData.seenSimulator) {
                    squawkL[squawkIndex] = key.charAt(0);
                    squawkS = new String(squawkL);
                    txtSquawk.setText(squawkS);

                } else if (NetworkAPI.api.radioHasPower) {
                    int currentNum = 0;

                    try {
                        // A blank position, such as the initial spaces, fails to parse and counts
                        // as 0.
                        currentNum = Integer.parseInt("" + squawkL[squawkIndex]);
                    } catch (NumberFormatException nex) {
                    }

                    int destNum = Integer.parseInt("" + key.charAt(0));

                    // The digit position picks the thousands, hundreds, tens or ones command.
                    // Comparing current and target picks up or down, and equal digits pick no
                    // command.
                    if (squawkIndex == 0) {
                        if (currentNum > destNum)
                            command = "sim/transponder/transponder_thousands_down";
                        else if (currentNum < destNum)
                            command = "sim/transponder/transponder_thousands_up";
                    } else if (squawkIndex == 1) {
                        if (currentNum > destNum)
                            command = "sim/transponder/transponder_hundreds_down";
                        else if (currentNum < destNum)
                            command = "sim/transponder/transponder_hundreds_up";
                    } else if (squawkIndex == 2) {
                        if (currentNum > destNum)
                            command = "sim/transponder/transponder_tens_down";
                        else if (currentNum < destNum)
                            command = "sim/transponder/transponder_tens_up";
                    } else if (squawkIndex == 3) {
                        if (currentNum > destNum)
                            command = "sim/transponder/transponder_ones_down";
                        else if (currentNum < destNum)
                            command = "sim/transponder/transponder_ones_up";
                    }

                    // The bounds are swapped so the loop always counts upward. For example,
                    // current 7 and key 2 at index 1 picks hundreds_down and sends it 5 times. The
                    // display is not changed here.
                    if (command.length() > 0) {
                        if (currentNum > destNum) {
                            int temp = currentNum;
                            currentNum = destNum;
                            destNum = temp;
                        }

                        // Step the simulator's digit once per unit of difference
                        while (currentNum < destNum) {
                            try {
                                // A failed send is printed and the loop goes on, so the remaining
                                // steps are still attempted.
                                NetworkAPI.api.receiver.sendToSim("cmd:" + command);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            currentNum++;
                        }
                    }
                }

                // The position advances after every tagged key press, even when neither branch
                // changed anything.
                squawkIndex++;
                if(squawkIndex > 3)
                    squawkIndex = 0;
            }
        };

        // Eleven views share the one digit handler and tell themselves apart only by their tags.
        rootView.findViewById(R.id.transInput0).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput1).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput2).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput3).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput4).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput5).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput6).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput7).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput8).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput9).setOnClickListener(rangeButton);
        rootView.findViewById(R.id.transInput10).setOnClickListener(rangeButton);

        hour = rootView.findViewById(R.id.watchHour);
        minute = rootView.findViewById(R.id.watchMinute);
        second = rootView.findViewById(R.id.watchSecond);

        // Starts the clock loop on the main thread with a UTC calendar.
        handler = new Handler(Looper.getMainLooper());
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        handler.post(this);

        return rootView;
    }

    /**
     * The code must be at most four characters, since each one is copied into a four-slot buffer
     * from the right.
     */
    public void setSquawk(String squawk)
    {
        if(rootView == null)
            return;

        if(setSquawk != null && setSquawk.equals(squawk))
            return;

        setSquawk = squawk;

        txtSquawk = rootView.findViewById(R.id.squawk);

        if (!squawk.equals("    ")) {
            // Right-align the code and pad it with leading zeros
            char []squawkL = "0000".toCharArray();

            // Copies right to left, so "17" becomes "0017". Four spaces are shown unchanged.
            int destL = 3;
            for(int i=squawk.length()-1; i >= 0; i--) {
                squawkL[destL] = squawk.charAt(i);
                destL--;
            }

            txtSquawk.setText(new String(squawkL));

        } else {
            txtSquawk.setText(squawk);
        }
    }

    ImageView hour;
    ImageView minute;
    ImageView second;

    Handler handler;
    Calendar calendar;

    /**
     * `HOUR` is 0 to 11, and the API offsets are added before conversion. At 3:30:15 with zero
     * offsets, the hour hand turns 90 + 15 = 105°, the minute hand 180 + 1.5 = 181.5° and the
     * second hand 90°.
     */
    public void updateClock()
    {
        calendar.setTime(new Date());
        int currentHour = calendar.get(Calendar.HOUR);
        currentHour+=NetworkAPI.api.hourOffset;
        int currentMinute = calendar.get(Calendar.MINUTE);
        currentMinute += NetworkAPI.api.minOffset;
        long time = System.currentTimeMillis() % 60000;

        hour.setRotation((360 * currentHour) / 12.0f + (360 * currentMinute) / (60.0f * 12));
        minute.setRotation((360 * currentMinute) / 60.0f + (360*time) / (60.0f * 60000));
        second.setRotation((360*time)/(60000.0f));
    }

    @Override
    public void run() {
        try {
            // While paused, the check is retried one second later instead of spinning.
            if(isPaused || paused) {
                handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
                return;
            }

            calendar.setTime(new Date());
            int currentHour = calendar.get(Calendar.HOUR);
            currentHour+=NetworkAPI.api.hourOffset;
            int currentMinute = calendar.get(Calendar.MINUTE);
            currentMinute += NetworkAPI.api.minOffset;
            long time = System.currentTimeMillis() % 60000;

            hour.setRotation((360 * currentHour) / 12.0f + (360 * currentMinute) / (60.0f * 12));
            minute.setRotation((360 * currentMinute) / 60.0f + (360 * time) / (60.0f * 60000));
            second.setRotation((360 * time) / (60000.0f));
            // Re-posts with no delay, so the hands refresh whenever the main looper is free.
            handler.post(this);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The item is ignored, and every call returns the same shared instance.
     */
    public static TransponderFragment newInstance(JSONObject item) {
        if(f == null)
            f = new TransponderFragment();

        return f;
    }
}
