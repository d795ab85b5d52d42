package m;

/** A boolean that a callback can change for its creator. */
public final class g_2 {
    public boolean element;
}
