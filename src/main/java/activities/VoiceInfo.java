package activities;

import android.speech.tts.Voice;

class VoiceInfo {
    String name;
    Voice v;

    public VoiceInfo(String name, Voice v) {
        this.name = name;
        this.v = v;
    }

    @Override
    public String toString() {
        return name;
    }
}
