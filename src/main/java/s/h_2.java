package s;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class h_2 extends p_2 {
    private h_2() {}

    /** The part before the first delimiter, or all of s when it has none. */
    public static String K(String s, String delimiter) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        Intrinsics.checkNotNullParameter(delimiter, "delimiter");
        return StringsKt.substringBefore(s, delimiter, s);
    }

    /** The part after the first " · ", or "" when there is none (a label's detail). */
    public static String H(String s) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        return StringsKt.substringAfter(s, " · ", "");
    }

    /** The first n characters of s. */
    public static String L(int n, String s) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        return StringsKt.take(s, n);
    }

    public static CharSequence M(CharSequence s) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        return StringsKt.trim(s);
    }
}
