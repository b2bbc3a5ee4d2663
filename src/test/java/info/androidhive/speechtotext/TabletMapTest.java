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
import org.robolectric.annotation.Config;
import stubs.SimPlugin;

/** The flight screen on a tablet: the moving map beside the radio panel follows the simulator's plane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-xhdpi")
public class TabletMapTest {
  @Test
  public void theMapCentresOnTheSimulatorsPlane() throws Exception {
    MainActivity radio = FlightScreenTest.startRadio();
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
    sim.stop();
  }
}
