/*
 * Forwards each ValueAnimator frame to one of three static Bubble update methods, chosen by kind.
 * It passes the animator through, so the chosen method can read the animator's current value.
 */
package ovh.adan.dmr;

import android.animation.ValueAnimator;

public final class BubbleAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    /**
     * 0 selects the fuse update, 1 the breath update, and every other value the ring alpha update.
     */
    public final int kind;
    public final Bubble bubble;

    public BubbleAnimatorListener(Bubble bubble, int i) {
        this.kind = i;
        this.bubble = bubble;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0:
                Bubble.updateFuse(this.bubble, valueAnimator);
                return;
            case 1:
                Bubble.updateBreath(this.bubble, valueAnimator);
                return;
            default:
                Bubble.updateRingAlpha(this.bubble, valueAnimator);
                return;
        }
    }
}
