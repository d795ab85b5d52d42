/*
 * Sends each touch event on a view to one of two LiteActivity handlers and returns that handler's
 * boolean, which tells Android whether the event was consumed.
 */
package systems.elrinor.poc;

import android.view.MotionEvent;
import android.view.View;

// Touch listener that forwards to one of two LiteActivity callbacks, chosen by kind.
public final class LiteTouchListener implements View.OnTouchListener {
    public final int kind;
    public final LiteActivity activity;

    public LiteTouchListener(LiteActivity liteActivity, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                return LiteActivity.onPttTouch(this.activity, view, motionEvent);
            // Any kind other than 0 uses the area handler.
            default:
                return LiteActivity.onPttAreaTouch(this.activity, view, motionEvent);
        }
    }
}
