/*
 * Binds a source string and a HashMap so that one of three PttScan calls can later be applied to a
 * single String argument. Kind selects the call, and its result is returned unchanged.
 */
package systems.elrinor.poc;

import java.util.HashMap;

import kotlin.jvm.functions.Function1;

// Function that forwards to one of three PttScan callbacks, chosen by kind.
public final class PttKeyFunction implements Function1 {
    public final int kind;
    public final String source;
    public final HashMap map;

    public PttKeyFunction(String str, HashMap hashMap, int kind) {
        this.kind = kind;
        this.source = str;
        this.map = hashMap;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return PttScan.ptt(this.source, this.map, (String) obj);
            case 1:
                return PttScan.recordSource(this.source, this.map, (String) obj);
            // Kind 2 and any other value outside 0 and 1 end up here.
            default:
                return PttScan.captureSnapshotEntry(this.source, this.map, (String) obj);
        }
    }
}
