package com.galnolio.lorvevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import app.lorvevex.core.LorveVexDatabaseHelper;
import stubs.SmsInboxProvider;

/** The phone as the tests set it up, and rows stored as the app stores them. */
final class TestData {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** All permissions granted, overlays allowed, the SMS inbox and the alarm sound present. */
    static void phone() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
    }

    static SQLiteDatabase db() {
        return new LorveVexDatabaseHelper(app()).getWritableDatabase();
    }

    /** A users row made the session user; returns its _id. */
    static int sessionUser(String login, String password, String adminUsers, int selectedUser) {
        ContentValues user = new ContentValues();
        user.put("login", login);
        user.put("password", password);
        user.put("admin_users", adminUsers);
        user.put("selected_user", selectedUser);
        SQLiteDatabase db = db();
        int id = (int) db.insert("users", null, user);
        ContentValues main = new ContentValues();
        main.put("session_user", id);
        main.put("last_message_time", "");
        db.delete("main", null, null);
        db.insert("main", null, main);
        return id;
    }

    static void tracker(int userId, String imei, String name, String lat, String lng, String phone) {
        ContentValues values = new ContentValues();
        values.put("imei", imei);
        values.put("name", name);
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("phone_number", phone);
        values.put("user_id", userId);
        db().insert("trackers", null, values);
    }

    /** A message row as SmsImporter.saveMessage writes it; returns its _id. */
    static int message(int userId, String imei, String name, long time, String lat, String lng, int readState) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("imei", imei);
        values.put("name", name);
        values.put("message_time", String.valueOf(time));
        values.put("time", "0");
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("read_state", readState);
        values.put("update_state", 1);
        for (String key : new String[]{"ad", "s", "n", "t", "ko", "a", "l", "u", "v"}) {
            values.put(key, key + "1");
        }
        return (int) db().insert("messages", null, values);
    }
}
