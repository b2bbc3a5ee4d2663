package instruments.opengles.engine;

import android.app.Activity;

/**
 * Stand-in for the OpenGL instrument renderer's asset loader, which is not rebuilt here: there are
 * no models to load, so the activity's assets are not taken.
 */
public class ContentUtils {
    public static void provideAssets(Activity activity) {
    }
}
