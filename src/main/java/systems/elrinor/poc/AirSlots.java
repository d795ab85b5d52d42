/*
 * Keeps a fixed-length array that maps grid cells to talkgroup numbers and changes as few cells as
 * it can when the row list changes. update first clears cells whose talkgroup is no longer in
 * rows. It then walks the rows in order and puts each unplaced talkgroup in the first empty cell;
 * when no cell is empty and the talkgroup is on, it takes the cell of the idle talkgroup with the
 * lowest getRecent. update returns the same array that getSlots holds.
 */
package systems.elrinor.poc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public final class AirSlots {
    private Integer[] slots;

    public AirSlots(int size) {
        this.slots = new Integer[size];
    }

    public final Integer[] getSlots() {
        return this.slots;
    }

    /**
     * A different size discards every assignment; the same size keeps them.
     */
    public final void resize(int size) {
        if (size != this.slots.length) {
            this.slots = new Integer[size];
        }
    }

    public final Integer[] update(List<AirTg> rows) {
        Intrinsics.checkNotNullParameter(rows, "rows");
        LinkedHashMap byTg = new LinkedHashMap();
        for (AirTg row : rows) {
            byTg.put(Integer.valueOf(row.getTg()), row);
        }
        int size = this.slots.length;
        for (int i = 0; i < size; i++) {
            Integer num = this.slots[i];
            if (num != null) {
                if (!byTg.containsKey(num)) {
                    this.slots[i] = null;
                }
            }
        }
        // Rows earlier in the list claim empty cells first; an off talkgroup with no empty cell
        // stays unplaced.
        for (AirTg t : rows) {
            if (!ArraysKt.contains(this.slots, t.getTg())) {
                Integer[] cells = this.slots;
                int firstFree = 0;
                int length = cells.length;
                int i = 0;
                while (true) {
                    if (i < length) {
                        Integer slot = cells[i];
                        if (slot == null) {
                            firstFree = i;
                            break;
                        } else {
                            i++;
                        }
                    } else {
                        firstFree = -1;
                        break;
                    }
                }
                int empty = firstFree;
                if (empty >= 0) {
                    this.slots[empty] = Integer.valueOf(t.getTg());
                } else if (t.getOn()) {
                    // No free slot: replace the least active idle talkgroup.
                    Integer[] all = this.slots;
                    Intrinsics.checkNotNullParameter(all, "<this>");
                    IntProgression indices = new IntRange(0, all.length - 1);
                    ArrayList idle = new ArrayList();
                    Iterator it3 = indices.iterator();
                    while (it3.hasNext()) {
                        int cellIndex = ((Number) it3.next()).intValue();
                        AirTg r = (AirTg) byTg.get(this.slots[cellIndex]);
                        // Cells holding an on talkgroup are never taken; every cell holds a number
                        // here, since none was empty.
                        if (r != null ? !r.getOn() : false) {
                            idle.add(Integer.valueOf(cellIndex));
                        }
                    }
                    Iterator iterator2 = idle.iterator();
                    Object minIndex;
                    if (iterator2.hasNext()) {
                        Object first = iterator2.next();
                        if (!iterator2.hasNext()) {
                            minIndex = first;
                        } else {
                            int firstCell = ((Number) first).intValue();
                            Object r2 = byTg.get(this.slots[firstCell]);
                            Intrinsics.checkNotNull(r2);
                            Object minInList = first;
                            int minV = ((AirTg) r2).getRecent();
                            while (iterator2.hasNext()) {
                                Object candidate = iterator2.next();
                                int candidateCell = ((Number) candidate).intValue();
                                Object r3 = byTg.get(this.slots[candidateCell]);
                                Intrinsics.checkNotNull(r3);
                                int recent = ((AirTg) r3).getRecent();
                                // Strict comparison keeps the lowest index on ties. Example: cells
                                // [10,20,30] with 10 idle at recent 3, 20 idle at recent 1 and 30
                                // on; the new on talkgroup 40 replaces 20, giving [10,40,30].
                                if (minV > recent) {
                                    minInList = candidate;
                                    minV = recent;
                                }
                            }
                            minIndex = minInList;
                        }
                    } else {
                        minIndex = null;
                    }
                    Integer redistributed = (Integer) minIndex;
                    // With no idle cell, the new talkgroup is not shown. An evicted talkgroup is
                    // off, so if it comes later in rows it finds no empty cell and stays unplaced.
                    if (redistributed != null) {
                        int ri = redistributed.intValue();
                        this.slots[ri] = Integer.valueOf(t.getTg());
                    }
                }
            }
        }
        return this.slots;
    }
}
