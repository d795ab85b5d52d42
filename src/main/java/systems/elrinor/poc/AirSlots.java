package systems.elrinor.poc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

/**
 * Keeps talkgroups in fixed cells so a tile does not move while its talkgroup stays in rows.
 */
public final class AirSlots {
    private Integer[] slots;

    public AirSlots(int size) {
        this.slots = new Integer[size];
    }

    public final Integer[] getSlots() {
        return this.slots;
    }

    /**
     * A size change discards every assignment; the same size keeps them all.
     */
    public final void resize(int size) {
        if (size != this.slots.length) {
            this.slots = new Integer[size];
        }
    }

    /**
     * Mutates and returns the same slots array. Rows are placed in list order, so earlier rows
     * claim free cells first.
     */
    public final Integer[] update(List<AirTg> rows) {
        Intrinsics.checkNotNullParameter(rows, "rows");
        AirSlots $this$update_u24lambda_u242 = this;
        Iterable $this$associateBy$iv = rows;
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(rows, 10));
        LinkedHashMap destination$iv$iv = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Object element$iv$iv : $this$associateBy$iv) {
            AirTg it = (AirTg) element$iv$iv;
            destination$iv$iv.put(Integer.valueOf(it.getTg()), element$iv$iv);
        }
        LinkedHashMap byTg = destination$iv$iv;
        int size = $this$update_u24lambda_u242.slots.length;
        // Cells whose talkgroup is gone from rows are freed first, so new rows can reuse them in
        // the same pass.
        for (int i = 0; i < size; i++) {
            Integer num = $this$update_u24lambda_u242.slots[i];
            if (num != null) {
                Integer num2 = num;
                if (!byTg.containsKey(num2)) {
                    $this$update_u24lambda_u242.slots[i] = null;
                }
            }
        }
        for (AirTg t : rows) {
            if (!ArraysKt.contains($this$update_u24lambda_u242.slots, t.getTg())) {
                Integer[] $this$indexOfFirst$iv = $this$update_u24lambda_u242.slots;
                int i2 = 0;
                int length = $this$indexOfFirst$iv.length;
                int i3 = 0;
                while (true) {
                    if (i3 < length) {
                        Integer it2 = $this$indexOfFirst$iv[i3];
                        if (it2 == null) {
                            i2 = i3;
                            break;
                        } else {
                            i3++;
                        }
                    } else {
                        i2 = -1;
                        break;
                    }
                }
                // Lowest free cell. When none is free, only a talkgroup that is on may evict; an
                // idle newcomer gets no cell.
                int empty = i2;
                if (empty >= 0) {
                    $this$update_u24lambda_u242.slots[empty] = Integer.valueOf(t.getTg());
                } else if (t.getOn()) {
                    // No free slot: replace the least active idle talkgroup.
                    AirSlots $this$update_u24lambda_u242_u24lambda_u244 = $this$update_u24lambda_u242;
                    Integer[] $this$indexOfLast$iv = $this$update_u24lambda_u242.slots;
                    Intrinsics.checkNotNullParameter($this$indexOfLast$iv, "<this>");
                    IntProgression $this$filterIndexedTo$iv$iv = new IntRange(0, $this$indexOfLast$iv.length - 1);
                    ArrayList destination$iv$iv2 = new ArrayList();
                    Iterator it3 = $this$filterIndexedTo$iv$iv.iterator();
                    while (it3.hasNext()) {
                        int item$iv$iv = ((Number) it3.next()).intValue();
                        AirTg r = (AirTg) byTg.get($this$update_u24lambda_u242_u24lambda_u244.slots[item$iv$iv]);
                        // Candidates are cells holding an idle talkgroup from rows; empty cells
                        // look up null and are excluded.
                        if (r != null ? !r.getOn() : false) {
                            destination$iv$iv2.add(Integer.valueOf(item$iv$iv));
                        }
                    }
                    Iterator iterator2 = destination$iv$iv2.iterator();
                    Object minIndex;
                    if (iterator2.hasNext()) {
                        Object elem$iv = iterator2.next();
                        if (!iterator2.hasNext()) {
                            minIndex = elem$iv;
                        } else {
                            int it4 = ((Number) elem$iv).intValue();
                            // This lookup finds a row because the filter above already found it.
                            Object r2 = byTg.get($this$update_u24lambda_u242_u24lambda_u244.slots[it4]);
                            Intrinsics.checkNotNull(r2);
                            Object minInList = elem$iv;
                            int minV = ((AirTg) r2).getRecent();
                            while (iterator2.hasNext()) {
                                Object e$iv = iterator2.next();
                                int i5 = ((Number) e$iv).intValue();
                                Object r3 = byTg.get($this$update_u24lambda_u242_u24lambda_u244.slots[i5]);
                                Intrinsics.checkNotNull(r3);
                                int recent = ((AirTg) r3).getRecent();
                                // The strict comparison keeps the lowest-index cell on a tie.
                                // Example: cells [10, 20, 30] with 10 on, 20 idle at recent 2 and
                                // 30 idle at recent 0; a new on talkgroup takes cell 2.
                                if (minV > recent) {
                                    minInList = e$iv;
                                    minV = recent;
                                }
                            }
                            minIndex = minInList;
                        }
                    } else {
                        minIndex = null;
                    }
                    Integer redistributed = (Integer) minIndex;
                    // With no idle candidate every cell is on air, and the newcomer is dropped.
                    if (redistributed != null) {
                        int ri = redistributed.intValue();
                        $this$update_u24lambda_u242.slots[ri] = Integer.valueOf(t.getTg());
                    }
                }
            }
        }
        return $this$update_u24lambda_u242.slots;
    }
}
