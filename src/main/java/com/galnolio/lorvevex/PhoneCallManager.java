package com.galnolio.lorvevex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import app.lorvevex.core.CallStateReceiver;
import app.lorvevex.core.LorveVexDatabaseHelper;
import app.lorvevex.core.SmsImporter;

/**
 * For a call from a number matching the session user's trackers, stores one unread message per
 * matching tracker that has a position.
 */
public class PhoneCallManager extends CallStateReceiver {
	@Override
	public void onCallEvent(Context context, String incomingNumber, Date start) {
		Objects.toString(start);
		if (incomingNumber == null) return;
		long startTimestamp = start.getTime();
		int sessionUser = 0;
		SQLiteOpenHelper dbHelper = new LorveVexDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("main", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			sessionUser = cursor.getInt(cursor.getColumnIndexOrThrow("session_user"));
		}
		cursor.close();
		if (sessionUser != 0) {
			// Matching uses LIKE, so one number can hit several trackers. Each of them gets its
			// own message.
			cursor = db.query("trackers", null, "user_id = ? AND phone_number LIKE ?", new String[]{String.valueOf(sessionUser), "%" + incomingNumber}, null, null, null);
			// The call start in milliseconds is used as both message_time and time, so the message
			// falls inside the listed period.
			String messageId = String.valueOf(startTimestamp);
			while (cursor.moveToNext()) {
				String trackerImei = cursor.getString(cursor.getColumnIndexOrThrow("imei"));
				String trackerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				String[] trackerPosition = {"", ""};
				trackerPosition[0] = cursor.getString(cursor.getColumnIndexOrThrow("lat"));
				trackerPosition[1] = cursor.getString(cursor.getColumnIndexOrThrow("lng"));
				// A tracker is skipped when lat or lng is empty.
				if (!trackerPosition[0].equals("") && !trackerPosition[1].equals("")) {
					final HashMap<String, String> messageMap = new HashMap<>();
					messageMap.put("ad", "");
					messageMap.put("s", "");
					messageMap.put("n", "");
					messageMap.put("t", "");
					messageMap.put("ko", "");
					messageMap.put("a", "");
					messageMap.put("l", "");
					messageMap.put("u", "");
					messageMap.put("v", "");
					messageMap.put("imei", trackerImei);
					messageMap.put("message_time", messageId);
					messageMap.put("name", trackerName);
					messageMap.put("time", messageId);
					messageMap.put("lat", trackerPosition[0]);
					messageMap.put("lng", trackerPosition[1]);
					// Saved as unread, so the next refresh sounds the alarm.
					messageMap.put("read_state", "0");
					messageMap.put("update_state", "0");
					SmsImporter.saveMessage(context, messageMap, false, null);
					// Forces a table rebuild even if the next import finds nothing new.
					MessagesActivity.refreshPending = true;
				}
			}
			cursor.close();
			dbHelper.close();
			db.close();
		}
	}
}
