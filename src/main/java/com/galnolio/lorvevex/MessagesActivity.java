package com.galnolio.lorvevex;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import java.util.Timer;
import java.util.TimerTask;

import util.DateUtil;
import app.lorvevex.core.MessageClickListener;
import app.lorvevex.core.ScrollDownRunnable;
import app.lorvevex.core.LorveVexDatabaseHelper;
import app.lorvevex.core.SmsImporter;
import app.lorvevex.core.UserSelectTask;
import androidx.core.content.ContextCompat;

/**
 * Lists the session user's messages from the start of the current period up to now, rebuilt every
 * 5 seconds while visible, and loops an alarm while any of them is unread.
 */
public class MessagesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	public MediaPlayer alarmPlayer;
	public boolean soundOn = true;
	public SmsImporter messageRepo;
	public TableLayout messagesTable;
	/**
	 * Static so PhoneCallManager can request a rebuild. A refresh tick rebuilds when this is set,
	 * even if the import reports nothing new.
	 */
	public static boolean refreshPending = true;
	public Timer refreshTimer;
	/**
	 * Read by SmsListener: while this is false, an incoming SMS opens the login screen.
	 */
	public static boolean appVisible;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().hide();
		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		final NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		final SQLiteDatabase db = new LorveVexDatabaseHelper(this).getWritableDatabase();
		int sessionUser = 0;
		Cursor cursor = db.query("main", null, null, null, null, null, null);
		// Keeps the session_user of the last row. It stays 0 when "main" has no rows, and 0 means
		// no one is logged in.
		while (cursor.moveToNext()) {
			sessionUser = cursor.getInt(cursor.getColumnIndexOrThrow("session_user"));
		}
		cursor.close();
		String adminUsers = "";
		cursor = db.query("users", null, "_id = ?", new String[]{String.valueOf(sessionUser)}, null, null, null);
		while (cursor.moveToNext()) {
			adminUsers = cursor.getString(cursor.getColumnIndexOrThrow("admin_users"));
		}
		cursor.close();
		final Menu navMenu = navigationView.getMenu();
		// The Users item stays hidden unless a users row for the session user has a non-empty
		// admin_users.
		if (!adminUsers.equals("")) {
			navMenu.findItem(R.id.users).setVisible(true);
		}
		final ImageView soundControl = findViewById(R.id.sound_control);
		soundControl.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_sound_on));
		// Tag 1 means sound on and 0 means off. Each click flips both the tag and soundOn. Turning
		// sound back on does not resume play; the next refresh that finds unread rows restarts it.
		soundControl.setTag(R.id.sound_state, 1);
		soundControl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final int state = Integer.parseInt(view.getTag(R.id.sound_state).toString());
				if (state == 1) {
					soundOn = false;
					view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_sound_off));
					if (alarmPlayer.isPlaying()) alarmPlayer.pause();
				} else {
					soundOn = true;
					view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_sound_on));
				}
				view.setTag(R.id.sound_state, state == 1 ? 0 : 1);
			}
		});
		// CompletionListener restarts the player whenever it finishes, so the alarm repeats until
		// it is paused.
		alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
		alarmPlayer.setOnCompletionListener(new CompletionListener());
		messageRepo = new SmsImporter(this);
		messagesTable = findViewById(R.id.messages_table);
		messagesTable.removeAllViews();
		// Forces the first tick to build the table even when no new SMS arrives.
		refreshPending = true;
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		refreshTimer = new Timer();
		// The first run is immediate, then every 5000 ms on the timer thread. onResume and onPause
		// replace or cancel this timer, so only one is ever scheduled.
		refreshTimer.schedule(new RefreshTask(), 0, 5000);
	}

	@Override
	public void onResume() {
		super.onResume();
		appVisible = true;
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		refreshTimer = new Timer();
		refreshTimer.schedule(new RefreshTask(), 0, 5000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops refreshing while the screen is hidden.
		appVisible = false;
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.users:
				final Timer userTimer = new Timer();
				final Handler handler = new Handler();
				// Runs once after 200 ms. The Handler is created here on the UI thread.
				userTimer.schedule(new UserSelectTask(this, handler, userTimer), 200);
				break;
			case R.id.exit:
				final Intent activityIntent = new Intent(this, LoginActivity.class);
				// LoginActivity receives "exit" = "1" and this activity finishes.
				activityIntent.putExtra("exit", "1");
				startActivity(activityIntent);
				finish();
				break;
		}
		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawers();
		return true;
	}

	/* Task for refreshing messages table */

	public final class RefreshTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				// Views are touched here, so the work is posted to the UI thread. importSms(true)
				// is evaluated first, so every tick imports even when a rebuild is already
				// pending.
				public void run() {
					if (messageRepo.importSms(true) || refreshPending) {
						if (messagesTable != null) {
							messagesTable.removeAllViews();
							int sessionUser = 0;
							LorveVexDatabaseHelper dbHelper = new LorveVexDatabaseHelper(MessagesActivity.this);
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							Cursor cursor = db.query("main", null, null, null, null, null, null);
							while (cursor.moveToNext()) {
								sessionUser = cursor.getInt(cursor.getColumnIndexOrThrow("session_user"));
							}
							cursor.close();
							// With no session user the table is left cleared.
							if (sessionUser != 0) {
								Long currentTime = System.currentTimeMillis();
								Long startTime = DateUtil.periodStart(currentTime);
								int cellPadding = getResources().getDimensionPixelOffset(R.dimen.messages_table_padding);
								int rowMargin = getResources().getDimensionPixelOffset(R.dimen.messages_table_margin);
								// message_time is stored in epoch milliseconds. BETWEEN includes
								// both ends, and rows come out newest first.
								cursor = db.query("messages", null, "user_id = ? AND message_time BETWEEN ? AND ?", new String[]{String.valueOf(sessionUser), startTime.toString(), currentTime.toString()}, null, null, "message_time desc");
								int i = 0;
								boolean unread = false;
								while (cursor.moveToNext()) {
									String[] placeInfo = {cursor.getString(cursor.getColumnIndexOrThrow("message_time")), cursor.getString(cursor.getColumnIndexOrThrow("name"))};
									int messageId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
									int readState = cursor.getInt(cursor.getColumnIndexOrThrow("read_state"));
									// A row with read_state 0 makes the set count as unread even
									// when its empty name keeps it off the table.
									if (readState == 0) unread = true;
									// Rows with an empty name are skipped. i counts only the rows
									// added, so the insert index stays contiguous.
									if (!placeInfo[1].equals("")) {
										TableRow tableRow = new TableRow(MessagesActivity.this);
										TableLayout.LayoutParams tableLayout = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
										tableLayout.setMargins(0, rowMargin, 0, rowMargin);
										tableRow.setLayoutParams(tableLayout);
										tableRow.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
										for (int column = 0; column < 2; column++) {
											TextView textView = new TextView(MessagesActivity.this);
											String displayValue = placeInfo[column];
											if (column == 0) displayValue = DateUtil.formatTime(Long.valueOf(displayValue));
											textView.setText(displayValue);
											textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.messages_table_text_color));
											textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.messages_table_row_text_size));
											TableRow.LayoutParams tableRowLayout;
											// The time column has a fixed width. The name column
											// has width 0 and weight 1, so it takes the remaining
											// space.
											if (column == 0) {
												tableRowLayout = new TableRow.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.messages_table_first_row_width), TableRow.LayoutParams.WRAP_CONTENT);
											} else {
												tableRowLayout = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
												tableRowLayout.weight = 1;
											}
											textView.setLayoutParams(tableRowLayout);
											tableRow.addView(textView);
										}
										// read_state 1 gets the normal background. Any other value
										// gets the active one.
										tableRow.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), readState == 1 ? R.color.messages_table_background_color : R.color.messages_table_background_color_active));
										tableRow.setTag(R.id.message_id, messageId);
										tableRow.setOnClickListener(new MessageClickListener(MessagesActivity.this));
										messagesTable.addView(tableRow, i);
										i++;
									}
								}
								cursor.close();
								dbHelper.close();
								db.close();
								final ScrollView messagesScroll = findViewById(R.id.messages_scroll);
								// Posted so it runs after this pass has added the rows.
								messagesScroll.post(new ScrollDownRunnable(messagesScroll));
								// The alarm needs unread rows and sound on, and it is not
								// restarted while already playing.
								if (unread && soundOn && !alarmPlayer.isPlaying()) alarmPlayer.start();
							}
						}
						// The pending flag is cleared even when no user was logged in.
						if (messagesTable != null) refreshPending = false;
					}
				}
			});
		}
	}
}
