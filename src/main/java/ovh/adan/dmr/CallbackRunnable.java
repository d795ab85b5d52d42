package ovh.adan.dmr;

import android.media.ToneGenerator;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * kind fixes the type of arg: 0 needs a ToneGenerator, 1 a FloatingPtt, 2 a File, and any other an
 * Function0. A mismatch throws ClassCastException when run.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object arg;

    public CallbackRunnable(int i, Object obj) {
        this.kind = i;
        this.arg = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DmrService.releaseTone((ToneGenerator) this.arg);
                return;
            case 1:
                FloatingPtt.runKeyRun((FloatingPtt) this.arg);
                return;
            case 2:
                IdDb.refreshFile((File) this.arg);
                return;
            default:
                OdtpClient.runTask((Function0) this.arg);
                return;
        }
    }
}
