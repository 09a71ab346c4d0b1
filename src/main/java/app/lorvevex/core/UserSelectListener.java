/*
 * Reacts to a new choice in the user picker built by UserSelectTask. It stores the chosen index as
 * selected_user in the session's users row and closes the dialog. It then opens LoginActivity with
 * a change_user extra and finishes MessagesActivity.
 */
package app.lorvevex.core;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.galnolio.lorvevex.LoginActivity;
import com.galnolio.lorvevex.MessagesActivity;

public final class UserSelectListener implements AdapterView.OnItemSelectedListener {
    public final MessagesActivity activity;
    public final int position;
    public final SQLiteDatabase database;
    public final String userId;
    public final AlertDialog dialog;

    public UserSelectListener(final MessagesActivity activity, final int position, final SQLiteDatabase database, final String userId, final AlertDialog dialog) {
        this.activity = activity;
        this.position = position;
        this.database = database;
        this.userId = userId;
        this.dialog = dialog;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // A Spinner also reports its initial selection; comparing against the stored index, for
        // example 2 against 2, ignores that report and acts only on a real change.
        if (position != this.position) {
            final ContentValues values = new ContentValues();
            values.put("selected_user", position);
            database.update("users", values, "_id = ?", new String[]{userId});

            // Cancelling dismisses the dialog, and the dismiss listener set by UserSelectTask
            // closes the database, so the update has to come first.
            dialog.cancel();

            final Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("change_user", "1");
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) { }
}
