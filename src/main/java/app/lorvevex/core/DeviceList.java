package app.lorvevex.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The session user's trackers, read once: imeiList and nameList are parallel, in tracker row
 * order, so index i in both lists refers to the same tracker.
 */
public final class DeviceList {
    public final ArrayList<String> imeiList = new ArrayList<>();
    public final ArrayList<String> nameList = new ArrayList<>();

    public DeviceList(Context context) {
        final LorveVexDatabaseHelper databaseHelper = new LorveVexDatabaseHelper(context);
        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int userId = 0;
        Cursor cursor = database.query("main", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            userId = cursor.getInt(cursor.getColumnIndexOrThrow("session_user"));
        }
        cursor.close();
        cursor = database.query("trackers", null, "user_id = ?", new String[]{String.valueOf(userId)},
                null, null, "_id asc");
        while (cursor.moveToNext()) {
            imeiList.add(cursor.getString(cursor.getColumnIndexOrThrow("imei")));
            nameList.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        cursor.close();
        databaseHelper.close();
    }
}
