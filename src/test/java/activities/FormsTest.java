/*
 * Robolectric tests that drive the app's form screens: they fill views, click Save and read back
 * what was stored in the shared preferences and the static lists. Each test starts the home
 * activity first and then opens a form, either with a fresh intent or with the intent the previous
 * screen started, taken from the shadow. The setup resets the app statics between tests so
 * airframes, plans and the API object from one test are not seen by the next. The .fms tests write
 * a temporary file and hand it to the home screen as a view intent.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import activities.recyclers.views.AirframeView;
import activities.recyclers.views.FlightPlansView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import networking.NetworkAPI;
import networking.NetworkProperties;

import org.galtarel.atctrans.loop.MainLoop;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AtcServer;

import util.PlaneData;
import util.json.JSONArray;
import util.json.JSONObject;

/** The three forms of issue 7 and the .fms import, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /**
     * Static so AtcServer.start runs only for the first test; later tests reuse the address it
     * returned.
     */
    static String server;

    @Before
    public void startApp() throws Exception {
        if (server == null) server = AtcServer.start(0);
        // Both NetworkProperties addresses are set to the value AtcServer.start returned.
        NetworkProperties.api = NetworkProperties.api_fallback = server;
        // Clearing these statics makes each test begin without an earlier test's API object,
        // flight plans or airframes.
        NetworkAPI.api = null;
        FlightPlansView.flightPlans = null;
        AirframeView.airframes = null;
    }

    static <T extends Activity> T start(Class<T> c, Intent intent) {
        // Builds the activity for the intent, passes the controller to MainLoop.setup and returns
        // the activity from the controller it gives back.
        return MainLoop.setup(Robolectric.buildActivity(c, intent)).get();
    }

    static Activity home(Intent intent) {
        return start(Initial_Activity.class, intent);   // creates NetworkAPI.api in onResume
    }

    static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Several views may carry the same text, so the last one found is clicked; with no match,
        // get(-1) throws IndexOutOfBoundsException.
        found.get(found.size() - 1).performClick();
        // MainLoop.run(0) is called after every click, so the checks that follow come after it.
        MainLoop.run(0);
    }

    static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Compares by class name, so a different screen fails here; if no screen was started,
        // getComponent on the null intent throws NullPointerException.
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void savedAirframe() {
        home(new Intent());
        newAirframe_activity form = start(newAirframe_activity.class, new Intent());
        form.registration.setText("N123AB");
        form.type.setText("C172");
        click(form, "Save");

        next(form, AirframeView.class);
        // The list is read back from the preferences string as JSON, so the check covers what was
        // written rather than the form's fields.
        JSONObject saved = new JSONArray(NetworkAPI.api.sharedPref.getString("airframes", "[]")).getJSONObject(0);
        assertEquals("N123AB", saved.getString("registration"));
        assertEquals("C172", saved.getString("type"));
    }

    @Test
    public void savedFlightPlanAndItsEdit() {
        home(new Intent());
        // An airframe is stored first so the plan form has one to offer; -1 is passed to
        // addAirframe as given.
        AirframeView.addAirframe(new JSONObject("{'registration':'N123AB','type':'C172'}"), -1);
        FlightPlanChooser chooser = start(FlightPlanChooser.class, new Intent());
        // The intent that newAIPlan starts is taken by next and used to build the form, as the app
        // would pass it.
        chooser.newAIPlan(null);
        NewFlightPlan form = start(NewFlightPlan.class, next(chooser, NewFlightPlan.class));
        form.depart.setText("EDDF");
        form.dest.setText("EDDM");
        form.departTime.setCurrentHour(7);
        form.departTime.setCurrentMinute(5);
        click(form, "Save");

        next(form, FlightPlansView.class);
        JSONObject plan = new JSONArray(NetworkAPI.api.sharedPref.getString("flightPlans", "[]")).getJSONObject(0);
        JSONObject planData = plan.getJSONObject("planData");
        assertEquals("EDDF", planData.getString("depart"));
        // Hour 7 and minute 5 come back zero-padded as 07:05.
        assertEquals("07:05", planData.getString("departTime"));
        // A plan started through newAIPlan carries aiplanType as the string "true".
        assertEquals("true", planData.getString("aiplanType"));
        assertEquals("C172", plan.getJSONObject("airframe").getString("type"));

        // Edit: the stored plan fills the form and is updated in place
        form = start(NewFlightPlan.class, new Intent().putExtra("flightData", plan.toString()).putExtra("editPos", 0));
        // The intent carries the stored plan's text and editPos 0, the index of the plan just
        // saved.
        assertEquals("EDDF", form.depart.getText().toString());
        assertEquals("N123AB", form.aircraftspinner.getSelectedItem());
        form.dest.setText("LOWW");
        click(form, "Save");
        // Still one plan, so the edit replaced index 0 rather than adding a second entry.
        assertEquals(1, FlightPlansView.flightPlans.length());
        planData = FlightPlansView.flightPlans.getJSONObject(0).getJSONObject("planData");
        assertEquals("LOWW", planData.getString("dest"));
        // Fields the edit did not touch keep their saved values.
        assertEquals("07:05", planData.getString("departTime"));
        assertEquals("true", planData.getString("aiplanType"));
    }

    @Test
    public void savedSettingsRunInTheApp() {
        home(new Intent());
        AirframeView.addAirframe(new JSONObject("{'registration':'N123AB','type':'C172'}"), -1);
        // The controller is kept so the test can pause the screen later.
        ActivityController<Settings> screen = MainLoop.setup(Robolectric.buildActivity(Settings.class));
        Settings settings = screen.get();
        // Spinner selections are list positions; the saved values asserted below show what
        // positions 1 and 2 stand for.
        settings.useAirframe.setSelection(1);
        settings.atcvoiceSpeed.setSelection(2);
        settings.localAudio.setChecked(false);
        click(settings, "Airframes");
        next(settings, AirframeView.class);
        screen.pause();   // leaving the screen saves it

        assertEquals("C172 N123AB", NetworkAPI.api.sharedPref.getString("useAirframe", ""));
        assertEquals(2, NetworkAPI.api.sharedPref.getInt("atcvoiceSpeed", 0));
        // The chosen airframe's type also reaches the plane data under the key af.
        assertEquals("C172", NetworkAPI.api.planeData.getPlaneData().getString("af"));
        // The speed choice 2 is both saved and applied to the API's sendDelay.
        assertEquals(2, NetworkAPI.api.sendDelay);
        assertFalse(PlaneData.localAudio);
    }

    static Intent fms(String text) throws Exception {
        File file = File.createTempFile("plan", ".fms");
        Files.writeString(file.toPath(), text);
        // The plan reaches the home screen as an ACTION_VIEW intent carrying the file Uri.
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
    }

    @Test
    public void fmsImportFillsTheForm() throws Exception {
        // The file uses CRLF line ends and version 1100, with three route lines after NUMENR 3.
        Activity home = home(fms("I\r\n1100 Version\r\nCYCLE 1809\r\nADEP EDDF\r\nADES EDDM\r\nNUMENR 3\r\n"
                + "1 EDDF ADEP 0.0 50.03 8.57\r\n11 ANEKI DRCT 0.0 49.95 8.63\r\n3 CHA DRCT 0.0 49.9 8.7\r\n"));
        NewFlightPlan form = start(NewFlightPlan.class, next(home, NewFlightPlan.class));
        assertEquals("EDDF", form.depart.getText().toString());
        assertEquals("EDDM", form.dest.getText().toString());
        // The expected route leaves out the ADEP line, writes ANEKI with its latitude and
        // longitude in brackets and CHA without them, each followed by a space.
        assertEquals("ANEKI[49.95,8.63] CHA ", form.route_text.getText().toString());
        assertEquals("I - IFR", form.flightRules.getSelectedItem());
    }

    @Test
    public void fmsWithoutVersion11OpensNothing() throws Exception {
        // A file with version 1000 instead of 1100 must start no screen.
        Activity home = home(fms("I\n1000 Version\nADEP EDDF\nADES EDDM\n"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
