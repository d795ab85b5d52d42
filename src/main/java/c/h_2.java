package c;

import kotlin.Unit;

public final class h_2 {
    private h_2() {}

    /** The Unit value. */
    public static final Unit a = Unit.INSTANCE;
}
