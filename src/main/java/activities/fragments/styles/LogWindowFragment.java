/*
 * Shows the network API's window text in a TextView, kept current by a loop that reposts itself on
 * the main thread. run reads getWindowtext, sets the text and posts itself again at once, or
 * checks again after a second while the fragment or the static isPaused flag says it is paused.
 * onResume starts the loop on a fresh handler after clearing any old one, and onDestroy stops it.
 * Unlike the other fragments here, newInstance builds a new fragment each time and stops the
 * previous one's loop first.
 */
package activities.fragments.styles;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONObject;

// *************************************
// LogWindowFragment  -- shows the message window text from the network API
// *************************************
public class LogWindowFragment extends Fragment implements Runnable {
    /**
     * The most recently created fragment, so newInstance can stop its loop.
     */
    public static LogWindowFragment f;

    TextView txtSpeechInput;
    /**
     * Set by onPause and cleared by onResume; run checks it together with the static isPaused.
     */
    boolean paused;
    Handler handler;
    public static boolean isPaused;

    public void finalize() {
        if (handler!=null)
            handler.removeCallbacksAndMessages(null);
        txtSpeechInput=null;
    }

    //***********************************************************************
    //                onPause and onResume
    //*************************************************************************
    @Override
    public void onPause() {
        super.onPause();
        paused=true;
    }
    //*****************************************************************************
    //           onResume
    //*******************************************************************************
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        View mine=getView();
        // With no view yet the loop is not started; a later onResume starts it.
        if (mine==null)
            return;

        // restart the update loop
        if (handler!=null)
            handler.removeCallbacksAndMessages(null);
        txtSpeechInput = mine.findViewById(R.id.txtSpeechInput);
        // run posts through this handler, so the loop cannot start before onResume has created it.
        handler=new Handler(Looper.getMainLooper());
        handler.post(this);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // the loop keeps polling while paused, so it is stopped with the fragment
        if (handler!=null)
            handler.removeCallbacksAndMessages(null);
    }

    //***********************************************************************************
    //             newInstance
    //*************************************************************************************
    //  stops the previous instance's updates and returns a new LogWindowFragment
    public static @NonNull LogWindowFragment newInstance(JSONObject choice) {
        if (f!=null &&  f.handler!=null)
            f.handler.removeCallbacksAndMessages(null);
        f = new LogWindowFragment();
        return f;
    }


    //***********************
    // onCreateView
    //  display the layout and get it attached to the app
    //************************************
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v;

        //*************************************
        v=inflater.inflate(R.layout.messages_fragement, container, false);
        //***********************************************************************
        // set up page controls
        //************************************************************************
        View.OnClickListener pageClick= new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag()==null)
                    return;
                String targetPage=view.getTag().toString();
                // The button's tag must be an integer page number; any other tag makes parseInt
                // throw.
                NetworkAPI.api.activity.setPage(Integer.parseInt(targetPage));
            }
        };


        ImageButton b=v.findViewById(R.id.leftPage);
        b.setOnClickListener(pageClick);
        b=v.findViewById(R.id.rightPage);
        b.setOnClickListener(pageClick);
        //set up text
        txtSpeechInput=v.findViewById(R.id.txtSpeechInput);
        return v;
    }


    //**************************************************************************************************
    //            run
    //          gets the window text from the network API and updates the view displayed
    //*************************************************************************************************
    public void run() {
        // While paused, the loop checks again once per second instead of stopping, until
        // onDestroy.
        if (isPaused || paused) {
            handler.postAtTime(this, SystemClock.uptimeMillis()+1000);
            return;
        }
        String windowtext=NetworkAPI.api.getWindowtext();
        if (txtSpeechInput!=null) {
            txtSpeechInput.setText(windowtext);
            // Posting with no delay runs the update again on the next turn of the main loop, so
            // the text is refreshed continuously.
            handler.post(this);
        }
        else {
            View mine=getView();
            // If the view is gone the loop ends here and stays stopped until the next onResume.
            if (mine==null)
                return;
            txtSpeechInput = mine.findViewById(R.id.txtSpeechInput);
            txtSpeechInput.setText(windowtext);
            handler.post(this);
        }
    }
}
