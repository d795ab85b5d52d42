/*
 * Routes a dialog button press to a static LiteActivity handler, passing the activity, the dialog
 * and the button index through unchanged. The kind fixed at construction selects the handler.
 */
package systems.elrinor.poc;

import android.content.DialogInterface;

// Dialog button listener that forwards to one of two LiteActivity callbacks, chosen by kind.
public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LiteActivity activity;

    public ActivityDialogClickListener(LiteActivity liteActivity, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                LiteActivity.onAccessibilityPositive(this.activity, dialogInterface, i);
                return;
            // Every kind other than 0 lands here, so an unexpected kind reaches the negative
            // handler instead of failing.
            default:
                LiteActivity.onAccessibilityNegative(this.activity, dialogInterface, i);
                return;
        }
    }
}
