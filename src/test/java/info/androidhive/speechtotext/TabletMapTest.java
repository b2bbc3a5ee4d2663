package info.androidhive.speechtotext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.galtarel.atctrans.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import stubs.SimPlugin;

/** The flight screen on a tablet: the moving map beside the radio panel follows the simulator's plane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-xhdpi")
public class TabletMapTest {
  @Test
  public void theMapCentresOnTheSimulatorsPlane() throws Exception {
    ActivityController<MainActivity> screen = FlightScreenTest.startRadio();
    MainActivity radio = screen.get();
    WebView map = radio.findViewById(R.id.map_surfaceTablet);
    assertEquals("file:///android_asset/map.html", shadowOf(map).getLastLoadedUrl());

    SimPlugin sim = new SimPlugin(3123);
    new Thread(sim).start();
    FlightScreenTest.waitFor("connected", () -> ((TextView) radio.findViewById(R.id.squawk)).getText().toString().equals("1200"), 20000);
    radio.findViewById(R.id.centerMapTablet).performClick();
    String script = shadowOf(map).getLastEvaluatedJavascript();
    Matcher centre = Pattern.compile("window\\.mapObject\\.setView\\(\\[(.+), (.+)\\]\\);\n").matcher(script);
    assertTrue(script, centre.matches());
    // the stand-in's plane starts at 44.8205, 20.2917 and flies about 0.03 degrees a minute
    assertEquals(44.8205, Double.parseDouble(centre.group(1)), 0.05);
    assertEquals(20.2917, Double.parseDouble(centre.group(2)), 0.05);

    // the panel's redraw (every 20 s) sends the traffic to the map while the radar page was never opened;
    // the user's plane goes last
    Pattern user = Pattern.compile("(?s)cacheOldItems\\(\\);\nitems=.*\\{([^{}]*\"user\":true[^{}]*)\\}\\];\nbeacons=.*");
    FlightScreenTest.waitFor("traffic on the map", () -> {
      Matcher last = user.matcher(shadowOf(map).getLastEvaluatedJavascript());
      return last.matches() && last.group(1).contains("\"lat\":\"44.8");
    }, 40000);
    screen.pause().resume();   // leaving the screen and coming back redraws the map
    sim.stop();
  }
}
