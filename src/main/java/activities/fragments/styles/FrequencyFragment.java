/*
 * Drives the radio panel: the live and standby COM frequencies, a touch dial that picks the
 * standby value, MP3 player buttons and page arrows. Power and remote-value updates arrive through
 * setRadioOn, setRemoteFreq and setRemoteStnbyFreq, while user input comes from the swap listener
 * on either frequency text and the dial's touch listener. Each path keeps the displayed text, the
 * saved preferences and plane data slot 4 in step. When PlaneData.seenSimulator is set, swaps and
 * dial turns are sent to the simulator as commands instead of being applied locally. One shared
 * instance lives in the static f, and its view is cached in v until onDestroy clears it.
 */
package activities.fragments.styles;

import android.content.SharedPreferences;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.PlaneData;
import util.json.JSONObject;

/* 
 FrequencyFragment shows the live and standby radio frequencies and the frequency dial,
        and is notified of frequency changes and power changes
 
 Also controls playing/pausing of mp3 files

 Freq format is nnn.nn
  frequencies are kept in sharedprefs at keys liveFreq and stndbyFreq
*/
public class FrequencyFragment extends Fragment {
    /**
     * Raw value last passed to setRemoteFreq, in hundredths, e.g. "12150".
     */
    public  String lFreq;
    View v;
    /**
     * rFreq is the formatted live value and sFreq the standby value last applied from remote
     * updates; a repeat of either returns early.
     */
    String rFreq, sFreq;
    private ImageView frequencyDial;
    private ImageView dial_back;
    private TextView freqStandby;
    private TextView freqLive;
    /**
     * True while the texts show real frequencies rather than the "...,.." placeholder; setRadioOn
     * compares it with radioHasPower to detect a power change, and the dial only saves the standby
     * value while it is true.
     */
    boolean shownOn;



    //***********************************************************************************
    //             setRadioOn
    //               this is called when we get notification of changes
    //                    power is either turned off or we learn the proper freq
    //***********************************************************************************
    public void setRadioOn() {
        String freq, freqS;

        // nothing changed
        if (NetworkAPI.api.radioHasPower == shownOn)
            return;

        shownOn = NetworkAPI.api.radioHasPower;

        // The player is told on every power transition, whether on or off.
        NetworkAPI.api.player.newFrequency();

        if (NetworkAPI.api.activity!=null)
            NetworkAPI.api.activity.setPower();

        if (!NetworkAPI.api.radioHasPower) {
            shownOn = false;
            // frequency GUI
            freqLive.setText("...,..");
            freqStandby.setText("...,..");
        } else {
            shownOn = true;
            freqLive.setVisibility(View.VISIBLE);
            freqStandby.setVisibility(View.VISIBLE);
            // get our freqs from persistent storage
            freq = NetworkAPI.api.sharedPref.getString("liveFreq", "121.50");
            freqS = NetworkAPI.api.sharedPref.getString("stndbyFreq", "121.50");
            freqLive.setText(freq);
            freqStandby.setText(freqS);
            try {
                // Slot 4 of plane data holds the live frequency as a float, e.g. "121.50" stores
                // 121.5.
                NetworkAPI.api.planeData.setPlaneData(4, Float.parseFloat(freq));
            }
            // populate with defaults
            catch (NumberFormatException e) {
                // An unreadable saved value falls back to 121.50 in both displays; the preferences
                // themselves keep the bad value.
                freq = "121.50";
                freqLive.setText(freq);
                freqStandby.setText(freq);
                NetworkAPI.api.planeData.setPlaneData(4, Float.parseFloat(freq));
            }
        }
    }



