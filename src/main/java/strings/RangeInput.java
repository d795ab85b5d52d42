package strings;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;

/**
 * What DelimitedRangeIterator splits: the text, the most pieces (0 for no limit), and the search
 * that gives the next delimiter's index and length from a start index, or null.
 */
public final class RangeInput {
    public final CharSequence text;
    public final int limit;
    public final Function2<CharSequence, Integer, Pair<Integer, Integer>> nextMatch;

    public RangeInput(CharSequence text, int limit, Function2<CharSequence, Integer, Pair<Integer, Integer>> nextMatch) {
        this.text = text;
        this.limit = limit;
        this.nextMatch = nextMatch;
    }
}
