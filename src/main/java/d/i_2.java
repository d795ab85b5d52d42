package d;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class i_2 {
    private i_2() {}

    public static boolean t(Object[] array, Object element) {
        return ArraysKt.contains(array, element);
    }

    /** The element at index, or null when index is outside the array. */
    public static Object x(Object[] array, int index) {
        return ArraysKt.getOrNull(array, index);
    }

    /** The last 10 cells, oldest first: the recent activity that AirTg counts and AirGridView draws. */
    public static List<Boolean> A(boolean[] cells) {
        return ArraysKt.takeLast(cells, 10);
    }
}
