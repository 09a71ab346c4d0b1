package com.galnolio.lorvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.lorvevex.core.CallStateReceiver;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallManagerTest {
    private int user;

    @Before
    public void setUp() {
        TestData.phone();
        CallStateReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
        CallStateReceiver.pendingAction = 0;
        user = TestData.sessionUser("alice", "alice-pass", "", -1);
        TestData.tracker(user, "356938035643809", "Van 1", "50.45", "30.52", "+380501112233");
        TestData.tracker(user, "356938035643817", "Van 2", "", "", "0501112233");
        TestData.tracker(user, "490154203237518", "Truck 7", "49.84", "24.03", "+380671234567");
    }

    private static void phoneState(String state, String number) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE").putExtra("state", state);
        if (number != null) intent.putExtra("incoming_number", number);
        TestData.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Cursor messages() {
        return TestData.db().rawQuery("SELECT name, lat, lng, read_state, message_time FROM messages", null);
    }

    @Test
    public void ringingFromATrackerStoresAnUnreadMessageAtItsPosition() throws Exception {
        MessagesActivity.refreshPending = false;
        long before = System.currentTimeMillis();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "501112233");
        Cursor row = messages();
        assertEquals("the tracker without a position is skipped", 1, row.getCount());
        row.moveToFirst();
        assertEquals("Van 1", row.getString(0));
        assertEquals("50.45", row.getString(1));
        assertEquals("30.52", row.getString(2));
        assertEquals(0, row.getInt(3));
        assertTrue(Long.parseLong(row.getString(4)) >= before);
        assertTrue(MessagesActivity.refreshPending);

        ActivityController<MessagesActivity> list = Robolectric.buildActivity(MessagesActivity.class).setup();
        LoginActivityTest.idleUntil(() -> list.get().messagesTable.getChildCount() == 1);
        assertEquals("Van 1", ((TextView) ((TableRow) list.get().messagesTable.getChildAt(0)).getChildAt(1)).getText().toString());
        list.pause();
    }

    @Test
    public void callStatesDecideWhatIsStored() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "671234567");
        assertEquals("a number in a later broadcast completes the call", 1, messages().getCount());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "671234567");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("an outgoing call stores nothing", 1, messages().getCount());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "671234567");
        assertEquals("idle clears the pending call", 1, messages().getCount());

        TestData.db().delete("main", null, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "671234567");
        assertEquals("no session user", 1, messages().getCount());
    }
}
