/*
 * Launches the activity that the package manager gives as the app's launch intent, runs it for a
 * stretch of real time, then saves a screenshot and prints its view tree and timings. System
 * properties drive it: atc.api points both server URLs at the given address, launch.millis sets
 * the run time (3000 ms by default) and launch.png sets the output file.
 */
package org.galtarel.atctrans.loop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import java.io.File;
import networking.NetworkProperties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Run by Launcher.main (not by surefire): launches the LAUNCHER activity, runs it, screenshots it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {
  @Test public void launch() throws Exception {
    long t0 = System.nanoTime();
    String api = System.getProperty("atc.api");   // the ATC server's stand-in (stubs/AtcServer.java)
    if (api != null) NetworkProperties.api = NetworkProperties.api_fallback = api;
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // asSubclass throws ClassCastException if the launcher component is not an Activity.
    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = MainLoop.setup(Robolectric.buildActivity(cls, intent)).get();
    long t1 = System.nanoTime();
    // Each 100 ms step advances the main loop 100 ms and then sleeps 100 ms, so the default 3000
    // ms gives 30 steps.
    for (long ms = Long.getLong("launch.millis", 3000); ms > 0; ms -= 100) {   // real time for the network threads
      MainLoop.run(100);
      Thread.sleep(100);
    }
    long t2 = System.nanoTime();
    File png = Screens.png(activity.getWindow().getDecorView(), new File(System.getProperty("launch.png", "target/launch.png")));
    System.out.print(Screens.tree(activity.getWindow().getDecorView()));
    // Simulated uptime is the loop's clock, while the three real durations come from the nanoTime
    // marks t0, t1 and t2.
    System.out.printf("launched %s, simulated uptime %d ms, screenshot %s (%d bytes); real: setup %d ms, run %d ms, screenshot %d ms%n",
        cls.getName(), SystemClock.uptimeMillis(), png, png.length(),
        (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000, (System.nanoTime() - t2) / 1_000_000);
  }
}
