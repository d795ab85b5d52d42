package c;

import kotlin.jvm.internal.Intrinsics;

/** The result of a call that failed, holding what it threw. */
public final class d_2 {
    public final Throwable a;

    public d_2(Throwable a) {
        Intrinsics.checkNotNullParameter(a, "exception");
        this.a = a;
    }
}
