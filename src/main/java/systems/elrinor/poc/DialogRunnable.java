/*
 * Defers one of five LiteActivity callbacks until run() is called, carrying the activity plus two
 * untyped values. The constructor used decides what first and second hold. run() casts them by
 * kind, so values that do not match their case throw ClassCastException when the task runs, not
 * when it is built.
 */
package systems.elrinor.poc;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Ref;

// Runnable that forwards to one of several LiteActivity callbacks, chosen by kind.
public final class DialogRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final LiteActivity activity;

    /**
     * This form fixes kind to 4, which run() reaches only through its default branch, with the
     * dialog in first and the list in second.
     */
    public DialogRunnable(AlertDialog alertDialog, ArrayList arrayList, LiteActivity liteActivity) {
        this.kind = 4;
        this.first = alertDialog;
        this.second = arrayList;
        this.activity = liteActivity;
    }

    /**
     * For indexes 0-2 the argument types depend on kind. 0 needs an ObjectRef and a List, 1 a TextView and
     * a File, and 2 a TextView and an Exception.
     */
    public DialogRunnable(Object obj, LiteActivity liteActivity, Object obj2, int kind) {
        this.kind = kind;
        this.first = obj;
        this.activity = liteActivity;
        this.second = obj2;
    }

    /**
     * Kind 3 keeps the TextView in first and the dialog in second, and run() passes them as
     * activity, TextView, dialog.
     */
    public DialogRunnable(LiteActivity liteActivity, TextView textView, AlertDialog alertDialog) {
        this.kind = 3;
        this.activity = liteActivity;
        this.first = textView;
        this.second = alertDialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds above 3, and any negative kind given to the general constructor, fall to the
        // default case and cast first to AlertDialog.
        switch (this.kind) {
            case 0:
                LiteActivity.applyListResult((Ref.ObjectRef) this.first, this.activity, (List) this.second);
                return;
            case 1:
                LiteActivity.onUpdateDownloaded((TextView) this.first, this.activity, (File) this.second);
                return;
            case 2:
                LiteActivity.onUpdateFailed((TextView) this.first, this.activity, (Exception) this.second);
                return;
            case 3:
                LiteActivity.onPttScanProgress(this.activity, (TextView) this.first, (AlertDialog) this.second);
                return;
            default:
                LiteActivity.onPttScanDone((AlertDialog) this.first, (ArrayList) this.second, this.activity);
                return;
        }
    }
}
