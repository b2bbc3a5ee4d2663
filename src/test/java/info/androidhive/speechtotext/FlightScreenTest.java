package info.androidhive.speechtotext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.Initial_Activity;
import activities.StartFlight_Activity;
import activities.fragments.styles.FMCFragment;
import activities.fragments.styles.FrequencyFragment;
import activities.fragments.styles.LogWindowFragment;
import activities.fragments.styles.RadarMapFragment;
import activities.fragments.styles.TransponderFragment;
import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import networking.NetworkAPI;
import networking.NetworkProperties;
import org.galtarel.atctrans.R;
import org.galtarel.atctrans.loop.MainLoop;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.AtcServer;
import stubs.SimPlugin;
import util.json.JSONObject;

/** Start flight, Fly with simulator: the radio panel with the simulator's and the ATC server's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FlightScreenTest {
  MainActivity radio;

  String text(int id) {
    TextView view = radio.findViewById(id);
    return view == null ? "" : view.getText().toString();
  }

  static void waitFor(String what, BooleanSupplier condition, long ms) {
    assertTrue(what, MainLoop.runUntil(condition, ms));
  }

  static boolean got(SimPlugin sim, Predicate<String> record) {
    synchronized (sim.received) {   // the simulator's thread adds to it
      return sim.received.stream().anyMatch(record);
    }
  }

  static boolean lit(Drawable button) {
    return button instanceof ColorDrawable && ((ColorDrawable) button).getColor() != 0;
  }

  /** Push-to-talk from the simulator: pressed, released, and the recognizer hears the words. */
  void say(SimPlugin sim, String words) {
    sim.send("AutoATC");
    waitFor("listening", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
        && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null
        && lit(radio.findViewById(R.id.btnSpeak).getBackground()), 10000);
    sim.send("ATCAuto");
    waitFor("released", () -> !NetworkAPI.api.broadcastLit, 10000);
    MainLoop.runUntil(() -> false, 300);   // the debouncer's thread hands the release to the screen
    Bundle said = new Bundle();
    said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
  }

  /** Drags the frequency dial from x to toX along its top edge, then lets go. */
  void turnDial(int x, int toX) {
    View dial = radio.findViewById(R.id.r_newFreq_back);
    dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
    dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 0, 0));
    dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 0, 0));
  }

  /** Home, Start flight, Fly with simulator: the radio panel as the app opens it, with the ATC server's stand-in. */
  static ActivityController<MainActivity> startRadio() throws Exception {
    NetworkProperties.api = NetworkProperties.api_fallback = AtcServer.start(0);
    NetworkAPI.api = null;
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ComponentName recognizer = new ComponentName(app, "recognizer");   // the device's speech recognizer
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
    shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    Initial_Activity home = MainLoop.setup(Robolectric.buildActivity(Initial_Activity.class)).get();
    waitFor("API found", () -> !NetworkAPI.api.isOffline(), 10000);
    NetworkAPI.api.trainedWordsv2.put("request taxi", new JSONObject("{'sl':['request taxi']}"));
    NetworkAPI.api.sendDelay = 1;   // the "You Say" countdown of 5 s
    home.beginFlight(null);
    StartFlight_Activity start = MainLoop.setup(Robolectric.buildActivity(StartFlight_Activity.class,
        shadowOf(home).getNextStartedActivity())).get();
    start.simFlight(null);
    ActivityController<MainActivity> radio = MainLoop.setup(Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()));
    assertEquals("Waiting for simulator", ShadowToast.getTextOfLatestToast());
    return radio;
  }

  @Test
  public void flyWithTheSimulator() throws Exception {
    ActivityController<MainActivity> screen = startRadio();
    radio = screen.get();
    assertEquals(null, radio.findViewById(R.id.map_surfaceTablet));   // a phone has no moving map beside the panel

    ViewPager pager = radio.findViewById(R.id.mainPager);
    assertEquals(5, pager.getAdapter().getCount());
    Class<?>[] pages = {FrequencyFragment.class, TransponderFragment.class, LogWindowFragment.class,
        RadarMapFragment.class, FMCFragment.class};
    for (int i = pages.length - 1; i >= 0; i--) {
      pager.setCurrentItem(i, false);
      MainLoop.run(50);
      assertEquals(pages[i], radio.getSupportFragmentManager()
          .findFragmentByTag("android:switcher:" + R.id.mainPager + ":" + i).getClass());
    }
    // the dial touched while the radio is off keeps the stored standby
    String standby = NetworkAPI.api.sharedPref.getString("stndbyFreq", null);
    assertEquals("...,..", text(R.id.freqStandby));
    turnDial(100, 100);
    assertEquals(standby, NetworkAPI.api.sharedPref.getString("stndbyFreq", null));

    SimPlugin sim = new SimPlugin(3123);
    new Thread(sim).start();
    // ATCRadio records show the simulator's radio; the swap and a transponder key go back as commands
    waitFor("connected", () -> text(R.id.squawk).equals("1200") && text(R.id.freqLive).equals("121.50"), 20000);
    radio.findViewById(R.id.freqLive).performClick();
    radio.findViewById(R.id.transInput7).performClick();
    waitFor("swapped, squawk 7200", () -> text(R.id.freqLive).equals("118.30")
        && text(R.id.freqStandby).equals("121.50") && text(R.id.squawk).equals("7200"), 10000);

    // push-to-talk from the simulator: the recognised words are said, then sent to the server
    say(sim, "request taxi");
    waitFor("You Say", () -> text(R.id.sendingText).startsWith("You Say:request taxi"), 5000);
    waitFor("the server's echo", () -> got(sim, r -> r.startsWith("{") && r.contains("\"request taxi\"") && r.contains("\"0000\"")), 20000);

    // the frequency list: a station's row becomes the simulator's standby
    waitFor("stations", () -> NetworkAPI.api.dataCollector.hasFrequencies(), 10000);
    radio.showFreq((View) null);
    MainLoop.run(500);
    RecyclerView rows = ((DialogFragment) radio.getSupportFragmentManager().findFragmentByTag("frequencies"))
        .requireDialog().findViewById(R.id.my_recycler_view);
    for (int i = 0; i < rows.getChildCount(); i++)
      if (((TextView) rows.getChildAt(i).findViewById(R.id.freq_data)).getText().toString().equals("118.40"))
        rows.getChildAt(i).performClick();
    waitFor("tuned", () -> text(R.id.freqStandby).equals("118.40"), 10000);

    // remote commands: ACARS text goes to the server; a phrase taught by "commands:" runs its command
    sim.send("doCommand:sendAcars:REQUEST CLEARANCE");
    waitFor("ACARS echo", () -> got(sim, r -> r.contains("\"REQUEST CLEARANCE\"")), 20000);
    sim.send("commands:[{\"recognise\":\"landing lights\",\"command\":\"sim/lights/landing_lights_on\"}]");
    waitFor("taught", () -> NetworkAPI.api.customCommands.has("landing lights"), 5000);
    say(sim, "landing lights");
    waitFor("custom command", () -> got(sim, r -> r.equals("cmd:sim/lights/landing_lights_on")), 20000);

    // the dial turned back by 50 degrees steps the simulator's radio back and snaps to -90 degrees
    turnDial(100, 11);
    assertEquals(-90, radio.findViewById(R.id.r_newFreq).getRotation(), 0);
    waitFor("previous station", () -> got(sim, r -> r.equals("cmd:AutoATC/PrevCom")), 10000);

    // the server's traffic reaches the simulator's AI link: id, lat, lon, alt, pitch, roll, heading, gear, throttle, airframe
    waitFor("AI plane", () -> !sim.aiPlanes.isEmpty(), 60000);
    String[] plane = sim.aiPlanes.get(0).split(" ");
    assertEquals(10, plane.length);
    assertTrue(Math.abs(Double.parseDouble(plane[1]) - 44.8) < 0.3 && Math.abs(Double.parseDouble(plane[2]) - 20.3) < 0.5);
    assertTrue(plane[3], Math.abs(Double.parseDouble(plane[3]) - 3000 / 3.3) < 1 || Math.abs(Double.parseDouble(plane[3]) - 1500 / 3.3) < 1);
    assertTrue(plane[9], plane[9].equals("B738") || plane[9].equals("C172"));

    // the simulator closes: the radio says so and the AI planes are cleared
    radio.togglePwr(radio.findViewById(R.id.btnPwr));
    waitFor("power off", () -> got(sim, r -> r.equals("cmd:sim/radios/power_com1_off")), 10000);
    sim.stop();
    waitFor("disconnected", () -> NetworkAPI.api.getWindowtext().contains("Simulator disconnected"), 10000);
    assertTrue(NetworkAPI.api.planeScans.getAllScans().isEmpty());

    // the screen left for good stops its message page's loop; opened again, it builds its own radio panel
    LogWindowFragment log = LogWindowFragment.f;
    screen.pause().stop().destroy();
    assertFalse(((Handler) ReflectionHelpers.getField(log, "handler")).hasCallbacks(log));
    radio = MainLoop.setup(Robolectric.buildActivity(MainActivity.class, screen.getIntent())).get();
    assertSame(radio, radio.findViewById(R.id.freqLive).getContext());
  }
}
