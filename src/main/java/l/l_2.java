package l;

/** Logger under its other name. */
public interface l_2 extends callbacks.Logger {
    Object b(Object obj);

    @Override
    default Object log(Object obj) {
        return b(obj);
    }
}
