/*
 * Exercises FloatingPtt's overlay in Robolectric. show() returns false until both the floatPtt
 * setting and the overlay permission are present. It then adds one view to the WindowManager, with
 * alpha taken from floatAlpha as a percentage. Touching the second child sends PTT down and up to
 * DmrService. Dragging the first child moves the window by the pointer's offset without starting
 * any service, and hide() removes the view.
 */
package ovh.adan.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import systems.elrinor.poc.Store;

@RunWith(RobolectricTestRunner.class)
public class FloatingPttTest {
    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are 0. The event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void showHoldDragHide() {
        Application app = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        FloatingPtt fp = new FloatingPtt(app);
        ShadowSettings.setCanDrawOverlays(true);
        assertFalse("setting off: nothing shown", fp.show());
        new Store(app).setFloatPtt(true);
        // An alpha of 60 becomes 0.6 on the window's layout params.
        new Store(app).setFloatAlpha(60);
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse("no overlay permission: nothing shown", fp.show());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(fp.show());
        ShadowWindowManagerImpl swm = Shadow.extract(wm);
        assertEquals(1, swm.getViews().size());
        ViewGroup root = (ViewGroup) swm.getViews().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(0.6f, lp.alpha, 0.001f);

        View grip = root.getChildAt(1);
        touch(grip, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(DmrService.ACTION_PTT_DOWN, shadowOf(app).getNextStartedService().getAction());
        touch(grip, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(DmrService.ACTION_PTT_UP, shadowOf(app).getNextStartedService().getAction());

        View handle = root.getChildAt(0);
        int x0 = lp.x, y0 = lp.y;
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_MOVE, 45, 25);
        lp = (WindowManager.LayoutParams) root.getLayoutParams();
        // The move from (5, 5) to (45, 25) shifts x by 40 and y by 20.
        assertEquals(x0 + 40, lp.x);
        assertEquals(y0 + 20, lp.y);
        // Dragging must not send PTT down or up.
        assertEquals(null, shadowOf(app).getNextStartedService());

        fp.hide();
        assertTrue(swm.getViews().isEmpty());
    }
}
