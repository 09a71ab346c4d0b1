/*
 * Handles a tap on the call button of DataViewActivity. It looks up the details of the activity's
 * selected entry and shows an indefinite error Snackbar when there is no phone number. It asks for
 * the CALL_PHONE permission when that is missing, and otherwise places the call directly with
 * ACTION_CALL.
 */
package app.lorvevex.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.galnolio.lorvevex.DataViewActivity;
import com.galnolio.lorvevex.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

public final class CallNumberClickListener implements View.OnClickListener {
    public final DataViewActivity activity;

    public CallNumberClickListener(final DataViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        final int id = activity.selectedId;
        final HashMap<String, String> details = activity.messageDetails.get(id);

        String phoneNumber;
        // A missing details map and a null or empty number get the same Snackbar; its OK action
        // uses DismissClickListener, and the Snackbar still closes when that action is tapped.
        if (details != null) {
            phoneNumber = details.get("phoneNumber");
            if (phoneNumber == null || phoneNumber.equals("")) {
                final Snackbar snackbar = Snackbar.make(activity.mapView, activity.getString(R.string.phone_call_button_error), Snackbar.LENGTH_INDEFINITE);
                snackbar.setActionTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.buttonBackColorActive2));
                snackbar.setAction(activity.getText(R.string.message_ok), new DismissClickListener());
                snackbar.show();

                return;
            }
        }
        else {
            final Snackbar snackbar = Snackbar.make(activity.mapView, activity.getString(R.string.phone_call_button_error), Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.buttonBackColorActive2));
            snackbar.setAction(activity.getText(R.string.message_ok), new DismissClickListener());
            snackbar.show();

            return;
        }

        // Without the permission no call is placed; the request only prompts the user, so a second
        // tap is needed once the permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 3);
            return;
        }

        // ACTION_CALL dials at once without showing the dialer, which is why the CALL_PHONE check
        // has to come before it.
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        activity.startActivity(intent);
    }
}
