/*
 * Runs ATCVoice, the voice player of a new PlaneData, against Robolectric's shadow text-to-speech
 * engine. Speaking blocks until the engine reports the utterance done, and synthesising to a file
 * returns the file, or null when the engine rejects the request. Setup reports the engine
 * initialised before any play call.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ATCVoiceTest {
    ATCVoice voice;
    ShadowTextToSpeech tts;

    @Before
    public void engineReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        voice = new PlaneData(PreferenceManager.getDefaultSharedPreferences(activity), activity).voicePlayer;
        // Taken right after PlaneData is built, so the last engine created is the one its voice
        // player uses.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void stationMessageIsSpokenAndPlayReturnsWhenDone() throws Exception {
        // Runs on its own thread because play blocks; its last argument is the time-out that the
        // final check expects it not to reach.
        Thread speaker = new Thread(() -> voice.play("lybe_twr", "speedbird 1 2 tower roger", 10));
        long start = System.currentTimeMillis();
        speaker.start();
        speaker.join(300);
        // After 300 ms play must not have returned, since no done report has been delivered yet.
        assertTrue("waits for the engine's done", speaker.isAlive());
        // the engine reports "done" on the main looper
        while (speaker.isAlive() && System.currentTimeMillis() - start < 20000) {
            // Running the main looper's pending tasks delivers the done report; the loop gives up
            // after 20 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            speaker.join(10);
        }
        assertFalse(speaker.isAlive());
        assertEquals("speedbird 1 2 tower roger", tts.getLastSpokenText());
        assertTrue("returned on done, not on the time-out", System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void synthesisToFileGivesTheFileOrNullWhenRejected() throws Exception {
        tts.simulateSynthesizeToFileResult(TextToSpeech.ERROR_INVALID_REQUEST);
        // With the fourth argument true the text goes to a file, and a rejected synthesis yields
        // null.
        assertNull(voice.play("tower", "cleared to land", true, 10));

        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        File wav = voice.play("tower", "cleared to land", true, 10);
        assertEquals("cleared to land", new String(Files.readAllBytes(wav.toPath())).trim());
    }
}
