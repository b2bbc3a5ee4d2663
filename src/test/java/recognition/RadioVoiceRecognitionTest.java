/*
 * Checks the text that ListeningActivity_old's updateRMS builds for the speech level while
 * transmitting. The Transmitting subclass gives the screen a progress bar and sets the broadcast
 * as lit after the parent's onCreate. It also ignores voice commands. The test feeds updateRMS two
 * levels in turn and reads tText after each.
 */
package recognition;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.ProgressBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The radio's voice recognition on the earlier listening screen: the level shown while transmitting. */
@RunWith(RobolectricTestRunner.class)
public class RadioVoiceRecognitionTest {
    public static class Transmitting extends ListeningActivity_old {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            barRMS = new ProgressBar(this);
            localBroadcastLit = true;
        }

        @Override
        public void processVoiceCommands(String... voiceCommands) {
        }
    }

    @Test
    public void levelsAfterAFirstQuietOneAreShown() {
        // Only create() is run, which is enough for onCreate to set up the bar and the lit flag.
        Transmitting radio = Robolectric.buildActivity(Transmitting.class).create().get();
        radio.updateRMS(1.5f);
        // The first level, 1.5, shows only the "(T)" marker; the following 2.5 must add six dots.
        assertEquals("(T)", radio.tText);
        radio.updateRMS(2.5f);
        assertEquals("(T)......", radio.tText);
    }
}
