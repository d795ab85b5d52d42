/*
 * Routes a dialog button press to a LiteActivity handler together with the EditText captured at
 * construction. The activity, the text field, the dialog and the button index are passed on
 * unchanged, and kind picks which handler receives them.
 */
package systems.elrinor.poc;

import android.content.DialogInterface;
import android.widget.EditText;

// Dialog button listener that forwards to one of three LiteActivity callbacks, chosen by kind.
public final class EditDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LiteActivity activity;
    public final EditText editText;

    public EditDialogClickListener(LiteActivity liteActivity, EditText editText, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
        this.editText = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                LiteActivity.onSetupConfirm(this.activity, this.editText, dialogInterface, i);
                return;
            case 1:
                LiteActivity.onTalkgroupEntered(this.activity, this.editText, dialogInterface, i);
                return;
            // Kind 2 and every other value outside 0 and 1 reach onPrivateCallEntered.
            default:
                LiteActivity.onPrivateCallEntered(this.activity, this.editText, dialogInterface, i);
                return;
        }
    }
}
