package p;

/** The ints from first to last. */
public final class c_2 extends a_2 {
    public c_2(int first, int last) {
        super(first, last, 1);
    }
}
