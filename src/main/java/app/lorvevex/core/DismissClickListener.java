/*
 * Click handler with an empty body; the Snackbar closes itself when its action is tapped.
 */
package app.lorvevex.core;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    @Override
    public final void onClick(final View v) { }
}
