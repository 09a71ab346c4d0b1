/*
 * Shows the user picker dialog. run posts the work to the handler, so the dialog is built and
 * shown on the handler's thread, and the work then cancels the timer. It reads the session user's
 * id from main and loads that user's admin_users JSON array and selected_user index. It fills a
 * Spinner with the names and attaches UserSelectListener. The database stays open while the dialog
 * is up, because the listener writes through it, and is closed when the dialog is dismissed.
 */
package app.lorvevex.core;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.galnolio.lorvevex.MessagesActivity;
import com.galnolio.lorvevex.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public final class UserSelectTask extends TimerTask {
    public final MessagesActivity activity;
    public final Handler handler;
    /**
     * The timer is cancelled after the first run, so the dialog appears only once even if the task
     * was scheduled to repeat.
     */
    public final Timer timer;

    public UserSelectTask(final MessagesActivity activity, final Handler handler, final Timer timer) {
        this.activity = activity;
        this.handler = handler;
        this.timer = timer;
    }

    @Override
    public final void run() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                final MessagesActivity activity = UserSelectTask.this.activity;

                final AlertDialog.Builder builder = new AlertDialog.Builder(UserSelectTask.this.activity);

                final LayoutInflater inflater = LayoutInflater.from(UserSelectTask.this.activity);
                final View view = inflater.inflate(R.layout.users_select, null);

                final Spinner spinner = (Spinner) view.findViewById(R.id.usersSelectSpinner);

                final SQLiteOpenHelper openHelper = new LorveVexDatabaseHelper(UserSelectTask.this.activity);
                final SQLiteDatabase database = openHelper.getWritableDatabase();

                int sessionUserId = 0;
                // If main has several rows the last one wins; with no rows, the id stays 0.
                Cursor cursor = database.query("main", null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    sessionUserId = cursor.getInt(cursor.getColumnIndexOrThrow("session_user"));
                }
                cursor.close();

                final String userId = String.valueOf(sessionUserId);

                String usersList = "";
                int selectedUser = -1;
                // When no users row matches, usersList stays empty and selectedUser stays -1,
                // which gives an empty picker.
                cursor = database.query("users", null, "_id = ?", new String[]{String.valueOf(sessionUserId)}, null, null, null);
                while (cursor.moveToNext()) {
                    usersList = cursor.getString(cursor.getColumnIndexOrThrow("admin_users"));
                    selectedUser = cursor.getInt(cursor.getColumnIndexOrThrow("selected_user"));
                }
                cursor.close();

                final ArrayList<String> users = new ArrayList<String>();

                if (!usersList.equals("")) {
                    try {
                        final JSONArray jsonArray = new JSONArray(usersList);

                        // getString(0) throws for an empty array, so an array of [] lands in the
                        // catch with an empty list, just as a malformed string does.
                        jsonArray.length();
                        jsonArray.getString(0);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            users.add(jsonArray.getString(i));
                            jsonArray.getString(i);
                        }
                    }
                    catch (JSONException ex) {
                        ex.toString();
                    }
                }

                builder.setTitle(activity.getResources().getString(R.string.users_item_select));
                builder.setCancelable(true);

                builder.setView(view);

                final AlertDialog dialog = builder.create();

                // The adapter lists the names in array order, so a spinner position equals the
                // array index stored as selected_user.
                final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, users);

                spinner.setAdapter(spinnerAdapter);
                spinner.setSelection(selectedUser);

                spinner.setOnItemSelectedListener(new UserSelectListener(activity, selectedUser, database, userId, dialog));
                // Closing here ties the database's life to the dialog, covering both a cancel by
                // the user and the cancel done by UserSelectListener after a change.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(final DialogInterface dismissed) {
                        openHelper.close();
                        database.close();
                    }
                });

                dialog.show();

                timer.cancel();
            }
        });
    }
}
