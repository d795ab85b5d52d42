/*
 * Packages a setter, getter, TextView, label, flag and activity so a percent stepper can be run
 * later with no arguments. invoke() hands all six, in constructor order, to the LiteActivity
 * method chosen by kind and returns its result.
 */
package systems.elrinor.poc;

import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Supplier that forwards to one of two percent-stepper callbacks, chosen by kind.
public final class CallbackSupplier implements Function0 {
    public final int kind;
    public final boolean flag;
    public final LiteActivity activity;
    public final Function1 setter;
    public final Function0 getter;
    public final TextView textView;
    public final String label;

    public CallbackSupplier(Function1 setter, Function0 getter, TextView textView, String str, boolean z, LiteActivity liteActivity, int kind) {
        this.kind = kind;
        this.setter = setter;
        this.getter = getter;
        this.textView = textView;
        this.label = str;
        this.flag = z;
        this.activity = liteActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return LiteActivity.stepPercentDown(this.setter, this.getter, this.textView, this.label, this.flag, this.activity);
            // Any kind but 0 steps up, so only 0 reaches stepPercentDown.
            default:
                return LiteActivity.stepPercentUp(this.setter, this.getter, this.textView, this.label, this.flag, this.activity);
        }
    }
}
