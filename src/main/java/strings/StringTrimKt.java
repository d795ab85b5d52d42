package strings;

import kotlin.text.StringsKt;

public final class StringTrimKt {
    private StringTrimKt() {}

    /** The first n characters of s. */
    public static String take(int n, String s) {
        return StringsKt.take(s, n);
    }

    /** s without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }
}
