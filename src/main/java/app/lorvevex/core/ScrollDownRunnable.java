/*
 * Scrolls a ScrollView to the bottom of its content when run; fullScroll also moves focus to the
 * lowest focusable view, if there is one.
 */
package app.lorvevex.core;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollDownRunnable implements Runnable {
    public final ScrollView scrollView;

    public ScrollDownRunnable(final ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
