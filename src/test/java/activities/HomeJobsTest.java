/*
 * Robolectric tests of home-screen jobs: the welcome dialogs, the start-flight screen's countdown
 * and purchase prompt, returning from the flight screen, and adding a training phrase. Before each
 * test the statics are cleared and the home activity is built through MainLoop.setup, so each test
 * begins without the previous test's API object or plans. Dialog tests move from one alert to the
 * next by pressing buttons on the latest dialog and reading its title. Screen tests take the
 * intent the activity started from its shadow and build the next activity from it.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.recyclers.views.FlightPlansView;
import activities.recyclers.views.TrainingView;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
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
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.AtcServer;
import util.json.JSONArray;
import util.json.JSONObject;

/** The home screen's jobs that no other issue's test covers, run against the ATC server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
  /**
   * Static so AtcServer.start runs only for the first test; later tests reuse the address it
   * returned.
   */
  static String server;
  Initial_Activity home;

  @Before
  public void startTheApp() throws Exception {
    if (server == null) server = AtcServer.start(0);
    NetworkProperties.api = NetworkProperties.api_fallback = server;
    NetworkAPI.api = null;
    FlightPlansView.flightPlans = null;
    // Cleared with the other statics so StartFlight_Activity does not find the manager left by an
    // earlier test.
    StartFlight_Activity.notificationManager = null;
    home = MainLoop.setup(Robolectric.buildActivity(Initial_Activity.class)).get();
  }

  static String title(AlertDialog d) {
    // The title is read from Robolectric's shadow, since AlertDialog offers no public getter for
    // it.
    return shadowOf(d).getTitle().toString();
  }

  static AlertDialog press(int button) {
    // Each press acts on the latest dialog and then returns the newest one, which is the dialog
    // the press opened, or the same dialog if none opened.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    MainLoop.run(100);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void welcomePagesOnTheFirstStartLeadToTheirSpeechHelp() {
    assertEquals("Introduction:", title(ShadowAlertDialog.getLatestAlertDialog()));
    // The positive, negative and neutral buttons step through the pages in this order: usage,
    // features, speech help.
    assertEquals("Using AutoATC:", title(press(AlertDialog.BUTTON_POSITIVE)));
    assertEquals("Features:", title(press(AlertDialog.BUTTON_NEGATIVE)));
    AlertDialog tts = press(AlertDialog.BUTTON_NEUTRAL);
    assertEquals("Text To Speech:", title(tts));
    // The speech help is a WebView that loads the bundled tts.html asset.
    assertEquals("file:///android_asset/tts.html", shadowOf((WebView) shadowOf(tts).getView()).getLastLoadedUrl());
    // The handler is called directly, with null for its view argument.
    home.showFeedback(null);
    FeedbackView feedback = Robolectric.buildActivity(FeedbackView.class, shadowOf(home).getNextStartedActivity()).setup().get();
    assertTrue(feedback.findViewById(android.R.id.content).isShown());
  }

  @Test
  public void startFlightCountsDownToTheNextFiledPlanAndNewFlightsNeedPro() {
    // A trained word is put in first; TheoryAdapterViewTest's setup shows the flight screen does
    // not open while nothing is trained.
    NetworkAPI.api.trainedWordsv2.put("roger", new JSONObject("{'sl':['roger']}"));
    // filedAt uses unpadded month, day and hour, and departTime a padded 24-hour time, both in
    // UTC.
    SimpleDateFormat filed = new SimpleDateFormat("yyyy/M/d H:mm"), depart = new SimpleDateFormat("HH:mm");
    filed.setTimeZone(TimeZone.getTimeZone("UTC"));
    depart.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date now = new Date();
    JSONObject plan = new JSONObject("{'name':'LYBE-LDZA','planData':{}}");
    plan.put("filedAt", filed.format(now));
    // Departure is 150 minutes from now, so the countdown reads 2 hours 30 minutes, or 29 if a
    // minute passes before it is drawn.
    plan.getJSONObject("planData").put("departTime", depart.format(new Date(now.getTime() + 150 * 60000)));
    JSONObject flown = new JSONObject("{'name':'LDZA-LYBE','planData':{}}");   // departed yesterday
    // Filed 25 hours ago with a departure 24 hours ago, this plan lies in the past and must not be
    // the one shown.
    flown.put("filedAt", filed.format(new Date(now.getTime() - 25 * 3600000)));
    flown.getJSONObject("planData").put("departTime", depart.format(new Date(now.getTime() - 24 * 3600000)));
    FlightPlansView.flightPlans = new JSONArray().put(plan).put(flown);

    home.beginFlight(null);
    ActivityController<StartFlight_Activity> screen = MainLoop.setup(Robolectric.buildActivity(StartFlight_Activity.class,
        shadowOf(home).getNextStartedActivity()));
    StartFlight_Activity start = screen.get();
    MainLoop.run(100);
    assertEquals("LYBE-LDZA", ((TextView) start.findViewById(R.id.flightplanName)).getText().toString());
    String countdown = ((TextView) start.findViewById(R.id.timeToStart)).getText().toString();
    assertTrue(countdown, countdown.matches("2 hours (29|30) minutes"));
    NotificationManager notes = (NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE);
    // Exactly one notification is posted for the upcoming plan.
    assertEquals(1, shadowOf(notes).size());

    start.beginFlight(start.findViewById(R.id.standalone));
    AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("AutoATC Pro:", title(buy));
    assertEquals("file:///android_asset/buypage.html", shadowOf((WebView) shadowOf(buy).getView()).getLastLoadedUrl());
    // Every remaining started intent is drained, and none may name a component, so no app screen
    // was opened.
    for (Intent i; (i = shadowOf(start).getNextStartedActivity()) != null; )   // no flight without Pro
      assertEquals(null, i.getComponent());

    screen.pause().stop().destroy();   // the clock's loop ends with the screen
    // hasCallbacks takes a Runnable, so the activity itself is what was posted to the static
    // handler, and after destroy no copy of it may remain queued.
    assertFalse(StartFlight_Activity.handler.hasCallbacks(start));
  }

  @Test
  public void backFromTheFlightScreenTheHomeScreenStays() {
    ActivityController<Initial_Activity> again = MainLoop.setup(Robolectric.buildActivity(Initial_Activity.class,
        new Intent().putExtra("goto", "StartFlight_Activity")));   // as the flight screen restarts the app
    // The goto extra makes the new home screen start the flight screen at once.
    assertEquals(StartFlight_Activity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    // A pause and resume, as on coming back from the flight screen, must not start it a second
    // time.
    again.pause().resume();
    assertNull(shadowOf(again.get()).getNextStartedActivity());
  }

  @Test
  public void wordTrainingAddsAPhraseToTheList() {
    NetworkAPI.api.trainedWordsv2.put("roger", new JSONObject("{'sl':['roger']}"));
    TrainingView training = Robolectric.buildActivity(TrainingView.class).setup().get();
    // addItem opens the input, and IME_ACTION_DONE then submits the phrase as the keyboard would.
    training.findViewById(R.id.addItem).performClick();
    EditText edit = training.findViewById(R.id.plain_text_input);
    edit.setText("cleared to land");
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertTrue(NetworkAPI.api.trainedWordsv2.has("cleared to land"));
    // Two rows: the roger entry put in above and the new phrase.
    assertEquals(2, ((RecyclerView) training.findViewById(R.id.my_training_view)).getAdapter().getItemCount());
  }
}
