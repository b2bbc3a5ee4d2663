/*
 * Pairs a text-to-speech Voice with a name, which toString returns so it displays as that name.
 */
package activities;

import android.speech.tts.Voice;

class VoiceInfo {
    String name;
    Voice voice;

    public VoiceInfo(String name, Voice voice) {
        this.name = name;
        this.voice = voice;
    }

    @Override
    public String toString() {
        return name;
    }
}
