package s;

import kotlin.text.StringsKt;

public final class h_2 extends p_2 {
    private h_2() {}

    /** The part before the first delimiter, or all of s when it has none. */
    public static String K(String s, String delimiter) {
        m.e_2.e(s, "<this>");
        m.e_2.e(delimiter, "delimiter");
        return StringsKt.substringBefore(s, delimiter, s);
    }

    /** The part after the first " · ", or "" when there is none (a label's detail). */
    public static String H(String s) {
        m.e_2.e(s, "<this>");
        return StringsKt.substringAfter(s, " · ", "");
    }

    /** The first n characters of s. */
    public static String L(int n, String s) {
        m.e_2.e(s, "<this>");
        return StringsKt.take(s, n);
    }

    public static CharSequence M(CharSequence s) {
        m.e_2.e(s, "<this>");
        return StringsKt.trim(s);
    }
}
