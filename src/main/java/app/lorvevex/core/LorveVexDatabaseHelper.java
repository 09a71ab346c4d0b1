/*
 * Creates lorvevex.db at schema version 3, with tables for the session, users, groups, trackers
 * and received messages. Any version change rebuilds the whole schema.
 */
package app.lorvevex.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LorveVexDatabaseHelper extends SQLiteOpenHelper {
    public LorveVexDatabaseHelper(Context context) {
        super(context, "lorvevex.db", null, 3);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // main holds the logged-in user's id in session_user, which UserSelectTask reads to find
        // the current row in users.
        db.execSQL("CREATE TABLE main (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_user INTEGER, last_message_time TEXT);");

        // admin_users holds a JSON array of the names shown in the user picker, and selected_user
        // holds the index chosen there.
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT, password TEXT, token TEXT, session_imei TEXT, admin_users TEXT, admin_params TEXT, selected_user INTEGER, alarm_data TEXT, apart_num INTEGER,apart_num_pass TEXT, cam_name TEXT, cam_type INT);");

        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT, group_color TEXT);");

        db.execSQL("CREATE TABLE trackers (_id INTEGER PRIMARY KEY AUTOINCREMENT, imei TEXT, name TEXT, lat TEXT, lng TEXT, time TEXT, phone_number TEXT, group_id INTEGER, user_id INTEGER);");

        // MessageClickListener sets read_state to 1 when a message is opened.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, db_time TEXT,  message_time TEXT, read_state INTEGER, update_state INTEGER, imei TEXT, name TEXT, time TEXT, lat TEXT, lng TEXT, ad TEXT, s TEXT, n TEXT, t TEXT, ko TEXT, a TEXT, l TEXT, u TEXT, v TEXT, user_id INTEGER);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All five tables are dropped and rebuilt empty, so stored logins, trackers and messages
        // are lost rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + "main");
        db.execSQL("DROP TABLE IF EXISTS " + "users");
        db.execSQL("DROP TABLE IF EXISTS " + "groups");
        db.execSQL("DROP TABLE IF EXISTS " + "trackers");
        db.execSQL("DROP TABLE IF EXISTS " + "messages");

        onCreate(db);
    }
}
