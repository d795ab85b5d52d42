package callbacks;

import kotlin.jvm.functions.Function2;

/** A function of two arguments, such as the AppState listener; it is also a kotlin (A, B) -> R. */
public interface Factory extends Function2 {
    @Override
    Object invoke(Object a, Object b);
}
