/*
 * Builds a 200 ms slide of a view's translationX from fromX to toX but does not start it; the
 * caller starts animatorSet. AnimationVisibilityListener then shows or hides the view at the start
 * or the end, depending on phase.
 */
package app.lorvevex.core;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public final class TranslateAnimator {
    public AnimatorSet animatorSet;

    public TranslateAnimator(final View view, final float fromX, final float toX, final int phase, final int visibility) {
        final ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationX", new float[] { fromX, toX });

        animation.setDuration(200L);

        (this.animatorSet = new AnimatorSet()).play(animation);
        animatorSet.addListener(new AnimationVisibilityListener(phase, view, visibility));
    }
}
