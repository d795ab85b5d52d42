/*
 * Speaks short text through the platform TextToSpeech engine. The constructor starts the engine on
 * the application context, and its init callback marks it ready and tries to set the language from
 * Lang. Until then, say drops text rather than queueing it. say reads the voice volume from
 * AppState on each call, and shutdown releases the engine.
 */
package systems.elrinor.poc;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

import ovh.adan.dmr.AppState;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class Announcer {
    /**
     * volatile, so the value written by the init callback is seen by say on whichever thread calls
     * it.
     */
    private volatile boolean ready;
    private TextToSpeech tts;

    public Announcer(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        this.tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public final void onInit(int i) {
                Announcer.onInit(Announcer.this, ctx, i);
            }
        });
    }

    public final boolean getReady() {
        return this.ready;
    }

    public final void say(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        if (!this.ready) {
            return;
        }
        float v = AppState.INSTANCE.getVoiceVolume();
        // API 21 added the speak overload that takes a Bundle; older versions take a string map,
        // so there the volume is passed as text.
        if (Build.VERSION.SDK_INT >= 21) {
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tts");
                throw null;
            }
            Bundle bundle = new Bundle();
            bundle.putFloat("volume", v);
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, null);
            return;
        }
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tts");
            throw null;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("volume", String.valueOf(v));
        // QUEUE_FLUSH: each call cuts off any utterance still playing.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * Errors from shutdown are returned wrapped in a failed Result rather than thrown; success returns
     * Unit.
     */
    public final Object shutdown() {
        Object result;
        try {
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tts");
                throw null;
            }
            textToSpeech.shutdown();
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        return result;
    }

    private static final void onInit(Announcer announcer, Context ctx, int status) {
        // Any status other than SUCCESS leaves say() a no-op.
        announcer.ready = status == TextToSpeech.SUCCESS;
        if (announcer.ready) {
            try {
                TextToSpeech textToSpeech = announcer.tts;
                if (textToSpeech == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tts");
                    throw null;
                }
                textToSpeech.setLanguage(Lang.INSTANCE.locale(ctx));
            } catch (Throwable th) {
                // Choosing the language is best effort; the default voice stays in use.
            }
        }
    }
}
