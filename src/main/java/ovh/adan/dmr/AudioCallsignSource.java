package ovh.adan.dmr;

import callbacks.Logger;

import callbacks.Action;

import kotlin.jvm.internal.Ref;

/**
 * The type of source depends on the interface used: invoke needs a DmrAudio and log needs an
 * IntRef. The wrong one throws ClassCastException.
 */
public final class AudioCallsignSource implements Logger, Action {
    public final Object source;

    public AudioCallsignSource(Object obj) {
        this.source = obj;
    }

    @Override // callbacks.Action
    public Object invoke() {
        return DmrAudio.runPlayLoop((DmrAudio) this.source);
    }

    @Override // callbacks.Logger
    public Object log(Object message) {
        String line = (String) message;
        Ref.IntRef result = (Ref.IntRef) this.source;
        return CallsignLookup.loadLine(result, line);
    }
}
