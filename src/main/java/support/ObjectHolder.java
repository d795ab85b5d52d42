package support;

/** A value that a callback can change for its creator. */
public class ObjectHolder<T> {
    public T element;
}
