package util.audio;

import android.content.Context;

// SKELETON (issue 5): replaced by the real class
public class MorseCodePlayer {
    public MorseCodePlayer(Context context, String text) { }
    public void execute() { }
    public static void cancelPlayback() { }
}
