package systems.elrinor.poc;

import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Supplier and function that forward to LiteActivity callbacks, chosen by kind.
public final class TextViewFunction implements Function1, Function0 {
    public final int kind;
    public final LiteActivity activity;
    public final TextView textView;

    public TextViewFunction(TextView textView, LiteActivity liteActivity, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
        this.textView = textView;
    }

    /**
     * invoke() gives the text colour for 2 and the background colour for every other value.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 2:
                return LiteActivity.headerTextColor(this.activity, this.textView);
            default:
                return LiteActivity.headerBackgroundColor(this.activity, this.textView);
        }
    }

    /**
     * invoke(obj) unboxes an Integer for 0, so null throws, and casts to String otherwise. One index
     * drives both methods, so it means different things in each.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return LiteActivity.onUpdateProgress(this.textView, this.activity, ((Integer) obj).intValue());
            default:
                return LiteActivity.onPttScanLine(this.activity, this.textView, (String) obj);
        }
    }
}
