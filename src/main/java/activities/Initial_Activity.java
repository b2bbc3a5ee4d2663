/*
 * Home screen that can be opened with a view intent for an .fms file. It parses that file's
 * departure, destination and route lines into a JSON flight plan and forwards the plan to
 * NewFlightPlan. On each resume it creates the shared NetworkAPI.api if none exists, shows the
 * three-page welcome dialogs on first start, and follows a one-time "goto" extra to
 * StartFlight_Activity. Its button handlers open training, flight plans or a flight; the last two
 * require trained words in NetworkAPI.api.trainedWordsv2. As a NetworkCallback, updateText passes
 * JSON status replies to NetworkAPI.api.apiData and shows a "Ready" snackbar.
 */
package activities;

import activities.recyclers.views.FlightPlansView;
import activities.recyclers.views.TheoryAdapterView;
import activities.recyclers.views.TrainingView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import networking.NetworkAPI;
import networking.NetworkCallback;

import org.galtarel.atctrans.R;

import util.json.JSONArray;
import util.json.JSONObject;

public class Initial_Activity extends AppCompatActivity implements NetworkCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_activity);

        Intent intent = getIntent();
        String action = intent.getAction();

        JSONObject newFlightPlanObj = null;

        // Only ACTION_VIEW launches are inspected; a normal start leaves newFlightPlanObj null, so
        // the import hand-off below is skipped.
        if(action != null && action.compareTo(Intent.ACTION_VIEW) == 0){

            String scheme = intent.getScheme();
            ContentResolver resolver = getContentResolver();

            // For content URIs the file name comes from the provider's display-name column, not
            // from the URI path.
            if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0){
                try {
                    Uri uri = intent.getData();
                    String name = getContentName(resolver, uri);

                    // Files without the .fms suffix are ignored. Any exception, including one from
                    // a null name, lands in the catch and leaves no plan.
                    if (name.endsWith(".fms")) {
                        Log.v("tag", "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);
                        InputStream input = resolver.openInputStream(uri);

                        newFlightPlanObj = ImportFMSInputStream(input);
                        input.close();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0){
                Uri uri = intent.getData();
                try {
                    // File URIs are named by their last path segment, e.g. a path ending in
                    // /plans/route.fms gives route.fms.
                    String name = uri.getLastPathSegment();

                    if (name.endsWith(".fms")) {
                        Log.v("tag", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);
                        InputStream input = resolver.openInputStream(uri);

                        newFlightPlanObj = ImportFMSInputStream(input);
                        input.close();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (scheme.compareTo("http") == 0) {
            } else if (scheme.compareTo("ftp") == 0) {
            }
        }

        // The parsed plan is wrapped as {"planData": plan} and sent as a JSON string extra.
        // editPos is set to -1, which is outside any list position.
        if (newFlightPlanObj != null){
            Intent i = new Intent(this, NewFlightPlan .class);
            JSONObject dataObj = new JSONObject();

            dataObj.put("planData", newFlightPlanObj);
            i.putExtra("flightData", dataObj.toString());
            i.putExtra("editPos", -1);
            startActivity(i);
        }
    }

    /**
     * Returns the provider's display name for the URI. It returns null when the query gives no
     * cursor or the DISPLAY_NAME column is missing, and the cursor is closed in finally on every
     * return path.
     */
    private String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null) return null;
        try {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // getColumnIndex returns -1 when the column does not exist, which leads to the null
            // result.
            if (nameIndex >= 0){
                return cursor.getString(nameIndex);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    // Builds a flight plan from the departure, destination and route lines of an .fms file
    private JSONObject ImportFMSInputStream(InputStream inputStream) {
        // The whole stream is read into memory in 1024-byte chunks and decoded as UTF-8. Carriage
        // returns are then removed, so CRLF and LF files split into the same lines.
        try{
            int i;
            int buffer_size = 1024;
            byte[] buffer = new byte[buffer_size];

            ByteArrayOutputStream byte_result = new ByteArrayOutputStream();
            while ((i = inputStream.read(buffer)) != -1) {
                byte_result.write(buffer, 0, i);
            }
            String fms_data = new String(
                    byte_result.toByteArray(),
                    StandardCharsets.UTF_8);

            JSONObject flightPlan = new JSONObject();

            String[] input_data = fms_data.replace("\r", "").split("\n");

            // At least three lines are needed. The line at index 1 must start with "11", scanning
            // starts at index 2, and index 0 is never read.
            if (input_data.length < 3){
                return null;
            }
            if (!input_data[1].startsWith("11")){
                return null;
            }
            String route_text = "";
            boolean inside_route = false;
            int j = 2;
            while (j < input_data.length){
                // ADEP and ADES are checked before the route state, so they are captured wherever
                // they appear. substring(5) drops the keyword and one separator, and all spaces
                // are removed, e.g. "ADEP ABCD" gives "ABCD".
                if (input_data[j].startsWith("ADEP")){
                    flightPlan.put(
                        "depart", input_data[j].substring(5).replace(" ", "")
                    );
                } else if (input_data[j].startsWith("ADES")){
                    flightPlan.put(
                            "dest", input_data[j].substring(5).replace(" ", "")
                    );
                } else if (input_data[j].startsWith("NUMENR")){
                    // Every line after the first NUMENR line is treated as a route entry; the flag
                    // is never reset.
                    inside_route = true;
                } else {
                    if (inside_route){
                        // Entries starting with "1 " are skipped. Splitting on single spaces means
                        // that repeated spaces create empty fields and shift the field indexes.
                        if (!input_data[j].startsWith("1 ")){
                            String[] vals = input_data[j].split(" ");

                            // Types 2 and 3 add only field 1, e.g. "3 WPTA x" appends "WPTA ".
                            if ((vals[0].equals("2"))||(vals[0].equals("3"))){
                                route_text = route_text + vals[1] + " ";
                            }
                            // Type 11 adds field 1 with fields 4 and 5 in brackets, e.g. "11 WPTB
                            // a b c d" appends "WPTB[c,d] ". A line with fewer fields throws, and
                            // the whole import then returns null.
                            if ((vals[0].equals("11"))){
                                route_text = route_text + vals[1] +
                                        "[" + vals[4] +
                                        "," + vals[5] +
                                        "] ";
                            }
                        }
                    }
                }
                j=j+1;
            }

            // route_text keeps a trailing space and is empty when there is no NUMENR section. The
            // depart and dest keys are present only if their lines were found, and flight rules
            // are always IFR.
            flightPlan.put("route_text", route_text);
            flightPlan.put("flightRules", "I - IFR");


            return flightPlan;

        } catch (Exception e) {
            // Any read or parse failure is logged and turned into null, which onCreate treats as
            // nothing to import.
            Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
            return null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true lets the menu be displayed.
        return true;
    }

    public void showSettings(MenuItem item){
        Intent myIntent = new Intent(this, Settings.class);
        startActivity(myIntent);
    }

    public void showPractice(MenuItem item){
        Intent myIntent = new Intent(this, TrainingView.class);
        startActivity(myIntent);
    }

    public void startWelcome(MenuItem item){
        startWelcome(this,0);
    }

    public void showFeedback(MenuItem item){
        Intent myIntent = new Intent(this, FeedbackView.class);
        startActivity(myIntent);
    }

    public void showAbout(MenuItem item){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertThemeNoTitle);
        builder.setTitle("About:");
        // The %%version%% placeholder in the about text is replaced with the version string, and
        // four version values from NetworkAPI.api are appended, so NetworkAPI.api must already
        // exist.
        builder.setMessage(getString(R.string.about_message).replace("%%version%%", getString(R.string.version_string)) +
                "\nAPI: " + NetworkAPI.api.getVersion() +
                "\nPlatform: " + NetworkAPI.api.getPlatformVersion() +
                "\nVFR Support: " + NetworkAPI.api.getVFRVersion() +
                "\nIFR Support: " + NetworkAPI.api.getIFRVersion() +
                "\n\n\n"
        );

        builder.setPositiveButton("Close", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // sharedPref is captured by the Runnable below, so it must stay effectively final.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        // NetworkAPI.api is static and shared, and it is created only when it is null; later
        // resumes reuse the same instance.
        if (NetworkAPI.api == null) {
            final Initial_Activity caller = this;

            // onResume runs on the UI thread, so runOnUiThread executes this Runnable immediately
            // instead of posting it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NetworkAPI.api = new NetworkAPI(sharedPref, caller);

                    NetworkAPI.api.appVersion = getResources().getString(R.string.version_string);

                    // Show the welcome dialogs on first start
                    if (NetworkAPI.api.sharedPref.getString("shownStart", "false").equals("false")){
                        // shownStart is stored as the string "true" or "false". commit writes
                        // synchronously, so the flag is saved before the welcome dialogs open.
                        SharedPreferences.Editor editor = NetworkAPI.api.sharedPref.edit();

                        editor.putString("shownStart", "true");
                        editor.commit();

                        startWelcome(caller, 0);
                    }

                    NetworkAPI.api.getURL();
                }
            });
        }

        // Forward to the flight screen when the launching intent asks for it.
        Intent originIntent = getIntent();

        // getIntent is the same on every resume, so the extra is removed once it is followed; the
        // user can then come back to this screen from the flight screen.
        if(originIntent.hasExtra("goto")) {
            // Only the StartFlight_Activity value is followed and removed; any other value stays
            // on the intent and is checked again on every resume.
            if (originIntent.getExtras().getString("goto").equals("StartFlight_Activity")) {
                originIntent.removeExtra("goto");
                Intent myIntent = new Intent(this, StartFlight_Activity.class);
                startActivity(myIntent);
            }
        }
    }

    @Override
    public void updateText(String text, String fieldname) {
        try{
            JSONObject request = new JSONObject(text);

            if (request.has("data")){
                request.getString("data");

            } else if (request.has("active")){
                // When active is false, the reply is still stored through apiData, and the About
                // dialog is shown with the version replaced by "UPDATE REQUIRED".
                if (request.getBoolean("active") == false){
                    NetworkAPI.api.apiData(request);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle("About:");
                    builder.setMessage(getString(R.string.about_message).replace("%%version%%", "UPDATE REQUIRED") +
                            "\nAPI: " + NetworkAPI.api.getVersion() +
                            "\nPlatform: " + NetworkAPI.api.getPlatformVersion() +
                            "\nVFR Support: " + NetworkAPI.api.getVFRVersion() +
                            "\nIFR Support: " + NetworkAPI.api.getIFRVersion() +
                            "\n\n\n"
                    );

                    builder.setPositiveButton("Close", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    // When active is true, configoffline is cleared before the reply is stored.
                    NetworkAPI.api.configoffline = false;
                    NetworkAPI.api.apiData(request);
                }

                // Both active branches end with the "Ready" snackbar; runOnUiThread keeps this
                // view work on the UI thread whichever thread delivered the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final View snackbarView = findViewById(R.id.intialActivity);
                        // Setup Snackbar
                        final Snackbar snackbar = Snackbar.make(snackbarView, "Ready", Snackbar.LENGTH_LONG);

                        snackbar.setActionTextColor(Color.YELLOW);

                        snackbar.show();



                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void lostSignal() {

    }



    public void beginFlight(View view){

        // Saved plans are loaded from the "flightPlans" preference, defaulting to an empty array,
        // only when FlightPlansView has none in memory.
        if (FlightPlansView.flightPlans == null) {
            String flightPlanArr = NetworkAPI.api.sharedPref.getString("flightPlans", "[]");
            FlightPlansView.flightPlans = new JSONArray(flightPlanArr);
        }

        // A null from getNames on trainedWordsv2 counts as no trained words, so the user is sent
        // to ground school first. This reads NetworkAPI.api, which must already have been created
        // in onResume.
        if (JSONObject.getNames(NetworkAPI.api.trainedWordsv2) == null) {
            final View snackbarView = findViewById(R.id.intialActivity);
            // Setup Snackbar
            final Snackbar snackbar = Snackbar.make(snackbarView, "Please start with the ground school", Snackbar.LENGTH_LONG);

            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        } else {
            Intent myIntent = new Intent(this, StartFlight_Activity.class);
            startActivity(myIntent);
        }
    }

    public void flightPlan(View view){
        // Same ground-school gate as beginFlight, but without loading the saved plans first.
        if (JSONObject.getNames(NetworkAPI.api.trainedWordsv2) == null) {
            final View snackbarView = findViewById(R.id.intialActivity);
            // Setup Snackbar
            final Snackbar snackbar = Snackbar.make(snackbarView, "Please start with the ground school", Snackbar.LENGTH_LONG);

            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        } else {
            Intent myIntent = new Intent(this, FlightPlansView.class);
            startActivity(myIntent);
        }
    }

    public void startTraining(View view){
        // Training only needs NetworkAPI.api to exist; until onResume has created it, the user is
        // asked to wait.
        if (NetworkAPI.api == null){
            final View snackbarView = findViewById(R.id.intialActivity);
            // Setup Snackbar
            final Snackbar snackbar = Snackbar.make(snackbarView, "One moment please", Snackbar.LENGTH_LONG);

            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        } else {
            Intent myIntent = new Intent(this, TheoryAdapterView.class);
            startActivity(myIntent);
        }
    }

    /**
     * Unwraps the view's context through its ContextWrapper chain and opens welcome page 0 for
     * each Activity met on the way. The loop ends at the first context that is not a wrapper.
     */
    public static void startWelcome(View view){
        Context context=view.getContext();
        while(context instanceof ContextWrapper){
            if(context instanceof Activity){
                startWelcome((Activity)context,0);
            }
            context=((ContextWrapper)context).getBaseContext();
        }

    }

    // Shows one page of the welcome dialogs; the buttons move to the previous or next page.
    public static void startWelcome(final Activity caller, int page){
        // backPage and nextPage are fixed when this page is built, and each button builds a new
        // dialog for the neighbouring page. A button click also dismisses the current dialog, so
        // only one page shows at a time.
        final int backPage = page - 1;
        final int nextPage = page + 1;

        DialogInterface.OnClickListener nextListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Initial_Activity.startWelcome(caller, nextPage);
            }
        };

        DialogInterface.OnClickListener backListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Initial_Activity.startWelcome(caller, backPage);
            }
        };

        DialogInterface.OnClickListener ttsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The TTS button resets noSettingWarning to "false" before asking NetworkAPI.api
                // to show its TTS window.
                SharedPreferences.Editor editor = NetworkAPI.api.sharedPref.edit();
                editor.putString("noSettingWarning", "false");
                editor.commit();

                NetworkAPI.api.TTSErrorWindow(caller, "show");
            }
        };

        DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Done opens ground school only when the theory items are not loaded or no words
                // have been trained; otherwise the dialog simply closes.
                if (TheoryAdapterView.allTheoryItems == null
                        || JSONObject.getNames(NetworkAPI.api.trainedWordsv2) == null) {
                    Intent myIntent = new Intent(caller, TheoryAdapterView.class);
                    caller.startActivity(myIntent);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(caller, R.style.AlertThemeNoTitle);
        String html = "";

        // Only pages 0 to 2 are defined: page 0 has Next, page 1 has Back and Next, and page 2 has
        // Back, TTS Settings and Done. Any other page number gives an untitled dialog with empty
        // content and no buttons.
        if (page == 0){
            builder.setTitle("Introduction:");
            html = "<HTML><BODY style=' min-height: 100%;'>" + caller.getResources().getString(R.string.landing1) + "</BODY></HTML>";
            builder.setPositiveButton("Next", nextListener);
        } else if (page == 1){
            builder.setTitle("Using AutoATC:");
            html = "<HTML><BODY style=' min-height: 100%;'>" + caller.getResources().getString(R.string.landing2) + "</BODY></HTML>";
            builder.setPositiveButton("Back", backListener);
            builder.setNegativeButton("Next", nextListener);
        }

        if (page == 2){
            builder.setTitle("Features:");
            html = html + "<HTML><BODY style=' min-height: 100%;'>" + caller.getResources().getString(R.string.landing3) + "</BODY></HTML>";
            builder.setPositiveButton("Back", backListener);
            builder.setNeutralButton("TTS Settings", ttsListener);
            builder.setNegativeButton("Done", doneListener);
        }

        WebView webView = new WebView(caller);
        // Tapped links are loaded into this same WebView instead of leaving the dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        // The content is HTML built from a string resource and wrapped in a body with a minimum
        // height of 100%.
        webView.loadData(html, "text/html; charset=UTF-8", null);
        webView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        // The WebView is placed in a wrap-content ConstraintLayout, which becomes the dialog's
        // custom view.
        ConstraintLayout layout = new ConstraintLayout(caller);
        layout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(webView);

        builder.setView(layout);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public static void initialiseApp(){
    }
}
