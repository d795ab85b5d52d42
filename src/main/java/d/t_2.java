package d;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class t_2 {
    private t_2() {}

    /** The empty map. */
    public static final Map a = MapsKt.emptyMap();
}
