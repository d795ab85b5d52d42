package systems.elrinor.poc;

import java.util.HashMap;

import kotlin.jvm.functions.Function1;

// Function that forwards to one of three PttScan callbacks, chosen by switching_field.
public final class PttKeyFunction implements Function1 {
    public final int switching_field;
    public final String source;
    public final HashMap map;

    /**
     * i picks the PttScan call: 0 is ptt, 1 is recordSource, and anything else is
     * captureSnapshotEntry. All three share source, map and the String argument.
     */
    public PttKeyFunction(String str, HashMap hashMap, int i) {
        this.switching_field = i;
        this.source = str;
        this.map = hashMap;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.switching_field) {
            case 0:
                return PttScan.ptt(this.source, this.map, (String) obj);
            case 1:
                return PttScan.recordSource(this.source, this.map, (String) obj);
            default:
                return PttScan.captureSnapshotEntry(this.source, this.map, (String) obj);
        }
    }
}
