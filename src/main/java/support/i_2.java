package support;

/** ObjectHolder under its other name. */
public final class i_2<T> extends ObjectHolder<T> {
}
