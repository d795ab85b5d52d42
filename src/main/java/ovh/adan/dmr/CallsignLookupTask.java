/*
 * A Function0 that defers one of two calls: fetching a callsign from an index and a string, or
 * selecting a talkgroup in a LiteActivity and showing it.
 */
package ovh.adan.dmr;

import systems.elrinor.poc.LiteActivity;

import kotlin.jvm.functions.Function0;

public final class CallsignLookupTask implements Function0 {
    public final int kind;
    public final int index;
    public final Object query;

    /**
     * kind is fixed by the constructor used, never passed in. This keeps query's actual type
     * matched to the cast in invoke().
     */
    public CallsignLookupTask(int i, String obj) {
        this.kind = 0;
        this.index = i;
        this.query = obj;
    }

    public CallsignLookupTask(LiteActivity liteActivity, int i) {
        this.kind = 1;
        this.query = liteActivity;
        this.index = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return CallsignLookup.fetchCallsign(this.index, (String) this.query);
            default:
                return LiteActivity.selectTgAndShow((LiteActivity) this.query, this.index);
        }
    }
}
