package s;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

/** A regular expression. */
public final class g_2 {
    private final Regex regex;
    public final Pattern a;

    public g_2(String pattern) {
        Intrinsics.checkNotNullParameter(pattern, "pattern");
        this.regex = new Regex(pattern);
        this.a = regex.toPattern();
    }

    /** Whether the pattern matches somewhere in input. */
    public final boolean a(CharSequence input) {
        Intrinsics.checkNotNullParameter(input, "input");
        return regex.containsMatchIn(input);
    }
}
