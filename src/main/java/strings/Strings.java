package strings;

import kotlin.jvm.internal.Intrinsics;

public abstract class Strings extends StringNumbers {
    public static final boolean regionMatches(String text, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        // Case-sensitive calls use the four-argument regionMatches; ignoreCase true uses the
        // overload that takes the flag.
        return !ignoreCase ? text.regionMatches(thisOffset, other, otherOffset, length) : text.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    public static String semicolonsToSpaces(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        // Every ';' becomes a space; all other characters are kept.
        return str.replace(';', ' ');
    }
}
