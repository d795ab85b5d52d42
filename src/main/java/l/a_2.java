package l;

/** Action under its other name. */
public interface a_2 extends callbacks.Action {
    Object a();

    @Override
    default Object invoke() {
        return a();
    }
}
