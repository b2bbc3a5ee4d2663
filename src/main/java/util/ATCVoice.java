package util;

import android.app.Activity;
import java.io.File;

// SKELETON (issue 5): replaced by the real class
public class ATCVoice {
    public ATCVoice(Activity activity) { }
    public void play(String stationId, String text, double range) { }
    public File play(String stationId, String text, boolean toFile, double range) { return null; }
    public void stop() { }
}
