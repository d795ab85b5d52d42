/*
 * Holds one talkgroup for the grid: its number, name, call, whether it is on, and a boolean
 * activity history in cells, whose last entry AirGridView draws brightest. getRecent counts the
 * true entries in the last 10, and getTotal counts them across the whole history.
 */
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

    /**
     * Returns the stored array itself, so a caller's changes show in later counts and drawing.
     */
    public final boolean[] getCells() {
        return this.cells;
    }

    /**
     * Counts true entries of the list ArraysKt.takeLast builds from cells; AirSlots evicts the idle talkgroup
     * with the lowest value.
     */
    public final int getRecent() {
        List recent = ArraysKt.takeLast(this.cells, 10);
        if (recent.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (Object cell : recent) {
            boolean on = ((Boolean) cell).booleanValue();
            if (on) {
                count++;
                if (count < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        return count;
    }

    /**
     * Example: 15 cells with true only at the first and last positions give getTotal 2 but
     * getRecent 1, because getRecent looks only at the last 10.
     */
    public final int getTotal() {
        boolean[] cells = this.cells;
        int count = 0;
        int length = cells.length;
        for (int i = 0; i < length; i++) {
            boolean cell = cells[i];
            if (cell) {
                count++;
            }
        }
        return count;
    }
}