    //******************************************************************************
    // setRemoteFreq()
    //
    //          sets the live frequency from a remote value given in hundredths
    //**********************************************************************************
    public void setRemoteFreq(String freq) {

        if (!NetworkAPI.api.radioHasPower)
            return;
        // The remote value is in hundredths and is formatted to two decimals, e.g. "12150" gives
        // 121.5, then "121.5" has five characters and becomes "121.50"; "12125" gives "121.25" and
        // is left as is.
        float fract = Float.parseFloat(freq) / 100;
        String freqS = "" + fract;
        if (freqS.length() < 6)
            freqS += "0";

        // got it?
        if (rFreq != null && rFreq.equals(freqS))
            return;

        // Once a simulator has been seen, broadcastLit is cleared and the data collector is asked
        // to accept notification and fetch its log, the same steps the swap listener takes before
        // a change.
        if (PlaneData.seenSimulator) {
            // set up to listen
            if (NetworkAPI.api!=null && NetworkAPI.api.dataCollector!=null) {
                NetworkAPI.api.broadcastLit = false;
                NetworkAPI.api.dataCollector.acceptNotification();
                NetworkAPI.api.dataCollector.getLog();
            }
        }

        // persist the new live frequency
        if (!freqLive.getText().equals(freqS)) {
                SharedPreferences.Editor editP = NetworkAPI.api.sharedPref.edit();
                editP.putString("liveFreq", freqS);
                editP.commit();
        }
        // rFreq keeps the formatted value for the repeat check above, while lFreq keeps the raw
        // hundredths string.
        rFreq = freqS;
        lFreq = freq;
        freqLive.setText(freqS);
    }


    //******************
    // setRemoteStnbyFreq
    //********************
    public void setRemoteStnbyFreq(String freq) {
        if (!NetworkAPI.api.radioHasPower)
            return;
        // The standby value is stored and shown exactly as received, without the hundredths
        // scaling used for the live frequency.
        if (sFreq != null && sFreq.equals(freq))
            return;

        //*******************************
        // set this standby freq silently
        //********************************
        try {
            if (!freqStandby.getText().equals(freq)) {
                SharedPreferences.Editor editP = NetworkAPI.api.sharedPref.edit();
                editP.putString("stndbyFreq", freq);
                editP.commit();
            }
        }
        catch(Exception e) {}
        // Any exception from the preference write is ignored; the cached value and the display are
        // still updated.
        sFreq = freq;
        freqStandby.setText(freq);
    }


    //***************************************************************************************
    //          onCreateView returns View
    //**************************************************************************************
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SharedPreferences.Editor editP;
        String frequency, standbyFrequency;
        JSONObject planeData;

        // The view is built once per activity. Later calls return it with its listeners and
        // statics as they were; onDestroy drops it with its activity.
        if (v != null) {
            return v;
        }
        v = inflater.inflate(R.layout.frequency_fragment, container, false);
        frequencyDial = v.findViewById(R.id.r_newFreq);
        dial_back = v.findViewById(R.id.r_newFreq_back);
        // touchFreqSetup must run after frequencyDial and dial_back are found, since its listener
        // is attached to dial_back and rotates frequencyDial.
        touchFreqSetup();


        // pick up our settings from saved prefs
        frequency = NetworkAPI.api.sharedPref.getString("liveFreq", "121.50");
        standbyFrequency = NetworkAPI.api.sharedPref.getString("stndbyFreq", "121.50");

        // The font is loaded through the network API's activity, so that activity must already be
        // set when the view is built.
        Typeface font = Typeface.createFromAsset(NetworkAPI.api.activity.getAssets(), "font/texgyreheros-regular.otf");
        freqLive = v.findViewById(R.id.freqLive);
        freqLive.setText(frequency);
        freqLive.setTypeface(font);
        freqStandby = v.findViewById(R.id.freqStandby);
        freqStandby.setText(standbyFrequency);
        freqStandby.setTypeface(font);


        //***************************************************
        // are we running
        //*************************************************
        if (NetworkAPI.api.dataCollector !=null && NetworkAPI.api.radioHasPower) {
            shownOn = true;
            freqLive.setVisibility(View.VISIBLE);
            freqStandby.setVisibility(View.VISIBLE);
            // With power on, the saved live frequency goes into slot 4, the whole plane data is
            // saved as lastPlaneData, and both frequencies are written back unchanged.
            NetworkAPI.api.planeData.setPlaneData(4, Float.parseFloat(frequency));
            planeData = NetworkAPI.api.planeData.getPlaneData();
            editP = NetworkAPI.api.sharedPref.edit();
            editP.putString("lastPlaneData", planeData.toString());
            editP.putString("stndbyFreq", freqStandby.getText().toString());
            editP.putString("liveFreq", frequency);
            editP.commit();
        } else {
            // Without a data collector or power the texts show the placeholder, which the swap
            // listener will not act on since it returns early in that state.
            shownOn = false;
            // frequency GUI
            freqLive.setText("...,..");
            freqStandby.setText("...,..");
        }

