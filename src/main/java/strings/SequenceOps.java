package strings;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

public final class SequenceOps {
    private SequenceOps() {}

    /** From one match to the next one in the same input, or null. */
    public static final Function1 next = match -> ((MatchResult) match).next();
}
