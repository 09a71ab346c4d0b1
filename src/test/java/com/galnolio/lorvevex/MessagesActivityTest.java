package com.galnolio.lorvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
    private long now;

    @Before
    public void setUp() {
        TestData.phone();
        now = System.currentTimeMillis();
    }

    /** Paused after each test, which stops their refresh timers. */
    private final List<ActivityController<MessagesActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<MessagesActivity> controller : opened) controller.pause();
    }

    private MessagesActivity open() throws InterruptedException {
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class).setup();
        opened.add(controller);
        LoginActivityTest.idleUntil(() -> !MessagesActivity.refreshPending);
        return controller.get();
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static String cell(View row, int column) {
        return ((TextView) ((TableRow) row).getChildAt(column)).getText().toString();
    }

    @Test
    public void listsTodaysMessagesNewestFirstAndLoopsTheAlarmWhileUnread() throws Exception {
        int user = TestData.sessionUser("alice", "alice-pass", "", -1);
        int other = TestData.sessionUser("bob", "bob-pass", "", -1);
        TestData.message(other, "1", "Truck 7", now - 500, "1", "1", 0);
        TestData.db().execSQL("UPDATE main SET session_user = " + user);
        TestData.message(user, "1", "Van 1", now - 3000, "1", "1", 1);
        TestData.message(user, "2", "Van 2", now - 2000, "1", "1", 0);
        TestData.message(user, "3", "", now - 1000, "1", "1", 1);
        TestData.message(user, "1", "Van 1", DateUtil.periodStart(now) - 1000, "1", "1", 1);
        MessagesActivity activity = open();
        assertEquals(2, activity.messagesTable.getChildCount());
        View newest = activity.messagesTable.getChildAt(0);
        assertEquals("Van 2", cell(newest, 1));
        assertEquals(DateUtil.formatTime(now - 2000), cell(newest, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.messages_table_background_color_active), background(newest));
        assertEquals(ContextCompat.getColor(activity, R.color.messages_table_background_color), background(activity.messagesTable.getChildAt(1)));
        assertTrue(activity.alarmPlayer.isPlaying());

        View sound = activity.findViewById(R.id.sound_control);
        sound.performClick();
        assertFalse(activity.soundOn);
        assertEquals(0, sound.getTag(R.id.sound_state));
        assertFalse(activity.alarmPlayer.isPlaying());
        sound.performClick();
        assertTrue(activity.soundOn);
        assertEquals(1, sound.getTag(R.id.sound_state));
        MessagesActivity.refreshPending = true;
        activity.new RefreshTask().run();
        LoginActivityTest.idleUntil(() -> !MessagesActivity.refreshPending);
        assertTrue(activity.alarmPlayer.isPlaying());
    }

    @Test
    public void tappingARowMarksItReadAndOpensItsData() throws Exception {
        int user = TestData.sessionUser("alice", "alice-pass", "", -1);
        int id = TestData.message(user, "2", "Van 2", now - 2000, "1", "1", 0);
        MessagesActivity activity = open();
        activity.messagesTable.getChildAt(0).performClick();
        assertFalse(activity.alarmPlayer.isPlaying());
        Cursor row = TestData.db().rawQuery("SELECT read_state FROM messages WHERE _id = " + id, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("id", -1));
    }

    @Test
    public void noSessionUserLeavesTheTableEmpty() throws Exception {
        TestData.message(1, "2", "Van 2", now - 2000, "1", "1", 0);
        MessagesActivity activity = open();
        assertEquals(0, activity.messagesTable.getChildCount());
        assertFalse(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.users).isVisible());
    }

    @Test
    public void drawerPicksAnotherUserOrExits() throws Exception {
        TestData.sessionUser("dispatch", "dispatch-pass", "[\"dispatch\",\"alice\",\"bob\"]", 0);
        MessagesActivity activity = open();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertTrue(navigation.getMenu().findItem(R.id.users).isVisible());
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.users));
        LoginActivityTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.usersSelectSpinner);
        assertEquals(3, spinner.getCount());
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        assertNull("the current user again", shadowOf(activity).getNextStartedActivity());
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertTrue(login.hasExtra("change_user"));
        assertTrue(activity.isFinishing());
        Cursor user = TestData.db().rawQuery("SELECT selected_user FROM users WHERE login = 'dispatch'", null);
        user.moveToFirst();
        assertEquals(2, user.getInt(0));

        MessagesActivity again = open();
        again.onNavigationItemSelected(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.exit));
        Intent exit = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.hasExtra("exit"));
    }
}
