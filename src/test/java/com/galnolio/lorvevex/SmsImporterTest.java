package com.galnolio.lorvevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.lorvevex.core.SmsImporter;
import stubs.SmsInboxProvider;
import util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class SmsImporterTest {
    private static final String VAN = "356938035643809";
    private int user;
    private long now;

    @Before
    public void setUp() {
        TestData.phone();
        user = TestData.sessionUser("alice", "alice-pass", "", -1);
        TestData.tracker(user, VAN, "Van 1", "50.45", "30.52", "+380501112233");
        TestData.tracker(user, "107075202213222", "Hex van", "", "", "");
        now = System.currentTimeMillis();
    }

    static String report(String imei, String la, String lo) {
        return imei + "; da171226; tm10:30:00; la" + la + "; lo" + lo + "; ad12; s1; n5; t20; ko180; a100; l1; u4.1; v2.3";
    }

    private static void deliver(String body, long date) {
        SmsInboxProvider.deliver(TestData.app(), "+380501112233", body, date);
    }

    private static boolean importSms() {
        return new SmsImporter(TestData.app()).importSms(true);
    }

    private static Cursor messages() {
        return TestData.db().rawQuery("SELECT imei, name, lat, lng, time, message_time, ad, u, v, read_state, update_state FROM messages ORDER BY _id", null);
    }

    private static String lastMessageTime() {
        Cursor main = TestData.db().rawQuery("SELECT last_message_time FROM main", null);
        main.moveToFirst();
        return main.getString(0);
    }

    @Test
    public void trackerSmsBecomesAMessageRow() {
        deliver(report(VAN, "5027.006", "3031.404"), now - 1000);
        assertTrue(importSms());
        Cursor row = messages();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(VAN, row.getString(0));
        assertEquals("Van 1", row.getString(1));
        assertEquals("50.4501", row.getString(2));
        assertEquals("30.5234", row.getString(3));
        assertEquals("1797503400", row.getString(4));
        assertEquals(String.valueOf(now - 1000), row.getString(5));
        assertEquals("12", row.getString(6));
        assertEquals("4.1", row.getString(7));
        assertEquals("2.3", row.getString(8));
        assertEquals(0, row.getInt(9));
        assertEquals(1, row.getInt(10));
        assertEquals(String.valueOf(now - 1000), lastMessageTime());
        assertFalse("read again", importSms());
        assertEquals(1, messages().getCount());
    }

    @Test
    public void malformedOrForeignSmsAreSkippedButStillCounted() {
        deliver(VAN + ";da171226;tm103000;la5027.006;lo3031.404", now - 6000);
        deliver(report("490154203237518", "5027.006", "3031.404"), now - 5000);
        deliver(report(VAN, "5027006", "3031.404"), now - 4000);
        deliver(report(VAN, "5027.006", "3031.4040000000001"), now - 3000);
        deliver(report(VAN, "5027.006", "3031.404").replace("da171226", "da1712260"), now - 2000);
        deliver(report(VAN, "5027.006", "3031.404").replace("tm10:30:00", "tm10:30:000"), now - 1000);
        deliver(report("", "5027.006", "3031.404"), now - 500);
        assertFalse(importSms());
        assertEquals(0, messages().getCount());
        assertEquals(String.valueOf(now - 500), lastMessageTime());
    }

    @Test
    public void imeiWrittenAsHexOfItsCharactersIsRead() {
        deliver(report("abcdef", "5027.006", "3031.404"), now - 1000);
        assertTrue(importSms());
        Cursor row = messages();
        row.moveToFirst();
        assertEquals("107075202213222", row.getString(0));
        assertEquals("Hex van", row.getString(1));
    }

    @Test
    public void callMessageWithinFiveMinutesIsUpdatedInPlaceAndOldOnesGo() {
        int old = TestData.message(user, VAN, "Van 1", DateUtil.periodStart(now) - 5000, "1.0", "1.0", 1);
        HashMap<String, String> call = new HashMap<>();
        for (String key : new String[]{"ad", "s", "n", "t", "ko", "a", "l", "u", "v"}) call.put(key, "");
        call.put("imei", VAN);
        call.put("name", "Van 1");
        call.put("message_time", String.valueOf(now - 60000));
        call.put("time", String.valueOf(now - 60000));
        call.put("lat", "50.45");
        call.put("lng", "30.52");
        call.put("read_state", "1");
        call.put("update_state", "0");
        SmsImporter.saveMessage(TestData.app(), call, false, null);
        SmsImporter.saveMessage(TestData.app(), new HashMap<>(call), true, null);
        Cursor rows = TestData.db().rawQuery("SELECT _id FROM messages WHERE _id = " + old, null);
        assertEquals("older than the period", 0, rows.getCount());
        assertEquals("stored once", 1, messages().getCount());

        deliver(report(VAN, "5027.006", "3031.404"), now - 1000);
        assertTrue(importSms());
        Cursor row = messages();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("50.4501", row.getString(2));
        assertEquals(String.valueOf(now - 1000), row.getString(5));
        assertEquals("read state kept", 1, row.getInt(9));
        assertEquals(1, row.getInt(10));
    }

    @Test
    public void decimalCoordinatesOutOfRangeGiveZero() {
        assertArrayEquals(new double[]{45.5, 30.25}, SmsImporter.toDecimalCoordinates(4530.0, 3015.0), 1e-9);
        assertArrayEquals(new double[]{-45.5, -30.25}, SmsImporter.toDecimalCoordinates(-4530.0, -3015.0), 1e-9);
        assertArrayEquals(new double[]{0, 0}, SmsImporter.toDecimalCoordinates(9130.0, 3015.0), 0);
        assertArrayEquals(new double[]{0, 0}, SmsImporter.toDecimalCoordinates(4530.0, 18130.0), 0);
    }

    /** A GSM SMS-DELIVER PDU with a 7-bit text, as the radio hands it over. */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x62, 0x21, 0x71, 0x01, 0x03, 0x00, 0x00}, 0, 7);
        out.write(text.length());
        int bits = 0, pending = 0;
        for (char c : text.toCharArray()) {
            pending |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, pending >>= 8) out.write(pending & 0xFF);
        }
        if (bits > 0) out.write(pending & 0xFF);
        return out.toByteArray();
    }

    private static Intent smsReceived() {
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("0501112233", "report")}).putExtra("format", "3gpp");
    }

    @Test
    public void incomingTrackerSmsOpensTheAppUnlessAListIsShowing() {
        deliver(report(VAN, "5027.006", "3031.404"), now - 1000);
        MessagesActivity.appVisible = true;
        TestData.app().sendBroadcast(smsReceived());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(TestData.app()).getNextStartedActivity());

        MessagesActivity.appVisible = false;
        DataViewActivity.resumed = false;
        TestData.app().sendBroadcast(smsReceived());
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(TestData.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                opened.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals("the listener only looks", 0, messages().getCount());

        TestData.db().delete("trackers", null, null);
        TestData.app().sendBroadcast(smsReceived());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no tracker of the user", shadowOf(TestData.app()).getNextStartedActivity());
    }
}
