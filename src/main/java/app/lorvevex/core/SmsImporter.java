/*
 * Imports location reports that tracker devices send by SMS into the local database. importSms
 * reads the time of the last imported SMS from the "main" table, asks the inbox for newer messages
 * in ascending date order, and splits each body into semicolon-separated fields whose first field
 * must be a 15-digit IMEI present in the DeviceList. The remaining fields are key/value pairs
 * giving date, time, degree-minute latitude and longitude (converted by toDecimalCoordinates) and
 * telemetry values. saveMessage writes them to "messages" for the session user, and the date of
 * the newest SMS read is then stored back so later runs only see later messages.
 */
package app.lorvevex.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;

import util.DateUtil;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsImporter {
	public final Context appContext;
	/**
	 * Holds imeiList and nameList, used as parallel lists: the position of an IMEI in imeiList
	 * picks its name in nameList.
	 */
	public final DeviceList deviceList;

	// non-ASCII characters are replaced by the first byte of their UTF-8 encoding
	public static int toAsciiByte(char letter) {
		if (letter >= '\u0080') {
			final String s = Character.toString(letter);
			if (s.length() > 0) {
				final byte b = s.getBytes(StandardCharsets.UTF_8)[0];
				// The mask undoes sign extension: byte 0xC3 is -61 as a signed byte and 195 after
				// & 0xFF.
				final int c1 = b & 0xFF;
				letter = (char) c1;
			} else {
				letter = 0;
			}
		}
		return letter;
	}

	public SmsImporter(Context context) {
		appContext = context;
		deviceList = new DeviceList(context);
	}

	/**
	 * Returns true when at least one SMS from a registered IMEI with 12 or more fields was read.
	 * With useTimer false, messages are parsed but neither saved nor is the last import time moved
	 * forward.
	 */
	public final boolean importSms(final boolean useTimer) {
		long lastTime = 0;

		LorveVexDatabaseHelper databaseHelper = new LorveVexDatabaseHelper(appContext);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		Cursor cursor = database.query("main", null, null, null, null, null, null);

		String lastTimeStr = "";
		// The value from the last row wins, so "main" is read as a single settings row.
		while (cursor.moveToNext()) {
			final int index = cursor.getColumnIndexOrThrow("last_message_time");
			lastTimeStr = cursor.getString(index);
		}

		// An empty or unparsable stored time falls back to 0, which makes every inbox message
		// eligible.
		if (!lastTimeStr.equals("")) {
			try {
				lastTime = Long.parseLong(lastTimeStr);
			} catch (NumberFormatException e) {
				lastTime = 0;
			}
		}

		cursor.close();
		databaseHelper.close();
		database.close();

		// The strict "date >" skips the message whose date was stored last time, and ascending
		// order leaves date holding the newest date read once the loop ends.
		cursor = appContext.getContentResolver().query(
				Telephony.Sms.CONTENT_URI,
				null,
				Telephony.Sms.Inbox.TYPE + " = ? AND " + Telephony.Sms.DATE + " > ?",
				new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), String.valueOf(lastTime)},
				Telephony.Sms.DATE + " asc");

		boolean addedSms = false;
		String date = "";

		if (cursor != null) {
			if (cursor.moveToFirst()) { // must check the result to prevent exception
				// The label lets the field-parsing loops drop the whole SMS with "continue
				// messages".
				messages:
				do {
					final int addIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS);
					final String add = cursor.getString(addIndex);

					final int bodyIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY);
					final String body = cursor.getString(bodyIndex);

					final int dateIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE);
					// Set before any validation, so rejected messages also move the saved import
					// time past them.
					date = cursor.getString(dateIndex);

					final int typeIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE);
					final String type = cursor.getString(typeIndex);

					// Strips slashes, colons and whitespace, e.g. "la:4830.5 ; lo:0210.2" becomes
					// "la4830.5;lo0210.2".
					final String bodyClean = body.replaceAll("[/:\\s]+", "");

					final String[] msg = bodyClean.split(";");
					if (msg.length >= 12) {
						final int idIndex       = 0;

						String imeiDev = msg[idIndex];

						// IMEI not in plain digits: rebuild it from the hex of its character bytes
						if (!imeiDev.matches("^\\d{15}$")) {
							String newStr = "";

							final int stringLength = imeiDev.length();
							StringBuilder stringHex = new StringBuilder();
							// Hex digits are appended without padding, e.g. "AB" gives 0x41 0x42,
							// "4142", which parses to 16706 and then fails the 15-digit check
							// below.
							for (int index = 0; index < stringLength; index++) {
								final char letter = imeiDev.charAt(index);
								final int c1 = toAsciiByte(imeiDev.charAt(index));
								final String hc = Integer.toHexString(c1);
								stringHex.append(hc);
							}

							// At most 15 hex digits keep the parsed value inside the range of a
							// long; an empty result also fails the check below.
							if (stringHex.length() == 0 || stringHex.length() > 15) {
								newStr = "";
							} else {
								final long l = Long.valueOf(stringHex.toString(), 16);
								final String s = String.valueOf(l);
								newStr = s;
							}

							imeiDev = newStr;
						}

						if (imeiDev.matches("^\\d{15}$")) {
							if (deviceList.imeiList.contains(imeiDev)) {
								// These keys double as column names in saveMessage; prefilling
								// with "" stores fields that never arrive as empty strings.
								final String[] messageMatch = {"ad", "s", "n", "t", "ko", "a", "l", "u", "v"};

								HashMap<String, String> tabMessage = new HashMap<>();
								for (String aMessageMatch : messageMatch) tabMessage.put(aMessageMatch, "");

								final String imei = imeiDev;
								double lat = 0;
								double lng = 0;
								String latText = "";
								String days = "";
								String hours = "";

								long timeSat = 0;

								// Starts at 1 to skip the device id field.
								for (int index = 1; index < msg.length; index ++) {
									final String m = msg[index];

									// A run of non-digits is the key and the following run of
									// digits, dots and commas the value; find() can take several
									// pairs from one field, e.g. "s12v3.7" gives ("s","12") and
									// ("v","3.7").
									final Pattern pattern1 = Pattern.compile("([\\D]+)([\\d.,]+)");
									final Matcher match = pattern1.matcher(msg[index]);

									while (match.find()) {
										final int valIndex = 1;
										final String key = match.group(valIndex);
										final String value = match.group(valIndex + 1);

										if (key == null || value == null) {
											continue;
										}

										final String expected = "da";
										if (key.equals(expected)) {
											days = value;
										}

										final String expected2 = "tm";
										// DDMMYY HHMMSS
										if (!days.equals("") && key.equals(expected2)) {
											if (days.length() > 6 || value.length() > 6) {
												continue messages;
											}

											hours = value;

											final String dateTime = days + " " + hours;

											try {
												// The six-digit date and time are read as UTC and
												// then divided by 1000, leaving timeSat in seconds;
												// a parse failure leaves 0.
												SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyy HHmmss");
												TimeZone tz = TimeZone.getTimeZone("UTC");
												simpleDateFormat.setTimeZone(tz);
												final Date date2 = simpleDateFormat.parse(dateTime);
												if (date2 != null) {
													timeSat = date2.getTime() / 1000;
												} else {
													timeSat = 0;
												}
											} catch (ParseException e) {
												timeSat = 0;
											}
										}

										final String latKey = "la";
										// "la" must come before "lo", because the latitude text is
										// only used when the longitude arrives.
										if (key.equals(latKey)) {
											latText = value;
										}

										final String lngKey = "lo";
										if (key.equals(lngKey)) {
											// Either coordinate longer than 15 characters or
											// without a dot drops the whole SMS.
											if (latText.length() > 15 || !latText.contains(".")) {
												continue messages;
											}

											if (value.length() > 15 || !value.contains(".")) {
												continue messages;
											}

											try {
												// A value such as "1.2.3" throws here and leaves the
												// earlier coordinates in place.
												final double[] gpsCoordinates = toDecimalCoordinates(Double.parseDouble(latText), Double.parseDouble(value));
												lat = gpsCoordinates[0];
												lng = gpsCoordinates[1];
											} catch (Exception e) {
												// keep the previous coordinates
											}
										}

										// Only the nine telemetry keys are kept as raw values;
										// "da", "tm", "la" and "lo" are used above but not stored.
										if (tabMessage.containsKey(key)) {
											tabMessage.put(key, value);
										}

									} // match while

								} // for

								if (useTimer) {
									tabMessage.put("imei", imei);
									tabMessage.put("message_time", date);

									// The name stays empty when the IMEI's position has no
									// matching entry in nameList.
									final int index = deviceList.imeiList.indexOf(imei);
									String name = "";
									if (deviceList.imeiList.size() != 0) {
										if (index >= 0 && index < deviceList.nameList.size()) {
											name = deviceList.nameList.get(index);
										}
									}
									tabMessage.put("name", name);

									tabMessage.put("time", String.valueOf(timeSat));
									tabMessage.put("lat", String.valueOf(lat));
									tabMessage.put("lng", String.valueOf(lng));
									// New rows start unread (0) and with update_state 1.
									tabMessage.put("read_state", String.valueOf(0));

									tabMessage.put("update_state", String.valueOf(1));

									String messageId = null;

									final LorveVexDatabaseHelper databaseHelper1 = new LorveVexDatabaseHelper(appContext);
									final SQLiteDatabase database1 = databaseHelper1.getWritableDatabase();

									Cursor cursor1 = database1.query("main", null, null,
											null, null, null, null);
									int userId = 0;
									while (cursor1.moveToNext()) {
										userId = cursor1.getInt(cursor1.getColumnIndexOrThrow("session_user"));
									}
									cursor1.close();

								   // Looks for this user's row for the same IMEI with update_state
								   // 0 and message_time within the last 300000 ms (5 minutes);
								   // when one exists it is overwritten instead of a new row being
								   // inserted.
								   if (userId != 0) {
										long time = System.currentTimeMillis();
										time -= 5 * 60 * 1000;
										String selection = "user_id = ? AND imei = ? AND message_time >= ? AND update_state = 0";
										final String[] where = {String.valueOf(userId), imei, String.valueOf(time)};
										cursor1 = database1.query("messages", null,
												selection, where, null, null,
												"message_time desc");
										if (cursor1.moveToNext()) {
											final int itemIndex = cursor1.getColumnIndexOrThrow("_id");
											messageId = cursor1.getString(itemIndex);
										}
										cursor1.close();
									}
									databaseHelper1.close();
									database1.close();

									if (messageId != null) {
										// saveMessage writes read_state only when the key is
										// present, so removing it keeps the read flag of the row
										// being overwritten.
										tabMessage.remove("read_state");
									}

									// update=true makes saveMessage skip the save when the user
									// already has a row with this SMS date as message_time.
									saveMessage(appContext, tabMessage, true, messageId);
								}

								addedSms = true;
							} // contains
						} // regex
					}

				} while (cursor.moveToNext());
			}
		}

		// save last time
		if (useTimer && !date.equals("")) {

			long n = 0;
			try {
				n = Long.parseLong(date);
			} catch (NumberFormatException e) {
				n = 0;
			}

			// Writing is skipped when the newest date equals the stored one, which includes the
			// case where no new SMS was found.
			if (n != lastTime) {
				LorveVexDatabaseHelper databaseHelper1 = new LorveVexDatabaseHelper(appContext);
				SQLiteDatabase database1 = databaseHelper1.getWritableDatabase();

				Cursor mainCursor = database1.query("main", null,
						null, null, null, null, null);
				// The _id of the last row read picks the row that gets the new last_message_time.
				int s = 0;
				while (mainCursor.moveToNext()) {
					final int index = mainCursor.getColumnIndexOrThrow("_id");
					s = mainCursor.getInt(index);
				}

				ContentValues values = new ContentValues();
				values.put("last_message_time", date);
				String selection = "_id = ?";
				String[] args = {String.valueOf(s)};
				database1.update("main", values, selection, args);

				mainCursor.close();
				databaseHelper1.close();
				database1.close();
			}

		}

		if (cursor != null) {
			cursor.close();
		}

		return addedSms;
	}

	/**
	 * Inputs are degrees and minutes packed as DDMM.mmmm. Example: 4830.5 gives gra 48.305, floor
	 * 48, (0.305 / 0.6) = 0.508333, so 48.508333. Results are rounded half-up to six decimals, and
	 * (0, 0) marks a value out of range.
	 */
	public static double[] toDecimalCoordinates(double dmLatitude, double dmLongitude) {
		int latFlag = 0;
		if (dmLatitude < 0) {
			// The absolute value is converted and the sign is kept in the flag, to be put back at
			// the end.
			dmLatitude = dmLatitude >= 0 ? dmLatitude : dmLatitude * -1;
			latFlag = 1;
		}

		int lngFlag = 0;
		if (dmLongitude < 0) {
			dmLongitude = dmLongitude >= 0 ? dmLongitude : dmLongitude * -1;
			lngFlag = 1;
		}

		double gra, min;
		double decLat, decLng;

		gra = dmLatitude / 100;
		min = Math.floor(gra);
		min = (gra - min) / 0.6;
		decLat = min + Math.floor(gra);

		// Forcing '.' as separator lets Double.valueOf read the formatted text back whatever the
		// default locale is.
		DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
		decimalFormatSymbols.setDecimalSeparator('.');
		DecimalFormat decimalFormat = new DecimalFormat("#.######", decimalFormatSymbols);
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

		decLat = Double.valueOf(decimalFormat.format(decLat));

		gra = dmLongitude / 100;
		min = Math.floor(gra);
		min = (gra - min) / 0.6;
		decLng = min + Math.floor(gra);

		decLng = Double.valueOf(decimalFormat.format(decLng));

		// check if we are between 0 and 90 (including 90), basically if this is a
		// valid latitude
		if (((decLat <= 90) && (decLat >= 0)) || latFlag == 1) {
			// do nothing, just check longitude next
		} else {
			// return 0's showing this was the location was not correctly processed
            final double[] tab = new double[2];
			tab[0] = 0;
			tab[1] = 0;

			return tab;
		}

		// the following two if statements are to check for correct longitude
		if (((decLng <= 180) && (decLng >= 0)) || lngFlag == 1) {
			// do nothing
		} else {
			// return 0's indicating error in location
            final double[] tab = new double[2];
			tab[0] = 0;
			tab[1] = 0;

			return tab;
		}
		// make decimal negative if it is south latitude or west longitude and
		// return
        final double[] tab = new double[2];
		// South latitudes and west longitudes get their minus sign back here.
		tab[0] = latFlag == 1 ? -1 * decLat : decLat;
		tab[1] = lngFlag == 1 ? -1 * decLng : decLng;
		return tab;
	}

	/**
	 * Nothing is saved when no session user is set (userId 0). With messageId set, that row is
	 * updated; otherwise a new row is inserted.
	 */
	public static void saveMessage(final Context context, HashMap<String, String> tabMessage,
								   final boolean update, String messageId) {
		LorveVexDatabaseHelper databaseHelper = new LorveVexDatabaseHelper(context);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		Cursor cursor = database.query("main", null,
				null, null, null, null, null);

		int userId = 0;
		while (cursor.moveToNext()) {
			final int index = cursor.getColumnIndexOrThrow("session_user");
			userId = cursor.getInt(index);
		}
		cursor.close();

		if (userId == 0) {
			databaseHelper.close();
			database.close();
			return;
		}

		final String msgTime = tabMessage.get("message_time");
		if (update) {
			boolean exists = false;
			cursor = database.query("messages", null, "user_id = ? AND message_time = ?",
					new String[]{String.valueOf(userId), msgTime},
					null, null, null);

			// Any matching row counts as a duplicate, so the message is not saved a second time.
			while (cursor.moveToNext()) {
				exists = true;
			}
			if (exists) {
				cursor.close();
				databaseHelper.close();
				database.close();
				return;
			}
		}

		// Keys missing from the map are stored as null.
		ContentValues values = new ContentValues();
		values.put("imei", tabMessage.get("imei"));
		values.put("name", tabMessage.get("name"));
		values.put("time", tabMessage.get("time"));
		values.put("lat", tabMessage.get("lat"));
		values.put("lng", tabMessage.get("lng"));
		values.put("ad", tabMessage.get("ad"));
		values.put("s", tabMessage.get("s"));
		values.put("n", tabMessage.get("n"));
		values.put("t", tabMessage.get("t"));
		values.put("ko", tabMessage.get("ko"));
		values.put("a", tabMessage.get("a"));
		values.put("l", tabMessage.get("l"));
		values.put("u", tabMessage.get("u"));
		values.put("v", tabMessage.get("v"));
		if (tabMessage.get("read_state") != null) {
			values.put("read_state", tabMessage.get("read_state"));
		}
		values.put("update_state", tabMessage.get("update_state"));
		values.put("user_id", userId);
		values.put("message_time", msgTime);
		// set DB time
		long time = System.currentTimeMillis();
		// db_time records the time of writing in milliseconds, separate from the SMS date in
		// message_time.
		values.put("db_time", time);

		if (messageId != null) {
			String selection = "_id = ?";
			String[] args = {String.valueOf(messageId)};
			database.update("messages", values, selection, args);
		} else {
			database.insert("messages", null, values);
		}

		// delete old messages
		time = DateUtil.periodStart(System.currentTimeMillis());
		// Runs after every save: deletes this user's messages whose message_time is more than one
		// second before the start given by DateUtil.periodStart.
		time -= 1000;
		String selection = "user_id = ? AND message_time < ?";
		String[] column = {String.valueOf(userId), String.valueOf(time)};
		final int deletedRows = database.delete("messages", selection, column);

		cursor.close();
		databaseHelper.close();
		database.close();
	}

}
