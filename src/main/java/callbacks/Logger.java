package callbacks;

import kotlin.jvm.functions.Function1;

/** A function of one argument; it is also a kotlin (T) -> R. */
public interface Logger extends Function1 {
    Object log(Object m);

    @Override
    default Object invoke(Object m) {
        return log(m);
    }
}
