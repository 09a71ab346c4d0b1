/*
 * Switches a view between VISIBLE and GONE in step with an animation: phase 1 makes the change
 * when the animation starts, phase 2 when it ends, and any other phase leaves the view alone. A
 * visibility of 1 means VISIBLE and any other value means GONE.
 */
package app.lorvevex.core;

import android.animation.Animator;
import android.view.View;

public final class AnimationVisibilityListener implements Animator.AnimatorListener {
    public final int phase;
    public final View view;
    public final int visibility;

    public AnimationVisibilityListener(final int phase, final View view, final int visibility) {
        this.phase = phase;
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public final void onAnimationCancel(final Animator animation) { }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so a phase 2 change still happens when
        // the animation is cut short.
        if (phase == 2) {
            view.setVisibility((visibility == 1) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onAnimationRepeat(final Animator animation) { }

    @Override
    public final void onAnimationStart(final Animator animation) {
        if (phase == 1) {
            view.setVisibility((visibility == 1) ? View.VISIBLE : View.GONE);
        }
    }
}
