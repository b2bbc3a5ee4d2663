package util;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The voices of ATC, the co-pilot and the ground-school phrases, spoken with TextToSpeech. Each
 * station id has its own pitch and rate; with audioDistort a far station sounds lower and slower.
 * play blocks its thread until the text is spoken, or until a time-out when the engine never calls
 * back, so it is called off the main thread.
 */
public class ATCVoice {
    private final Context context;
    private final TextToSpeech tts;
    private final CountDownLatch initialised = new CountDownLatch(1);
    private final Map<String, CountDownLatch> pending = new ConcurrentHashMap<String, CountDownLatch>();
    private final Set<String> failed = ConcurrentHashMap.newKeySet();
    private final AtomicInteger utterances = new AtomicInteger();

    public ATCVoice(Activity activity) {
        context = activity.getApplicationContext();
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS)
                    tts.setLanguage(Locale.US);
                initialised.countDown();
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finished(utteranceId, true);
            }

            @Override
            public void onError(String utteranceId) {
                finished(utteranceId, false);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                finished(utteranceId, false);
            }
        });
    }

    private void finished(String utteranceId, boolean done) {
        CountDownLatch latch = pending.get(utteranceId);
        if (latch == null)
            return;
        if (!done)
            failed.add(utteranceId);
        latch.countDown();
    }

    public void play(String stationId, String text, double range) {
        speak(stationId, text, range, null);
    }

    /**
     * With toFile, the speech is synthesized to a new WAV file in the cache, which is returned
     * (null when synthesis fails); the caller deletes it.
     */
    public File play(String stationId, String text, boolean toFile, double range) {
        if (!toFile) {
            play(stationId, text, range);
            return null;
        }
        try {
            File file = File.createTempFile("atc", ".wav", context.getCacheDir());
            if (speak(stationId, text, range, file))
                return file;
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void stop() {
        tts.stop();
        for (String utteranceId : pending.keySet())
            finished(utteranceId, false);
    }

    /**
     * True once the engine reports the text done; false when it refuses it, reports an error or a
     * stop, or does not finish in time (5 s, plus 0.2 s a character).
     */
    private boolean speak(String stationId, String text, double range, File file) {
        String utteranceId = "atc" + utterances.incrementAndGet();
        CountDownLatch latch = new CountDownLatch(1);
        pending.put(utteranceId, latch);
        try {
            initialised.await(5, TimeUnit.SECONDS);
            int result;
            synchronized (tts) {
                setVoice(stationId, range);
                if (file == null)
                    result = tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
                else
                    result = tts.synthesizeToFile(text, null, file, utteranceId);
            }
            return result == TextToSpeech.SUCCESS
                    && latch.await(5000 + 200L * text.length(), TimeUnit.MILLISECONDS)
                    && !failed.contains(utteranceId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            pending.remove(utteranceId);
            failed.remove(utteranceId);
        }
    }

    /**
     * Pitch 0.8 to 1.2 and rate 0.9 to 1.1 from the station id's hash. With audioDistort, the range
     * lowers both, fully from 100 on.
     */
    private void setVoice(String stationId, double range) {
        int hash = stationId.hashCode();
        float pitch = 0.8f + (hash & 0xff) / 637.5f;
        float rate = 0.9f + ((hash >> 8) & 0xff) / 1275f;
        if (PlaneData.audioDistort) {
            float far = (float) Math.min(Math.max(range, 0), 100) / 100;
            pitch *= 1 - 0.2f * far;
            rate *= 0.95f - 0.15f * far;
        }
        tts.setPitch(pitch);
        tts.setSpeechRate(rate);
    }
}
