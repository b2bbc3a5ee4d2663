/*
 * Shows an analog clock driven by UTC plus the API's hour and minute offsets, picks the soonest
 * upcoming filed flight plan, and keeps a notification counting down to its departure. onCreate
 * loads the plans and posts this Runnable on a static main-looper handler. run then redraws the
 * hands and, at most once a minute, refreshes the notification progress and the time-to-start
 * text. updateActivePlan, called from onCreate and onResume, chooses activePlan and builds the
 * notification only while the static notificationManager is null. The button handlers launch
 * MainActivity as a sim or standalone flight, or open the flight plan list.
 */
package activities;

import activities.recyclers.views.FlightPlansView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.material.snackbar.Snackbar;

import info.androidhive.speechtotext.BuildConstants;
import info.androidhive.speechtotext.MainActivity;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.PlaneData;
import util.json.JSONArray;
import util.json.JSONException;
import util.json.JSONObject;

public class StartFlight_Activity extends Activity implements Runnable {
    ImageView hour;
    ImageView minute;
    ImageView second;
    TextView flightplanName;
    TextView timeToStart;

    /**
     * Plan with the smallest non-negative minutes to departure, or null. run clears it when the
     * plan expires or its JSON fails, and beginFlight passes it to MainActivity.
     */
    JSONObject activePlan;
    /**
     * Timestamp in ms of the last notification refresh; zero makes run refresh on its next pass.
     */
    long lastNotifcationUpdate = 0;
    Calendar calendar;
    /**
     * Minutes to departure at the first refresh, used as the full length of the notification
     * progress bar; null until run captures it.
     */
    Integer maxTime;


    boolean isPaused;

    /**
     * Static so a recreated activity can cancel the previous instance's callbacks before posting
     * its own.
     */
    static Handler handler;
    static int notificationId;
    static String NOTIFICATION_CHANNEL_NAME = "flight plans";
    /**
     * Static and non-null once a notification was built; updateActivePlan builds a new one only
     * while this is null.
     */
    static NotificationManager notificationManager;
    static NotificationCompat.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPaused = false;
        if (handler != null) // there should be only one handler at a time for this call; if we recreate it, we want to remove the beat
            handler.removeCallbacksAndMessages(null);

