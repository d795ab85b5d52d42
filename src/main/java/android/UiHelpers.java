package android;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public final class UiHelpers {
    private UiHelpers() {}

    /** Speaks text at once, cutting off what is playing; params as the API 21 form takes them. */
    public static int speakUtterance(TextToSpeech tts, String text, Bundle params) {
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, null);
    }
}
