package s;

public abstract class p_2 extends o_2 {
    public static final boolean t(String $this$regionMatches, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        m.e_2.e($this$regionMatches, "<this>");
        m.e_2.e(other, "other");
        // Case-sensitive calls use the four-argument regionMatches; ignoreCase true uses the
        // overload that takes the flag.
        return !ignoreCase ? $this$regionMatches.regionMatches(thisOffset, other, otherOffset, length) : $this$regionMatches.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    public static String u(String str) {
        m.e_2.e(str, "<this>");
        // Every ';' becomes a space; all other characters are kept.
        String replace = str.replace(';', ' ');
        m.e_2.d(replace, "replace(...)");
        return replace;
    }
}
