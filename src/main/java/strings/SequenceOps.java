package strings;

import callbacks.Logger;

import kotlin.text.MatchResult;

public final class SequenceOps {
    private SequenceOps() {}

    /** From one match to the next one in the same input, or null. */
    public static final Logger next = match -> ((MatchResult) match).next();
}
