/*
 * Command-line entry that runs LaunchScreen through JUnitCore. The first argument becomes
 * launch.millis and the second becomes launch.png; the launcher prints any failure traces and
 * exits with status 0 on success, 1 otherwise.
 */
package org.galtarel.atctrans.loop;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** java -cp <test classpath> [-Datc.api=<ATC server url>] org.galtarel.atctrans.loop.Launcher [ms] [png file] */
public final class Launcher {
  public static void main(String[] args) {
    long t0 = System.nanoTime();
    // Set before the run starts, so that Robolectric sees it when it loads.
    System.setProperty("robolectric.usePreinstrumentedJars", "false");   // as the pom's surefire argLine
    if (args.length > 0) System.setProperty("launch.millis", args[0]);
    if (args.length > 1) System.setProperty("launch.png", args[1]);
    Result result = JUnitCore.runClasses(LaunchScreen.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.out.printf("launcher: %s in %d ms%n", result.wasSuccessful() ? "ok" : "FAILED", (System.nanoTime() - t0) / 1_000_000);
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