        if (NetworkAPI.api == null) { // something went wrong, and we are null. Let's restart everything
            Intent i = new Intent(this, Initial_Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(i);
            return;
        }


        if (!CheckForMediaPermission())
            Toast.makeText(this, "No permission to read music", Toast.LENGTH_SHORT).show();


        // When the shared list is not loaded yet, plans are read back from shared preferences,
        // defaulting to an empty array, so updateActivePlan has data.
        if (FlightPlansView.flightPlans == null) {
            String flightPlansS = NetworkAPI.api.sharedPref.getString("flightPlans", "[]");
            FlightPlansView.flightPlans = new JSONArray(flightPlansS);
        }
        setContentView(R.layout.begin_flight);

        hour = findViewById(R.id.watchHour);
        minute = findViewById(R.id.watchMinute);
        second = findViewById(R.id.watchSecond);
        flightplanName = findViewById(R.id.flightplanName);
        timeToStart = findViewById(R.id.timeToStart);

        handler = new Handler(getMainLooper());
        // Clock fields are read in UTC; the API offsets added later turn them into local time.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // The clock loop and plan selection start only once the API is active; otherwise the hands
        // are drawn only by onResume.
        if (NetworkAPI.api.active) {
            updateActivePlan();
            handler.post(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.startflight_menu, menu);
        return true;
    }

    public void showSettings(MenuItem item) {
        Intent myIntent = new Intent(this, Settings.class);
        this.startActivity(myIntent);
    }

    public void showAbout(MenuItem ignored) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertThemeNoTitle);
        builder.setTitle("About:");
        // The version string replaces the %%version%% placeholder in the about text before the API
        // version lines are appended.
        String msg = this.getString(R.string.about_message).replace("%%version%%", this.getString(R.string.version_string));
        msg += "\nAPI: " + NetworkAPI.api.getVersion();
        msg += "\nPlatform: " + NetworkAPI.api.getPlatformVersion();
        msg += "\nVFR Support: " + NetworkAPI.api.getVFRVersion();
        msg += "\nIFR Support: " + NetworkAPI.api.getIFRVersion();
        msg += "\n\n\n";
        builder.setMessage(msg);
        builder.setPositiveButton("Close", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this activity's loop, which would otherwise keep polling on the static handler.
        if (handler != null)
            handler.removeCallbacks(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        calendar.setTime(new Date());
        // Despite its name this holds the milliseconds within the current minute, 0 to 59999,
        // which the rotation formulas expect. Example at 12:34:15.5 UTC with zero offsets: seconds
        // is 15500, the second hand 93 degrees, the minute hand 204 plus 1.55 degrees, and the
        // hour hand 17 degrees, since Calendar.HOUR is 0 for twelve.
        int seconds = (int) ((System.currentTimeMillis()) % 60000);
        int hours = calendar.get(Calendar.HOUR);
        int minutes = calendar.get(Calendar.MINUTE);
        hours += NetworkAPI.api.hourOffset;
        minutes += NetworkAPI.api.minOffset;
        hour.setRotation(360 * minutes / 720f + 360.0f * hours / 12.0f);
        minute.setRotation(360.0f * seconds / 3600000 + 360.0f * minutes / 60.0f);
        second.setRotation(360.0f * seconds / 60000f);

        // Without an active API both flight buttons are hidden and no plan is chosen.
        if (!NetworkAPI.api.active) { // Not initialized
            findViewById(R.id.Fly).setVisibility(RelativeLayout.GONE);
            findViewById(R.id.standalone).setVisibility(RelativeLayout.GONE);
            return;
        }

        updateActivePlan();

        // A running data collector means a standalone flight exists, so the button resumes it; the
        // tag set here is what beginFlight reads.
        if (NetworkAPI.api.dataCollector != null) { // Standalone
            findViewById(R.id.Fly).setVisibility(RelativeLayout.GONE);
            TextView mess = findViewById(R.id.standaloneText);
            mess.setText("RESUME\nFLIGHT");
            mess.setTag("resume");
        } else {
            findViewById(R.id.Fly).setVisibility(RelativeLayout.VISIBLE);
            TextView mess = findViewById(R.id.standaloneText);
            mess.setText("BEGIN NEW\n  FLIGHT");
            mess.setTag("begin");
        }
    }

    /**
     * Returns the minutes from now to departure, or -6000 when anything fails to parse. filedAt is
     * split as year/month/day hour:minute and startTime as hour:minute. now is read from the
     * activity's calendar plus the offsets, so callers must set calendar to the current time
     * first.
     */
    private int timeToStart(String filedAt, String startTime) {
        try {
            // First trying to figure out how soon this flight is
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // creates a new calendar instance

            String[] Ldatetime = filedAt.split(" ");
            String[] Ldate = Ldatetime[0].split("/");
            String[] Ltime = Ldatetime[1].split(":");

            String[] starttime = startTime.split(":");
            int dhour = Integer.parseInt(starttime[0]);
            int dminute = Integer.parseInt(starttime[1]);
            int addDay = 0;
            // A departure clock earlier than the filing clock means the next day. Filed at 23:30
            // with departure 00:15 gives 15 < 1410, so one day is added.
            if (dhour * 60 + dminute < Integer.parseInt(Ltime[0]) * 60 + Integer.parseInt(Ltime[1])) {
                addDay = 1; // the flight plan was filed on the 30th, and declares that it wants to depart on the 1st.
            }

            // Calendar months are zero-based, hence the minus one; a day past month end rolls over
            // because the calendar is lenient by default.
            cal.set(Integer.parseInt(Ldate[0]),
                    Integer.parseInt(Ldate[1]) - 1,
                    addDay + Integer.parseInt(Ldate[2]),
                    dhour, dminute);
            long now = calendar.getTime().getTime() + (NetworkAPI.api.hourOffset * 60 * 60 * 1000) + (NetworkAPI.api.minOffset * 60 * 1000); // changes so that it is using local time
            long then = cal.getTime().getTime();
            long delta = then - now;
            // Integer division truncates toward zero, so a departure 30 seconds ago yields 0, not
            // -1.
            delta = delta / 60000;

            return (int) delta;
        } catch (Exception ignored) {
        }
        return (-6000);
    }

    /**
     * Scans every plan and keeps the one with the smallest non-negative time to start, then shows
     * its name. Plans without filedAt, with bad JSON, or already past are skipped.
     */
    private void updateActivePlan() {
        if (FlightPlansView.flightPlans == null)
            return;

        activePlan = null;
        // Setting activePlan to the soonest flight plan that will run, or an active flight if it exists
        calendar.setTime(new Date());
        int hours = calendar.get(Calendar.HOUR);
        hours += NetworkAPI.api.hourOffset;
        int minutes = calendar.get(Calendar.MINUTE);
        minutes += NetworkAPI.api.minOffset;

        Integer deltaM = null;
        for (int i = 0; i < FlightPlansView.flightPlans.length(); i++) {
            JSONObject plan = FlightPlansView.flightPlans.getJSONObject(i);
            if (!plan.has("filedAt"))
                continue; // Plan is not good

            try {
                int time_to = timeToStart(plan.getString("filedAt"), plan.getJSONObject("planData").getString("departTime"));
                // A past or unparsable plan is skipped.
                if (!(time_to >= 0)) // can't use it
                    continue;
                // The strict comparison keeps the earlier plan in the list when two plans tie.
                if (deltaM == null || deltaM > time_to) { // current plan is sooner than our active one
                    deltaM = time_to;
                    activePlan = plan;
                }
            } catch (Exception ex) {
                continue; // plan isn't good, maybe this one will.
            }

        }
        SharedPreferences.Editor editor;
        // Only the first plan selected while notificationManager is null builds a notification.
        // The field is static and stays set until run cancels the notification on a JSON failure.
        if (activePlan != null && notificationManager == null) { // need to make a notification
            lastNotifcationUpdate = 0; // need to update the plan once
            Intent resultIntent = new Intent(this, StartFlight_Activity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

            // Gets an instance of the NotificationManager service
            notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(this.NOTIFICATION_SERVICE);

            DateFormat dateFormat = new SimpleDateFormat("HH:mm");
            // load start LatLon
            if (activePlan.has("startLL")) {
                String[] startLL = activePlan.getString("startLL").split("\\:");

                // Simulator not working?
                if (startLL.length == 3) {
                    if (!PlaneData.seenSimulator) {
                        NetworkAPI.api.planeData.setPlaneData(1, Float.parseFloat(startLL[0]));
                        NetworkAPI.api.planeData.setPlaneData(2, Float.parseFloat(startLL[1]));
                        NetworkAPI.api.planeData.setPlaneData(3, Float.parseFloat(startLL[2]));
                        // Creating json file for viewpoint
                        JSONObject data = NetworkAPI.api.planeData.getPlaneData();
                        editor = NetworkAPI.api.sharedPref.edit();

                        // Placing data into sharedPreferences as a backup
                        editor.putString("lastPlaneData", data.toString());
                        editor.commit();
                    }
                }
            }
            String[] startTime = activePlan.getJSONObject("planData").getString("departTime").split(":");

            Calendar c = Calendar.getInstance();
            long timeInMilliseconds = c.getTimeInMillis();
            String departTime = activePlan.getJSONObject("planData").getString("departTime");
            int tts = timeToStart(activePlan.getString("filedAt"), departTime);
            // Example: tts of 45 at 14:00 device time makes the notification text 14:45.
            long timeToAdd = tts * 60000;

            String time = dateFormat.format(new Date(timeInMilliseconds + timeToAdd));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationChannel channel = new NotificationChannel("my_channel_01", NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                // Configure the notification channel.
                channel.enableLights(true);
                channel.setLightColor(Color.RED); //set the notification color
                channel.setDescription("Flight Plan");
                notificationManager.createNotificationChannel(channel);
            }
            // The channel id must match the channel created above on API 26 and later.
            builder = new NotificationCompat.Builder(this, "my_channel_01")
                    .setSmallIcon(R.drawable.ic_flight)
                    .setContentTitle("AutoATC Departing")
                    .setContentText(time)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationManager.notify(notificationId, builder.build());

            maxTime = null; // reseting max time, we need to get it again
        }
        // deltaM is non-null exactly when a plan was chosen in this call, so the name is set only
        // then; otherwise the previous text stays.
        if (deltaM != null) {
            flightplanName.setText(activePlan.getString("name"));
        }
    }

    /**
     * Checks and requests READ_EXTERNAL_STORAGE through reflection on API 23 and later. The result
     * is true on every path; a grant arrives asynchronously after the request.
     */
    public boolean CheckForMediaPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean has;
            try {

                Method checkSelfPermission = Activity.class.getMethod("checkSelfPermission", String.class);

                // invoke returns an Integer, which is compared with PERMISSION_GRANTED through its
                // string form.
                has = Integer.parseInt(checkSelfPermission.invoke(this, Manifest.permission.READ_EXTERNAL_STORAGE).toString()) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception ignored) {
                has = false;
            }
            if (has)
                return true;
            try {
                Method requestPermissions = Activity.class.getMethod("requestPermissions", String[].class, int.class);
                requestPermissions.invoke(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 74565);
                return true;
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Runs on the main looper. Each pass redraws the hands and reposts itself, so it keeps running
     * until onDestroy or the next onCreate removes it.
     */
    @Override
    public void run() {
        calendar.setTime(new Date());
        int seconds = (int) ((System.currentTimeMillis()) % 60000);
        int hours = calendar.get(Calendar.HOUR);
        int minutes = calendar.get(Calendar.MINUTE);
        hours += NetworkAPI.api.hourOffset;
        minutes += NetworkAPI.api.minOffset;
        if (!isPaused) {
            hour.setRotation(360 * minutes / 720f + 360.0f * hours / 12.0f);
            minute.setRotation(360.0f * seconds / 3600000 + 360.0f * minutes / 60.0f);
            second.setRotation(360.0f * seconds / 60000f);

            // Reposting at once redraws on every looper pass while visible. While paused, the loop
            // keeps polling once a second until the activity is destroyed.
            handler.post(this);
        } else {
            // while paused, check again in 1000 milliseconds
            handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
        }


        // update notification
        if (activePlan != null && builder != null && lastNotifcationUpdate + 60000 < System.currentTimeMillis()) {
            // Refreshes are throttled to one per 60000 ms.
            lastNotifcationUpdate = System.currentTimeMillis();
            try {
                int timeLeft = timeToStart(activePlan.getString("filedAt"), activePlan.getJSONObject("planData").getString("departTime"));
                // A past departure, or -6000 from a parse failure, clears the plan and the bar.
                // The return skips notify, so the shown notification keeps its last content.
                if (timeLeft < 0) { // Flight is too old :(
                    timeToStart.setText("-- hours -- minutes");
                    activePlan = null;
                    builder.setProgress(0, 0, false);
                    return;
                }
                // The first positive reading becomes the bar's full length. With maxTime 90 and
                // timeLeft 30, the bar shows 60 of 90.
                if (timeLeft > 0 && maxTime == null) // Need a maxTime first
                    maxTime = timeLeft;
                if (timeLeft > 0 && maxTime != null) {
                    builder.setProgress(maxTime, maxTime - timeLeft, false);
                } else if (timeLeft <= 0 && maxTime != null) { // in case we skip that first one
                    maxTime = null;
                    builder.setContentText("Flight Due").setProgress(0, 0, false);
                }

                if (notificationManager != null) { // if this is null, we couldn't create a notification, so should not attempt to update it.
                    notificationManager.notify(notificationId, builder.build());
                    // Example: 135 minutes left shows 2 hours 15 minutes.
                    timeToStart.setText(timeLeft / 60 + " hours " + timeLeft % 60 + " minutes");
                }
            } catch (JSONException ex) {
                // On bad plan JSON the notification is cancelled and notificationManager cleared,
                // which lets updateActivePlan build a new one later.
                if (notificationManager != null)
                    notificationManager.cancel(notificationId);
                notificationManager = null;
                activePlan = null;
            }
        }
    }

    /**
     * Starts MainActivity in sim mode unless the API reports offline.
     */
    public void simFlight(View v) {
        if (NetworkAPI.api.isOffline()) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.Fly), "Device is offline!", Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
            return;
        }
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.putExtra("flightType", "sim");
        startActivity(myIntent);
    }

    /**
     * The resume tag reuses the sim path. Otherwise plugin-only builds open the purchase window,
     * and offline devices get a wait message.
     */
    public void beginFlight(View v) {
        TextView mess = findViewById(R.id.standaloneText);
        String action = mess.getTag().toString();
        if (action.equals("resume")) {
            simFlight(v);
            return;
        }

        if (BuildConstants.isPluginOnly()) {
            NetworkAPI.api.buyWindow(this);
            return;
        }

        if (NetworkAPI.api.isOffline()) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.standalone), "one moment please, waiting for networking", Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
            return;
        }

        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.putExtra("flightType", "standalone");
        if (activePlan != null)
            myIntent.putExtra("flightPlan", activePlan.toString());
        else
            myIntent.putExtra("flightPlan", "{}");

        // With no data collector, a running receiver is marked finished and stopped before the
        // standalone flight starts.
        if (NetworkAPI.api.dataCollector != null)
            startActivity(myIntent);
        else {
            if (NetworkAPI.api.receiver != null && NetworkAPI.api.receiver.running) {
                NetworkAPI.api.receiver.finished = true;
                NetworkAPI.api.receiver.finish();
            }
            startActivity(myIntent);
        }
    }

    public void flightPlan(View v) {
        // Flight plans need the ground school to be done first
        if ((JSONObject.getNames(NetworkAPI.api.trainedWordsv2) == null)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.intialActivity), "Please start with the ground school", Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        } else {
            Intent myIntent = new Intent(this, FlightPlansView.class);
            startActivity(myIntent);
        }
    }

}
