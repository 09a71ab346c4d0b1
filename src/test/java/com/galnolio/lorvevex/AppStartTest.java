package com.galnolio.lorvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.lorvevex.core.LorveVexDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void storeSession() {
        SQLiteDatabase db = new LorveVexDatabaseHelper(app).getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("login", "alice");
        user.put("password", "secret");
        user.put("admin_users", "");
        long id = db.insert("users", null, user);
        ContentValues main = new ContentValues();
        main.put("session_user", id);
        main.put("last_message_time", "");
        db.insert("main", null, main);
        db.close();
    }

    @Test
    public void loginFormShowsWithoutSession() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedSessionOpensMessagesAndDataView() {
        storeSession();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MessagesActivity> messages = Robolectric.buildActivity(MessagesActivity.class, next).setup();
        assertNotNull(messages.get().messagesTable);
        messages.pause();
        DataViewActivity dataView = Robolectric.buildActivity(DataViewActivity.class,
                new Intent(app, DataViewActivity.class).putExtra("id", 1)).setup().get();
        assertEquals(1, dataView.selectedId);
    }
}
