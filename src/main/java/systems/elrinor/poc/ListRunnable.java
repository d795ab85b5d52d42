/*
 * Defers a LiteActivity call that takes a list and the activity until run() is called.
 */
package systems.elrinor.poc;

import java.util.List;

// Runnable that forwards to one of two LiteActivity callbacks, chosen by kind.
public final class ListRunnable implements Runnable {
    public final int kind;
    public final List list;
    public final LiteActivity activity;

    /**
     * The argument order picks the callback. Activity first gives kind 0, and list first gives
     * kind 1. Both forms store the same two fields.
     */
    public ListRunnable(LiteActivity liteActivity, List list) {
        this.kind = 0;
        this.activity = liteActivity;
        this.list = list;
    }

    public ListRunnable(List list, LiteActivity liteActivity) {
        this.kind = 1;
        this.list = list;
        this.activity = liteActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LiteActivity.storeMasters(this.list, this.activity);
                return;
            default:
                LiteActivity.applyLookupResults(this.list, this.activity);
                return;
        }
    }
}
