package collections;

import kotlin.collections.ArraysKt;

public final class ArrayUtils {
    private ArrayUtils() {}

    /** first followed by second, in a new array. */
    public static byte[] concat(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }

    /** The bytes from index from up to, not including, to. */
    public static byte[] copyOfRange(byte[] array, int from, int to) {
        return ArraysKt.copyOfRange(array, from, to);
    }

    /** Clears the cells from index from up to, not including, to. */
    public static void fill(Object[] array, int from, int to) {
        ArraysKt.fill(array, null, from, to);
    }
}
