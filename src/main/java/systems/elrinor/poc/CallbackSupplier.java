package systems.elrinor.poc;

import android.widget.TextView;

// Supplier that forwards to one of two percent-stepper callbacks, chosen by switching_field.
public final class CallbackSupplier implements l.a_2 {
    public final int switching_field;
    public final boolean flag;
    public final LiteActivity activity;
    public final l.l_2 setter;
    public final l.a_2 getter;
    public final TextView textView;
    public final String label;

    /**
     * i picks the direction: 0 steps down, and any other value steps up. Both share the setter,
     * getter, TextView, label and flag, so a down/up pair can be built from the same values.
     */
    public CallbackSupplier(l.l_2 setter, l.a_2 getter, TextView textView, String str, boolean z, LiteActivity liteActivity, int i) {
        this.switching_field = i;
        this.setter = setter;
        this.getter = getter;
        this.textView = textView;
        this.label = str;
        this.flag = z;
        this.activity = liteActivity;
    }

    @Override
    public final Object a() {
        switch (this.switching_field) {
            case 0:
                return LiteActivity.stepPercentDown(this.setter, this.getter, this.textView, this.label, this.flag, this.activity);
            default:
                return LiteActivity.stepPercentUp(this.setter, this.getter, this.textView, this.label, this.flag, this.activity);
        }
    }
}
