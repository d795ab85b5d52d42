package systems.elrinor.poc;

import android.view.MotionEvent;
import android.view.View;

// Touch listener that forwards to one of two LiteActivity callbacks, chosen by switching_field.
public final class LiteTouchListener implements View.OnTouchListener {
    public final int switching_field;
    public final LiteActivity activity;

    public LiteTouchListener(LiteActivity liteActivity, int i) {
        this.switching_field = i;
        this.activity = liteActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.switching_field) {
            case 0:
                return LiteActivity.onPttTouch(this.activity, view, motionEvent);
            default:
                return LiteActivity.onPttAreaTouch(this.activity, view, motionEvent);
        }
    }
}
