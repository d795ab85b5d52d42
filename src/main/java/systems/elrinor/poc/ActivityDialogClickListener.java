package systems.elrinor.poc;

import android.content.DialogInterface;

// Dialog button listener that forwards to one of two LiteActivity callbacks, chosen by switching_field.
public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int switching_field;
    public final LiteActivity activity;

    /**
     * Pass 0 for the positive button. Every non-zero value falls to the negative callback, not
     * only 1.
     */
    public ActivityDialogClickListener(LiteActivity liteActivity, int i) {
        this.switching_field = i;
        this.activity = liteActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.switching_field) {
            case 0:
                LiteActivity.onAccessibilityPositive(this.activity, dialogInterface, i);
                return;
            default:
                LiteActivity.onAccessibilityNegative(this.activity, dialogInterface, i);
                return;
        }
    }
}
