package strings;

import callbacks.Logger;

public final class SequenceOps {
    private SequenceOps() {}

    /** From one match (s.e_2) to the next one in the same input, or null. */
    public static final Logger next = match -> ((s.e_2) match).next();
}
