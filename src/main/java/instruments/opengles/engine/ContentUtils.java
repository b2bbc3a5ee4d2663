package instruments.opengles.engine;

import android.app.Activity;

// SKELETON (issue 8): replaced by the stand-in
public class ContentUtils {
    public static void provideAssets(Activity activity) { }
}
