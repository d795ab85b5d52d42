package p;

import java.util.Iterator;

/** Walks a progression; c tells whether another value follows. */
public final class b_2 implements Iterator<Integer> {
    private final Iterator<Integer> values;
    public boolean c;

    public b_2(Iterator<Integer> values) {
        this.values = values;
        this.c = values.hasNext();
    }

    @Override
    public boolean hasNext() {
        return c;
    }

    @Override
    public Integer next() {
        Integer value = values.next();
        c = values.hasNext();
        return value;
    }
}
