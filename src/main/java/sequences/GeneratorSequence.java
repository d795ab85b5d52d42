package sequences;

import kotlin.jvm.functions.Function0;

/** The values that GeneratorIterator walks: the first comes from source. */
public final class GeneratorSequence {
    public final Function0 source;

    public GeneratorSequence(Function0 source) {
        this.source = source;
    }
}
