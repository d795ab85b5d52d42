package systems.elrinor.poc;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

// Supplier that forwards to one of two LiteActivity callbacks, chosen by kind.
public final class LiteActionSupplier implements Function0 {
    /**
     * 0 is the setup-save form from the first constructor and 1 the tick-label form from the
     * second. invoke() casts the fields by this value, so each constructor's field layout must match
     * its case.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final LiteActivity activity;
    public final TextView textView;
    public final Object last;

    public LiteActionSupplier(LiteActivity liteActivity, Spinner spinner, EditText editText, EditText editText2, EditText editText3) {
        this.kind = 0;
        this.activity = liteActivity;
        this.first = spinner;
        this.second = editText;
        // The second EditText is kept in textView, and invoke() casts it back to EditText.
        this.textView = editText2;
        this.last = editText3;
    }

    public LiteActionSupplier(Ref.ObjectRef objectHolder, Ref.BooleanRef booleanHolder, LiteActivity liteActivity, TextView textView, Ref.ObjectRef objectHolder2) {
        this.kind = 1;
        this.first = objectHolder;
        this.second = booleanHolder;
        this.activity = liteActivity;
        this.textView = textView;
        this.last = objectHolder2;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return LiteActivity.saveSetup(this.activity, (Spinner) this.first, (EditText) this.second, (EditText) this.textView, (EditText) this.last);
            default:
                return LiteActivity.tickLabel((Ref.ObjectRef) this.first, (Ref.BooleanRef) this.second, this.activity, this.textView, (Ref.ObjectRef) this.last);
        }
    }
}
