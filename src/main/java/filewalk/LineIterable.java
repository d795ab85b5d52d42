package filewalk;

import kotlin.jvm.functions.Function0;

/** The values that GeneratorIterator walks: the first comes from source. */
public final class LineIterable {
    public final Function0 source;

    public LineIterable(Function0 source) {
        this.source = source;
    }
}
