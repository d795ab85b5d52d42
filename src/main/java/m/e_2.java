package m;

import kotlin.jvm.internal.Intrinsics;

/** Null checks under a short name; each hands on to kotlin's Intrinsics. */
public final class e_2 {
    private e_2() {}

    /** A parameter that must not be null. */
    public static void e(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** An expression (a platform call's result) that must not be null. */
    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /** Throws the error of a lateinit property read before it is set. */
    public static void g(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }
}
