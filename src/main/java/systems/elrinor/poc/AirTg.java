package systems.elrinor.poc;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class AirTg {
    private final String call;
    private final boolean[] cells;
    private final String name;
    private final boolean on;
    private final int tg;

    public AirTg(int tg, String name, boolean on, String call, boolean[] cells) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(cells, "cells");
        this.tg = tg;
        this.name = name;
        this.on = on;
        this.call = call;
        // cells is kept by reference and returned as is, so later changes to the caller's array
        // show here.
        this.cells = cells;
    }

    public final int getTg() {
        return this.tg;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean getOn() {
        return this.on;
    }

    public final String getCall() {
        return this.call;
    }

    public final boolean[] getCells() {
        return this.cells;
    }

    /**
     * Counts true entries of the list ArraysKt.takeLast builds from cells; AirSlots evicts the idle talkgroup
     * with the lowest value.
     */
    public final int getRecent() {
        List $this$count$iv = ArraysKt.takeLast(this.cells, 10);
        if ($this$count$iv.isEmpty()) {
            return 0;
        }
        int count$iv = 0;
        for (Object element$iv : $this$count$iv) {
            boolean it = ((Boolean) element$iv).booleanValue();
            if (it) {
                count$iv++;
                // Throws rather than returning a wrapped negative count.
                if (count$iv < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        return count$iv;
    }

    /**
     * Counts true entries over the whole cells array.
     */
    public final int getTotal() {
        boolean[] $this$count$iv = this.cells;
        int count$iv = 0;
        int length = $this$count$iv.length;
        for (int i = 0; i < length; i++) {
            boolean element$iv = $this$count$iv[i];
            if (element$iv) {
                count$iv++;
            }
        }
        return count$iv;
    }
}
