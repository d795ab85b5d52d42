package d;

import kotlin.ranges.RangesKt;

public final class CloseUtils {
    private CloseUtils() {}

    /** value clamped to min..max. */
    public static int coerceIn(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
