package d;

import kotlin.collections.MapsKt;
import kotlin.text.CharsKt;

public final class b_2 {
    private b_2() {}

    /** Throws when radix is outside 2..36; returns it. */
    public static int a(int radix) {
        return CharsKt.checkRadix(radix);
    }

    /** The initial capacity of a hash map that holds expectedSize entries. */
    public static int l(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static int e(int value, int min, int max) {
        return CloseUtils.coerceIn(value, min, max);
    }
}
