package filewalk;

import callbacks.Action;

/** The values that GeneratorIterator walks: the first comes from source. */
public final class LineIterable {
    public final Action source;

    public LineIterable(Action source) {
        this.source = source;
    }
}
