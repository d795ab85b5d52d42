/*
 * Routes a click on a dialog item to a LiteActivity handler, passing the list captured at
 * construction, the dialog and the clicked index i unchanged. Kind picks the handler.
 */
package systems.elrinor.poc;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

// Dialog item listener that forwards to one of three LiteActivity callbacks, chosen by kind.
public final class ListDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LiteActivity activity;
    public final List list;

    public ListDialogClickListener(LiteActivity liteActivity, List list, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
        this.list = list;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                LiteActivity.onPttKeyPicked(this.activity, this.list, dialogInterface, i);
                return;
            case 1:
                LiteActivity.onCallsignPicked(this.activity, this.list, dialogInterface, i);
                return;
            default:
                // The default branch casts the list to ArrayList, so kinds other than 0 and 1 need
                // an ArrayList, and any other List type throws ClassCastException here.
                LiteActivity.onCountryPicked(this.activity, (ArrayList) this.list, dialogInterface, i);
                return;
        }
    }
}
