/*
 * Routes touch events on a view to FloatingPtt: kind 0 goes to handleGrip, and any other kind goes
 * to handleDrag.
 */
package ovh.adan.dmr;

import android.view.MotionEvent;
import android.view.View;

public final class FloatingPttTouchListener implements View.OnTouchListener {
    public final int kind;
    public final FloatingPtt ptt;

    public FloatingPttTouchListener(FloatingPtt floatingPtt, int i) {
        this.kind = i;
        this.ptt = floatingPtt;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                return FloatingPtt.handleGrip(this.ptt, view, motionEvent);
            default:
                return FloatingPtt.handleDrag(this.ptt, view, motionEvent);
        }
    }
}