        //******************************
        //    freqSwap
        //         swaps the live and standby frequencies
        //*******************************************
        View.OnClickListener freqSwap = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editP;
                // set up to listen
                if (NetworkAPI.api.dataCollector ==null)
                    return;
                if (!NetworkAPI.api.radioHasPower)
                    return;
                // These are the same steps setRemoteFreq takes when a simulator has been seen.
                NetworkAPI.api.broadcastLit = false;
                NetworkAPI.api.dataCollector.acceptNotification();
                NetworkAPI.api.dataCollector.getLog();

                String liveF, stndF;
                // new standby value; stays at the default if the old standby can't be parsed
                String newStandby = "121.50";
                //          switch freqs and persist
                stndF = freqStandby.getText().toString();
                liveF = freqLive.getText().toString();
                // Without a simulator the old live value appears as standby at once; with a
                // simulator the display waits for the remote updates.
                if (!PlaneData.seenSimulator && NetworkAPI.api.radioHasPower)
                    freqStandby.setText(liveF);

                // stop play
                NetworkAPI.api.player.interrupt();
                // swap freq
                if (stndF.length() > 0) {
                    // and persist (after click)
                    editP = NetworkAPI.api.sharedPref.edit();
                    try {
                        // Example: standby "118.00" and live "121.50" put 118.0 in slot 4 and save
                        // liveFreq "118.00" and stndbyFreq "121.50". If standby cannot be parsed,
                        // live becomes "121.50" and newStandby keeps its default "121.50".
                        NetworkAPI.api.planeData.setPlaneData(4, Float.parseFloat(stndF));
                        newStandby = liveF;
                    } catch (NumberFormatException e) {
                        stndF = "121.50";
                        NetworkAPI.api.planeData.setPlaneData(4, Float.parseFloat(stndF));
                        if (!PlaneData.seenSimulator && NetworkAPI.api.radioHasPower)
                            freqStandby.setText(stndF);
                    }
                    // setting the stndByFreq and UI
                    editP.putString("lastPlaneData", NetworkAPI.api.planeData.getPlaneData().toString());
                    editP.putString("stndbyFreq", newStandby);
                    editP.putString("liveFreq", stndF);
                    editP.commit();


                    if (!PlaneData.seenSimulator) {
                        // no simulator: update the display and dial locally
                        if (NetworkAPI.api.radioHasPower) {
                            // Here slot 4 is set to the frequency in hundredths, e.g. "118.00"
                            // stores 11800, replacing the float stored just above.
                            NetworkAPI.api.planeData.setPlaneData(4, Math.round(Float.parseFloat(stndF) * 100));
                            freqLive.setText(stndF);

                            // getFrequency maps the new standby value to a dial sector, and each
                            // sector is 90 degrees, so sector 2 turns the dial to 180 degrees.
                            int sector = NetworkAPI.api.dataCollector.getFrequency(newStandby);
                            frequencyDial.setRotation((float) sector * 90);

                        }
                    }
                    // let the simulator flip its com1 frequencies
                    else {
                        try {
                            NetworkAPI.api.receiver.sendToSim("cmd:sim/radios/com1_standy_flip");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // click on either place to change freq
        freqLive.setOnClickListener(freqSwap);
        freqStandby.setOnClickListener(freqSwap);


        //add in gradients to the vertical gradient text freqs
        Shader freqTextShader= new LinearGradient(0,60,0,160,
                new int[]{ getResources().getColor(R.color.darkerGreen),getResources().getColor(R.color.lightGreen)},
                new float[]{0,1}, Shader.TileMode.MIRROR);
        freqLive.getPaint().setShader(freqTextShader);
        Shader freqTextShaderStandby = new LinearGradient(0, 120, 0, 320,
                new int[]{getResources().getColor(R.color.darkerGreen),getResources().getColor(R.color.lightGreen)},
                new float[]{0,1}, Shader.TileMode.MIRROR);
        freqStandby.getPaint().setShader(freqTextShaderStandby);


        //****************************************************
        // set up the mp3 buttons
        //***************************************************
        ImageButton forward, backward;
        ImageButton pause, play;
        play=v.findViewById(R.id.play);
        pause=v.findViewById(R.id.pause);
        //set up statics so anyone can find these
        playButton=play;        pauseButton=pause;
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When playTrack returns false the buttons are left unchanged and a toast is shown
                // instead.
                if (NetworkAPI.api.player.playTrack()) {
                    play.setVisibility(View.GONE);
                    pause.setVisibility(View.VISIBLE);
                } else
                    Toast.makeText(NetworkAPI.api.activity, "No MP3s found on device", Toast.LENGTH_LONG).show();
            }
        });
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                NetworkAPI.api.player.userpauseTrack();
            }
        });
        forward=v.findViewById(R.id.forward);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkAPI.api.player.nextTrack();
            }
        });
        backward=v.findViewById(R.id.backward);
        backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkAPI.api.player.backTrack();
            }
        });
        // A player that is already playing when the view is built shows the pause button from the
        // start.
        if (NetworkAPI.api.player.playing) {
            play.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
        }



        //**********************************************************************
        // set up page controls
        //*************************************************************************
        View.OnClickListener pageClick= new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag()==null)
                    return;
                String targetPage=view.getTag().toString();
                int numPages;
                numPages=NetworkAPI.api.activity.getNumPages();
                // A tag of "last" means the final page, and any number above the page count wraps
                // to page 0, e.g. with 5 pages a tag of "6" opens page 0; other non-numeric tags
                // make parseInt throw.
                int target=Integer.parseInt(targetPage.equals("last")?""+numPages:targetPage);
                if (target>numPages)
                    target=0;
                NetworkAPI.api.activity.setPage(target);
            }
        };
        ImageButton b=v.findViewById(R.id.leftPage);
        b.setOnClickListener(pageClick);
        b=v.findViewById(R.id.rightPage);
        b.setOnClickListener(pageClick);
        return v;
    }


    /**
     * Set by onPause and cleared by onResume.
     */
    boolean paused;
    public static FrequencyFragment f;
    public static boolean isPaused;
    public static ImageButton playButton,pauseButton;


    //**
    // shows the play button and hides the pause one
    //**
    public void pausefromDisconnect()
    {
        // Posted to the main thread so it can be called from any thread; it does nothing if the
        // view is gone by the time it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getView()==null)
                    return;
                ImageButton play=getView().findViewById(R.id.play), pause;
                pause=getView().findViewById(R.id.pause);
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        ImageButton pause, play;
        super.onResume();
        // The resumed instance becomes the shared one.
        f=this;
        View mine=getView();
        //make sure that play/pause is showing correctly
        if (NetworkAPI.api.player.playing && mine!=null ) {
            play=getView().findViewById(R.id.play);
            pause=getView().findViewById(R.id.pause);
            play.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
            //set up statics so anyone can find these
            playButton=play;    pauseButton=pause;
        } else
            if (mine!=null) {
                play = getView().findViewById(R.id.play);
                pause = getView().findViewById(R.id.pause);
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
                //set up statics so anyone can find these
                playButton = play;
                pauseButton = pause;
            }

        paused = false;
        if (mine==null)
            return;
        // Widget fields are refreshed from the current view so later updates reach the widgets on
        // screen.
        frequencyDial = getView().findViewById(R.id.r_newFreq);
        freqLive = getView().findViewById(R.id.freqLive);
        freqStandby = getView().findViewById(R.id.freqStandby);
        dial_back = getView().findViewById(R.id.r_newFreq_back);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared fragment outlives its activity; a new activity builds a new view.
        v = null;
    }

    @Override
    public void finalize() {
        frequencyDial=null;
        dial_back=null;
        freqStandby=null;
        freqLive=null;
    }

    //***************************************************************************************
    //        newInstance returns the shared FrequencyFragment, creating it on first use
    //****************************************************************************************
    public static @NonNull
    FrequencyFragment newInstance(JSONObject choice) {
        if (f == null) {
            f = new FrequencyFragment();
        }
        return f;
    }

    //******************************************************************************************
    //            touchFreqSetup()
    //*********************************************************************************************
    private void touchFreqSetup()
    {
        // rotation, startx and starty live in this one listener and carry state from one touch
        // event to the next.
        dial_back.setOnTouchListener(new View.OnTouchListener() {
            float rotation=0;
            int    startx, starty;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Asks the parents not to intercept, so a drag on the dial keeps going to this
                // listener.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Events that batch more than one historical sample are consumed without moving
                // the dial.
                if (motionEvent.getHistorySize()>1)
                    return true;

                int x=(int) motionEvent.getX(),   y=(int)motionEvent.getY();
                switch (motionEvent.getAction()) {
                    // A new touch takes its reference point and starting angle from the dial as it
                    // is now.
                    case MotionEvent.ACTION_DOWN: {
                        startx = x;
                        starty = y;
                        rotation = frequencyDial.getRotation();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // snap the dial to the nearest 90 degree sector
                        rotation=(int) Math.floor((rotation+45)/90.0)*90;
                        frequencyDial.setRotation(rotation);

                        // persist the standby frequency, unless the display shows the placeholder
                        if (shownOn) {
                            SharedPreferences.Editor editP= NetworkAPI.api.sharedPref.edit();
                            editP.putString("stndbyFreq",freqStandby.getText().toString());
                            editP.commit();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:

                        // Signs are flipped in the lower half for x and the left half for y, so
                        // that dragging clockwise around the centre always raises the rotation and
                        // dragging counter-clockwise lowers it.
                        float dX=x-startx;
                        float dY=y - starty;
                        if (y>frequencyDial.getHeight()/2)
                            dX=-1*dX;
                        if (x<frequencyDial.getWidth()/2)
                            dY=-1*dY;

                        // 0.5625 degrees per pixel of motion, so an 80 pixel drag turns the dial
                        // 45 degrees.
                        float scale=0.03125f*18;  // 0.5625
                        float sectorsMoved,  sectorsTarget;
                        // Sector index before and after this move, e.g. 40 degrees is sector 0
                        // and, after adding 10, 50 degrees is sector 1; -50 degrees is sector -1.
                        sectorsMoved=(int) (((int)Math.floor((rotation+45)/90.0)*90)/90);
                        rotation+= dX*scale+dY*scale;
                        sectorsTarget=(int) (((int)Math.floor((rotation+45)/90.0)*90)/90);
                        //stops the ticks/rotations when power switched off

                        if (NetworkAPI.api.radioHasPower) {
                            // no simulator: pick the standby frequency locally
                            if (!PlaneData.seenSimulator) {
                                // Locally only the sector reached matters; newFrequency shows its
                                // frequency as standby, however many sectors were crossed.
                                if (sectorsTarget != sectorsMoved) {
                                    newFrequency((int) sectorsTarget);
                                }
                            }
                            // step the simulator's com radio once per sector moved
                            else
                                if (sectorsTarget != sectorsMoved) {
                                    try {
                                        if (sectorsTarget > sectorsMoved) {
                                            // One command per sector crossed, e.g. moving from
                                            // sector 1 to sector 3 sends NextCom twice.
                                            while (sectorsMoved < sectorsTarget) {
                                                NetworkAPI.api.receiver.sendToSim("cmd:AutoATC/NextCom");
                                                sectorsMoved++;
                                            }
                                        } else
                                            while (sectorsTarget < sectorsMoved) {
                                                NetworkAPI.api.receiver.sendToSim("cmd:AutoATC/PrevCom");
                                                sectorsTarget++;
                                            }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                        }


                        // During a drag the dial follows the exact angle; snapping happens only on
                        // release, and the reference point moves so the next delta is measured
                        // from here.
                        frequencyDial.setRotation(rotation);
                        startx=x;
                        starty=y;
                        break;
                    default:
                        // Other actions only move the reference point.
                        startx=x;
                        starty=y;
                        break;
                }
                return true;
            }
        });
    }


    //************************************
    //  newFrequency
    //        shows the standby frequency for the given dial sector
    //************************************************
    public void newFrequency(int sector) {
    if (NetworkAPI.api.dataCollector !=null && NetworkAPI.api.radioHasPower) {
        // This getFrequency overload returns the sector's frequency in hundredths, which is
        // formatted the same way as in setRemoteFreq, e.g. "12345" shows "123.45".
        String freqS = NetworkAPI.api.dataCollector.getFrequency(sector);
        float fract = Float.parseFloat(freqS) / 100;
        freqS = "" + fract;
        if (freqS.length() < 6)
            freqS += "0";

        freqStandby.setText(freqS);
    }
    }

};
