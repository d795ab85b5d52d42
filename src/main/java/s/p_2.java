package s;

import kotlin.jvm.internal.Intrinsics;

public abstract class p_2 extends o_2 {
    public static final boolean t(String $this$regionMatches, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter($this$regionMatches, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        // Case-sensitive calls use the four-argument regionMatches; ignoreCase true uses the
        // overload that takes the flag.
        return !ignoreCase ? $this$regionMatches.regionMatches(thisOffset, other, otherOffset, length) : $this$regionMatches.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    public static String u(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        // Every ';' becomes a space; all other characters are kept.
        String replace = str.replace(';', ' ');
        Intrinsics.checkNotNullExpressionValue(replace, "replace(...)");
        return replace;
    }
}
