package support;

/** An int that a callback can change for its creator. */
public final class IntHolder {
    public int element;
}
