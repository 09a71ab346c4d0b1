package com.galnolio.lorvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.HttpUrl;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import stubs.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        LoginServer.start();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String snackbarText(LoginActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static void clickSnackbarAction(LoginActivity activity) {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    private static LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static LoginActivity signIn(String login, String password) {
        LoginActivity activity = start(null);
        activity.loginField.setText(login);
        activity.passwordField.setText(password);
        activity.findViewById(R.id.login_sign_in_button).performClick();
        return activity;
    }

    private static String string(int id) {
        return TestData.app().getString(id);
    }

    @Test
    public void permissionsAreAskedInOrderAndARefusalFinishes() {
        LoginActivity activity = start(null);
        String[] permissions = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};
        int[] messages = {R.string.permission_check_error_1, R.string.permission_check_error_2,
                R.string.permission_check_error_3, R.string.permission_check_error_4, R.string.permission_check_error_5};
        for (int i = 0; i < permissions.length; i++) {
            assertEquals(string(messages[i]), snackbarText(activity));
            clickSnackbarAction(activity);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(i + 1, request.requestCode);
            assertEquals(permissions[i], request.requestedPermissions[0]);
            shadowOf(TestData.app()).grantPermissions(permissions[i]);
            activity.onRequestPermissionsResult(i + 1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        assertEquals(string(R.string.permission_check_error_6), snackbarText(activity));
        clickSnackbarAction(activity);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        activity.onActivityResult(6, 0, null);
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());

        LoginActivity refused = start(null);
        refused.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
    }

    @Test
    public void invalidInputShowsFieldErrorsAndSendsNothing() {
        assertEquals(1, LoginActivity.validateInput(" "));
        assertEquals(2, LoginActivity.validateInput("al!ce"));
        assertEquals(3, LoginActivity.validateInput("al"));
        assertEquals(0, LoginActivity.validateInput("al ice_1.-"));
        TestData.phone();
        LoginActivity activity = signIn("", "ab");
        assertEquals(string(R.string.error_field_required), activity.loginField.getError().toString());
        assertEquals(string(R.string.error_invalid_password_2), activity.passwordField.getError().toString());
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
    }

    @Test
    public void goodLoginStoresTheAnswerAndOpensMessages() throws Exception {
        TestData.phone();
        LoginActivity activity = signIn("alice", "alice-pass");
        idleUntil(activity::isFinishing);
        assertEquals(MessagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SQLiteDatabase db = TestData.db();
        Cursor user = db.rawQuery("SELECT _id, password, token, session_imei, selected_user FROM users WHERE login = 'alice'", null);
        assertTrue(user.moveToFirst());
        assertEquals("alice-pass", user.getString(1));
        assertEquals(32, user.getString(2).length());
        assertEquals("356938035643809", user.getString(3));
        assertEquals(-1, user.getInt(4));
        Cursor main = db.rawQuery("SELECT session_user FROM main", null);
        assertTrue(main.moveToFirst());
        assertEquals(user.getInt(0), main.getInt(0));
        Cursor trackers = db.rawQuery("SELECT t.name, t.phone_number, g.group_name FROM trackers t JOIN groups g ON g._id = t.group_id ORDER BY t._id", null);
        assertEquals(2, trackers.getCount());
        trackers.moveToFirst();
        assertEquals("Van 1", trackers.getString(0));
        assertEquals("+380501112233", trackers.getString(1));
        assertEquals("Vans", trackers.getString(2));
        assertEquals(2, db.rawQuery("SELECT * FROM groups", null).getCount());
    }

    @Test
    public void unknownLoginAndWrongPasswordShowTheirFieldErrors() throws Exception {
        TestData.phone();
        LoginActivity unknown = signIn("nobody", "whatever");
        idleUntil(() -> unknown.loginField.getError() != null);
        assertEquals(string(R.string.login_not_found), unknown.loginField.getError().toString());
        LoginActivity wrong = signIn("alice", "not-her-pass");
        idleUntil(() -> wrong.passwordField.getError() != null);
        assertEquals(string(R.string.password_incorrect), wrong.passwordField.getError().toString());
        assertEquals(View.VISIBLE, wrong.loginForm.getVisibility());
    }

    /** Sends the app's requests to another address of this machine. */
    private static void redirect(String url) {
        LoginActivity.apiService.interceptors().add(chain ->
                chain.proceed(chain.request().newBuilder().url(HttpUrl.parse(url)).build()));
    }

    @Test
    public void serverErrorAndNoConnectionOfferRetry() throws Exception {
        TestData.phone();
        LoginActivity activity = start(null);
        redirect("https://localhost:" + LoginServer.PORT + "/missing");
        activity.loginField.setText("alice");
        activity.passwordField.setText("alice-pass");
        activity.findViewById(R.id.login_sign_in_button).performClick();
        idleUntil(() -> string(R.string.error_internet_2).equals(snackbarText(activity)));
        assertEquals(string(R.string.retry_request), ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString());

        LoginActivity offline = start(null);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        redirect("https://localhost:" + closedPort + "/login");
        offline.loginField.setText("alice");
        offline.passwordField.setText("alice-pass");
        offline.findViewById(R.id.login_sign_in_button).performClick();
        idleUntil(() -> string(R.string.error_internet_1).equals(snackbarText(offline)));
        assertEquals(View.VISIBLE, offline.loginForm.getVisibility());
        LoginActivity.apiService.interceptors().clear();
        clickSnackbarAction(offline);
        idleUntil(offline::isFinishing);
    }

    @Test
    public void exitShowsTheFormOverAStoredSession() {
        TestData.phone();
        TestData.sessionUser("alice", "alice-pass", "", -1);
        LoginActivity activity = start(new Intent(TestData.app(), LoginActivity.class).putExtra("exit", "1"));
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void changeUserLogsInAgainAsTheSelectedUser() throws Exception {
        TestData.phone();
        TestData.sessionUser("dispatch", "dispatch-pass", "[\"dispatch\",\"alice\",\"bob\"]", 2);
        LoginActivity activity = start(new Intent(TestData.app(), LoginActivity.class).putExtra("change_user", "1"));
        idleUntil(activity::isFinishing);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        Cursor trackers = TestData.db().rawQuery("SELECT t.name, u.selected_user FROM trackers t JOIN users u ON u._id = t.user_id WHERE u.login = 'dispatch'", null);
        assertEquals(1, trackers.getCount());
        trackers.moveToFirst();
        assertEquals("Truck 7", trackers.getString(0));
        assertEquals(2, trackers.getInt(1));
    }

    @Test
    public void afterAFailedSessionLoginTheTypedLoginIsTheOneStored() throws Exception {
        TestData.phone();
        TestData.sessionUser("alice", "old-pass", "", -1);
        LoginActivity activity = start(new Intent(TestData.app(), LoginActivity.class).putExtra("change_user", "1"));
        idleUntil(() -> activity.passwordField.getError() != null);
        assertEquals(string(R.string.password_has_change), activity.passwordField.getError().toString());
        activity.loginField.setText("bob");
        activity.passwordField.setText("bob-pass");
        activity.findViewById(R.id.login_sign_in_button).performClick();
        idleUntil(activity::isFinishing);
        assertEquals("bob", activity.loginField.getText().toString());
        Cursor session = TestData.db().rawQuery("SELECT u.login FROM main m JOIN users u ON u._id = m.session_user", null);
        assertTrue(session.moveToFirst());
        assertEquals("bob", session.getString(0));
    }
}
