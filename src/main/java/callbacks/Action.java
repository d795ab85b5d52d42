package callbacks;

import kotlin.jvm.functions.Function0;

/** A function of no arguments; it is also a kotlin () -> R. */
public interface Action extends Function0 {
    @Override
    Object invoke();
}
