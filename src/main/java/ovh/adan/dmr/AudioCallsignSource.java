package ovh.adan.dmr;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * The type of source depends on the interface used: invoke() needs a DmrAudio and invoke(message) needs an
 * IntRef. The wrong one throws ClassCastException.
 */
public final class AudioCallsignSource implements Function1, Function0 {
    public final Object source;

    public AudioCallsignSource(Object obj) {
        this.source = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return DmrAudio.runPlayLoop((DmrAudio) this.source);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object message) {
        String line = (String) message;
        Ref.IntRef result = (Ref.IntRef) this.source;
        return CallsignLookup.loadLine(result, line);
    }
}
