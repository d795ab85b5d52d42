/*
 * Packs a target, an argument and an integer kind into one Runnable, so a single class can stand
 * for five different posted calls into AppState and LiteActivity. run() casts target and arg to
 * whatever types the selected call needs.
 */
package ovh.adan.dmr;

import android.widget.TextView;

import systems.elrinor.poc.AirGridView;
import systems.elrinor.poc.LiteActivity;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class ActionRunnable implements Runnable {
    /**
     * Values 0 to 3 select a call by case; any other value, such as 4, goes to refreshMasters.
     */
    public final int kind;
    public final Object arg;
    public final Object target;

    /**
     * The parameters come in the order target, then arg. Swapping them makes the casts in run()
     * throw ClassCastException.
     */
    public ActionRunnable(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.arg = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AppState.notifyListener((Function2) this.target, (String) this.arg);
                return;
            case 1:
                LiteActivity.lookupCallsign((LiteActivity) this.target, (String) this.arg);
                return;
            case 2:
                LiteActivity.refreshAirGrid((LiteActivity) this.target, (AirGridView) this.arg);
                return;
            case 3:
                LiteActivity.setTextOf((TextView) this.target, (String) this.arg);
                return;
            default:
                // Unlike the other branches, this one passes arg before target.
                LiteActivity.refreshMasters((Ref.ObjectRef) this.arg, (LiteActivity) this.target);
                return;
        }
    }
}
