package d;

import kotlin.collections.CollectionsKt;

public final class m_2 {
    private m_2() {}

    /** The size of a collection, or 10 for any other iterable. */
    public static int u(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
