package s;

import java.util.regex.Matcher;

import kotlin.jvm.internal.Intrinsics;

/** A match of a regular expression in input. */
public final class e_2 {
    private final Matcher matcher;
    private final CharSequence input;

    public e_2(Matcher matcher, CharSequence input) {
        Intrinsics.checkNotNullParameter(matcher, "matcher");
        Intrinsics.checkNotNullParameter(input, "input");
        this.matcher = matcher;
        this.input = input;
    }

    /** The next match after this one in the same input, or null. */
    public final e_2 next() {
        int end = matcher.end();
        // After an empty match the search moves one on, so the same spot is not found again.
        int from = end == matcher.start() ? end + 1 : end;
        if (from > input.length()) {
            return null;
        }
        Matcher following = matcher.pattern().matcher(input);
        return following.find(from) ? new e_2(following, input) : null;
    }
}
