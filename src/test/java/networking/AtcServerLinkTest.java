package networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.Initial_Activity;
import activities.recyclers.views.FlightPlansView;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.galtarel.atctrans.loop.MainLoop;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.AtcServer;
import util.Base64;
import util.DataCollector;
import util.json.JSONArray;
import util.json.JSONObject;

/** The app's link to the ATC server, run against its stand-in (stubs/AtcServer.java). */
@RunWith(RobolectricTestRunner.class)
public class AtcServerLinkTest {
  static String server;

  @Before
  public void pointTheAppAtTheStandIn() throws Exception {
    if (server == null) server = AtcServer.start(0);
    NetworkProperties.api = NetworkProperties.api_fallback = server;
    // The URL, the enabled flag and the API object are reset before each test so that no earlier
    // test's state carries into the next lookup.
    NetworkProperties.url = null;
    NetworkProperties.enabled = false;
    NetworkAPI.api = null;
  }

  static Initial_Activity startApp() {
    Initial_Activity home = MainLoop.setup(Robolectric.buildActivity(Initial_Activity.class)).get();
    assertTrue(MainLoop.runUntil(() -> server.equals(NetworkAPI.api.getURL()), 10000));
    return home;
  }

  /**
   * Searches the view tree depth first for a TextView whose whole text equals the given string, so
   * "Ready" matches only a label reading exactly "Ready".
   */
  static boolean shows(View v, String text) {
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
      if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
    return false;
  }

  @Test
  public void findingTheApiSetsItsUrlAndVersionsAndTheHomeScreenSaysReady() {
    Initial_Activity home = startApp();
    assertTrue(MainLoop.runUntil(() -> shows(home.getWindow().getDecorView(), "Ready"), 5000));
    home.showAbout(null);
    String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    assertTrue(about, about.contains("API: 0.8.7\nPlatform: AtcServer stand-in\nVFR Support: 1.0\nIFR Support: 1.0"));
    // the server's clock is UTC now: no offset, at any hour of the day
    assertTrue(Math.floorMod(NetworkAPI.api.hourOffset * 60 + NetworkAPI.api.minOffset + 1, 1440) <= 1);
  }

  @Test
  public void aPlaneDataRoundTripGivesTheCollectorItsFrequencies() {
    startApp();
    // A new DataCollector replaces the API's own, so hasFrequencies can only become true from this
    // round trip's answer.
    DataCollector collector = NetworkAPI.api.dataCollector = new DataCollector();
    JSONObject data = NetworkAPI.api.planeData.getPlaneData();
    data.put("seen", 0);
    data.put("msg", new JSONArray());
    // The plane data, with "seen" set to 0 and an empty "msg" array, goes as a Base64-encoded
    // third argument of a planeData request to the found URL.
    new GetMethod(null, false).execute(NetworkAPI.api.getURL(), "planeData", Base64.encodeString(data.toString()));
    assertTrue(MainLoop.runUntil(collector::hasFrequencies, 10000));
    // Index 3 is the fourth frequency entry, which is expected to be the tower, with name and
    // value joined by a space.
    JSONObject tower = collector.getFrequencies().get(3);
    assertEquals("N44E020 Tower 118.40", tower.getString("name") + " " + tower.getString("val"));
    assertEquals("44.5", collector.navaids.getJSONObject(0).getString("lat"));
  }

  @Test
  public void filingAFlightPlanReplacesTheStoredPlanWithTheFiledOne() {
    startApp();
    // A single stored plan whose departTime is 23:59; viewFlightPlan(0) below opens it.
    FlightPlansView.flightPlans = new JSONArray(
        "[{\"name\":\"flight plan 1\",\"data\":\"2020-01-01--23:59\",\"guid\":\"g1\",\"planData\":{\"departTime\":\"23:59\",\"route_text\":\"\"}}]");
    FlightPlansView plans = Robolectric.buildActivity(FlightPlansView.class).setup().get();
    plans.viewFlightPlan(0);
    // The positive button of the latest dialog files the plan, and the wait ends once the
    // in-memory list's first plan gains "filedAt".
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(MainLoop.runUntil(() -> FlightPlansView.flightPlans.getJSONObject(0).has("filedAt"), 10000));
    // The copy persisted under "flightPlans" in shared preferences must also show the result
    // "Filed", keep the guid and have a "data" value of the form yyyy-mm-dd--23:59.
    JSONObject filed = new JSONArray(NetworkAPI.api.sharedPref.getString("flightPlans", "[]")).getJSONObject(0);
    assertEquals("Filed", filed.getString("result"));
    assertEquals("g1", filed.getString("guid"));
    assertTrue(filed.getString("data"), filed.getString("data").matches("\\d{4}-\\d\\d-\\d\\d--23:59"));
  }

  @Test
  public void withTheServerDownTheSignalIsLostWithoutACrashUntilItIsBack() throws Exception {
    // Binding port 0 and closing the socket yields a port with nothing listening, so both URLs
    // fail to connect.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    NetworkProperties.api = "http://127.0.0.1:" + port + "/api";
    NetworkProperties.api_fallback = "http://127.0.0.1:" + port + "/fallback";
    Initial_Activity home = MainLoop.setup(Robolectric.buildActivity(Initial_Activity.class)).get();
    // After failing with both URLs, the app is expected to have switched NetworkProperties.api to
    // the fallback.
    assertTrue(MainLoop.runUntil(() -> NetworkProperties.api.endsWith("/fallback"), 10000));
    assertEquals(null, NetworkAPI.api.getURL());
    assertTrue(NetworkAPI.api.isOffline());
    assertFalse(home.isFinishing());
    AtcServer.start(port);
    assertTrue(MainLoop.runUntil(() -> NetworkProperties.api_fallback.equals(NetworkAPI.api.getURL()), 10000));
  }

  @Test
  public void whileTheServerFailsTheAppAsksAgainOneRequestAtATime() throws Exception {
    // asked counts requests, open counts those in progress, and most keeps the highest value open
    // reached.
    AtomicInteger asked = new AtomicInteger(), open = new AtomicInteger(), most = new AtomicInteger();
    HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    failing.setExecutor(Executors.newCachedThreadPool());
    failing.createContext("/", x -> {
      asked.incrementAndGet();
      most.accumulateAndGet(open.incrementAndGet(), Math::max);
      // Each request is held for 200 ms before its 503 answer, so any overlapping request would
      // push most to 2 or more.
      try { Thread.sleep(200); } catch (InterruptedException e) { }
      open.decrementAndGet();
      x.sendResponseHeaders(503, -1);
      x.close();
    });
    failing.start();
    NetworkProperties.api = NetworkProperties.api_fallback = "http://127.0.0.1:" + failing.getAddress().getPort() + "/api";
    MainLoop.setup(Robolectric.buildActivity(Initial_Activity.class));
    // Five requests of at least 200 ms each take at least 1 s, which fits well within the 10 s
    // wait.
    assertTrue(MainLoop.runUntil(() -> asked.get() >= 5, 10000));
    failing.stop(0);
    // A peak of 1 means the app never had two requests in flight at once.
    assertEquals(1, most.get());
  }
}
