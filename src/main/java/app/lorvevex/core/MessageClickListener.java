/*
 * Opens a message from the list in MessagesActivity. It reads the message id stored in the row's
 * tag, resets the row's background colour and pauses the alarm sound if it is playing. It then
 * marks the message as read in the database and starts DataViewActivity with the id as the "id"
 * extra.
 */
package app.lorvevex.core;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import com.galnolio.lorvevex.DataViewActivity;
import com.galnolio.lorvevex.MessagesActivity;
import com.galnolio.lorvevex.R;

import androidx.core.content.ContextCompat;

public final class MessageClickListener implements View.OnClickListener {
    public final MessagesActivity activity;

    public MessageClickListener(final MessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        // The tag must hold an Integer under R.id.message_id; if the tag is missing, the unboxing
        // cast throws.
        final int messageId = (int) v.getTag(R.id.message_id);

        v.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.messages_table_background_color));

        if (activity.soundOn) {
            if (activity.alarmPlayer.isPlaying()) {
                activity.alarmPlayer.pause();
            }
        }

        final MessagesActivity messagesActivity = activity;

        final SQLiteOpenHelper openHelper = new LorveVexDatabaseHelper(messagesActivity);
        final SQLiteDatabase database = openHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("read_state", 1);
        // The row is marked read before the next screen starts; an id with no matching row changes
        // nothing.
        database.update("messages", values, "_id = ?", new String[]{String.valueOf(messageId)});
        openHelper.close();
        database.close();

        final Intent intent = new Intent(messagesActivity, DataViewActivity.class);
        intent.putExtra("id", messageId);
        messagesActivity.startActivity(intent);
    }
}
