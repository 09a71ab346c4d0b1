/*
 * Runs the login screen. It first walks the user through a fixed chain of runtime permissions and
 * the draw-over-apps setting. Then it either opens MessagesActivity for a saved session, re-sends
 * the stored credentials, or shows the form. Every network call goes through one static OkHttp
 * client whose TLS context trusts only certificates read from a bundled asset. Both login paths
 * post the same form fields to LoginResponseCallback, which tells them apart by the shared
 * sessionLogin flag. A reply other than the status strings "0", "1" or "2" is parsed as JSON by
 * saveLoginResponse, which rewrites the local SQLite user, group, tracker and session rows before
 * MessagesActivity starts.
 */
package com.galnolio.lorvevex;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.lorvevex.core.LorveVexDatabaseHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import util.DeviceHelper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;

import okio.BufferedSource;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set from the "exit" intent extra; when true, the permission chain ends by showing the form
     * instead of resuming a saved session.
     */
    public boolean exitRequested = false;

    public EditText loginField;
    public EditText passwordField;
    /**
     * Login of the saved session user, read from the users table in the re-login path; the
     * callback saves the server reply under it and copies it into the login field.
     */
    public String lastLogin = "";
    public View progressView;
    public View loginForm;
    public Snackbar snackbar;

    /**
     * True while the login uses stored credentials rather than the form; the callback uses it to
     * choose which login to save under, how to hide progress and how to retry.
     */
    public boolean sessionLogin;

    /**
     * Set only in the stored-credential path, so the retry action resends it only when
     * sessionLogin is true.
     */
    public Request lastRequest;
    /**
     * Static, so every instance shares one client and its cookie store; onCreate replaces it each
     * time the TLS setup succeeds.
     */
    public static OkHttpClient apiService;
    /**
     * Static flag from the "change_user" extra; when a session user exists, it makes the screen
     * re-send that user's stored credentials instead of opening MessagesActivity directly.
     */
    public static boolean changeUser = false;

    /**
     * Order matters: views first, then the TLS client, then the intent flags, and the permission
     * chain last, because its re-login branch enqueues a call on apiService.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginField = findViewById(R.id.login);
        passwordField = findViewById(R.id.password);
        Button mSignInButton = findViewById(R.id.login_sign_in_button);
        loginForm = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        mSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A snackbar left over from an earlier failed request is dismissed, so it does not
                // cover the new attempt's errors.
                if (snackbar != null) {
                    boolean shown;
                    shown = snackbar.isShownOrQueued();
                    if (shown) {
                        snackbar.dismiss();
                    }
                }
                attemptLogin(LoginActivity.this);
            }
        });

        // Trust only the server certificate bundled in the assets
        SSLContext sslContext;
        // On any exception the method returns here, before apiService is rebuilt and before the
        // permission chain or session check runs.
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input creates an empty key store, so only the certificates added
            // below become trust anchors.
            trusted.load(null, null);

            InputStream rca = this.getAssets().open("vcpserver_net_ua.crt");

            BufferedInputStream bis = new BufferedInputStream(rca);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Keeps reading certificates while the buffered stream still reports bytes, so a file
            // that holds several certificates is read to its end.
            while (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                trusted.setCertificateEntry("server.example", cert);
            }
            bis.close();

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The factory is built from the custom store alone, so the system root certificates
            // take no part in checking the server chain.
            tmf.init(trusted);

            TrustManager[] wrappedTrustManagers = tmf.getTrustManagers();

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, wrappedTrustManagers, null);
        } catch (Exception e) {
            e.toString();
            return;
        }

        sessionLogin = false;
        apiService = new OkHttpClient();
        CookieManager cookieManager = new CookieManager();
        // ACCEPT_ALL keeps every cookie the server sets, so later calls on this shared client send
        // them back.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        apiService.setCookieHandler(cookieManager);
        apiService.setSslSocketFactory(sslContext.getSocketFactory());

        exitRequested = getIntent().hasExtra("exit");
        changeUser = getIntent().hasExtra("change_user");

        checkPermissionsAndSession();
    }

    /**
     * Codes 1 to 5 are the ones the snackbar actions request, one per permission. A grant re-runs
     * the chain to ask for the next missing item. A denial, or an empty result from a cancelled
     * dialog, closes the activity.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 || requestCode == 2 ||
                requestCode == 3 || requestCode == 4 ||
                requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsAndSession();
            } else {
                finish();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 6 returns from the overlay settings screen. The result code is ignored because the
        // chain rechecks Settings.canDrawOverlays itself and shows the snackbar again if the
        // setting is still off.
        if (requestCode == 6) {
            checkPermissionsAndSession();
        }
    }

    /**
     * Checks the permissions in a fixed order and stops at the first missing one. It shows an
     * indefinite snackbar whose OK action requests only that item, and the answer comes back here
     * via onRequestPermissionsResult or onActivityResult. Example: with both SMS permissions
     * granted but CALL_PHONE missing, only the third snackbar appears, and it requests code 3.
     */
    public final void checkPermissionsAndSession() {
        Snackbar checker = null;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            checker = Snackbar.make(loginForm, getString(R.string.permission_check_error_1), Snackbar.LENGTH_INDEFINITE);
            checker.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2));
            checker.setAction(getText(R.string.message_ok), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 1);
                }
            });
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            checker = Snackbar.make(loginForm, getString(R.string.permission_check_error_2), Snackbar.LENGTH_INDEFINITE);
            checker.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2));
            checker.setAction(getText(R.string.message_ok), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_SMS}, 2);
                }
            });
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            checker = Snackbar.make(loginForm, getString(R.string.permission_check_error_3), Snackbar.LENGTH_INDEFINITE);
            checker.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2));
            checker.setAction(getText(R.string.message_ok), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 3);
                }
            });
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            checker = Snackbar.make(loginForm, getString(R.string.permission_check_error_4), Snackbar.LENGTH_INDEFINITE);
            checker.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2));
            checker.setAction(getText(R.string.message_ok), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 4);
                }
            });
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            checker = Snackbar.make(loginForm, getString(R.string.permission_check_error_5), Snackbar.LENGTH_INDEFINITE);
            checker.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2));
            checker.setAction(getText(R.string.message_ok), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{Manifest.permission.READ_CALL_LOG}, 5);
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && !Settings.canDrawOverlays(this)) {
            checker = Snackbar.make(loginForm, getString(R.string.permission_check_error_6), Snackbar.LENGTH_INDEFINITE);
            checker.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2));
            checker.setAction(getText(R.string.message_ok), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 6);
                }
            });
        }

        if (checker != null) {
            checker.show();
        } else {
            // With the exit extra, the saved session is neither resumed nor re-sent; the form is
            // shown and the database is not opened.
            if (exitRequested) {
                sessionLogin = false;
                loginForm.setVisibility(View.VISIBLE);
                return;
            }

            final SQLiteOpenHelper lorveVexDatabaseHelper = new LorveVexDatabaseHelper(this);
            SQLiteDatabase db = lorveVexDatabaseHelper.getWritableDatabase();

            // Reads every row of main and keeps session_user from the last one; 0, which is also
            // the result for an empty table, means there is no saved session.
            Cursor cursor = db.query("main",
                    null,
                    null,
                    null,
                    null,
                    null, null);

            int sessionUser = 0;
            while (cursor.moveToNext()) {
                sessionUser = cursor.getInt(cursor.getColumnIndexOrThrow("session_user"));
            }
            if (sessionUser == 0) {
                sessionLogin = false;
                loginForm.setVisibility(View.VISIBLE);
            } else if (changeUser) {
                sessionLogin = true;
                String password = "";
                String selected_user = "-1";
                cursor.close();
                cursor = db.query("users",
                        null,
                        "_id = ?",
                        new String[]{String.valueOf(sessionUser)},
                        null,
                        null, null);
                while (cursor.moveToNext()) {
                    lastLogin = cursor.getString(cursor.getColumnIndexOrThrow("login"));
                    password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                    selected_user = cursor.getString(cursor.getColumnIndexOrThrow("selected_user"));
                }
                // A null column is treated like the stored -1 for no admin data; in both cases
                // selected_user is left out of the form.
                if (selected_user == null) {
                    selected_user = "-1";
                }

                progressView.setVisibility(View.VISIBLE);

                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("login", lastLogin);
                builder.add("password", password);
                if (!selected_user.equals("-1")) {
                    builder.add("selected_user", selected_user);
                }

                String device_name = DeviceHelper.getDeviceName();
                String device_os = "Android " + Build.VERSION.RELEASE;
                String version_code = String.valueOf(2);
                String version_name = "1.02";
                builder.add("device_name", device_name);
                builder.add("device_os", device_os);
                builder.add("version_code", version_code);
                builder.add("version_name", version_name);
                RequestBody formBody = builder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(getString(R.string.login_url));
                requestBuilder.method("POST", formBody);
                Request request = requestBuilder.build();

                // Kept so the retry action in LoginResponseCallback can resend this exact request.
                lastRequest = request;
                apiService.newCall(request).enqueue(new LoginResponseCallback());
            } else {
                // A saved session without change_user goes straight to MessagesActivity and
                // finishes this screen, so Back does not return to the login form.
                Intent mainIntent = new Intent(LoginActivity.this, MessagesActivity.class);
                LoginActivity.this.startActivity(mainIntent);
                LoginActivity.this.finish();
            }
            // Runs after every branch. It closes whichever cursor is current: the main cursor, or
            // the users cursor that replaced it in the re-login branch.
            cursor.close();
            lorveVexDatabaseHelper.close();
            db.close();
        }
    }

    /**
     * Works on the given activity: it clears the old field errors, validates both inputs, then
     * either focuses a bad field or posts the form with sessionLogin false. The password is
     * checked before the login, so when both fail, focus ends on the login field.
     */
    public static void attemptLogin(final LoginActivity activity) {
        activity.sessionLogin = false;
        activity.loginField.setError(null);
        activity.passwordField.setError(null);

        int err;
        View focusView = null;
        String login = activity.loginField.getText().toString();
        String password = activity.passwordField.getText().toString();
        boolean cancel = false;

        err = validateInput(password);
        if (err != 0) {
            switch (err) {
                case 1:
                    activity.passwordField.setError(activity.getString(R.string.error_field_required));
                    break;
                case 2:
                    activity.passwordField.setError(activity.getString(R.string.error_invalid_password_1));
                    break;
                case 3:
                    activity.passwordField.setError(activity.getString(R.string.error_invalid_password_2));
                    break;
            }
            focusView = activity.passwordField;
            cancel = true;
        }

        err = validateInput(login);
        if (err != 0) {
            switch (err) {
                case 1:
                    activity.loginField.setError(activity.getString(R.string.error_field_required));
                    break;
                case 2:
                    activity.loginField.setError(activity.getString(R.string.error_invalid_login_1));
                    break;
                case 3:
                    activity.loginField.setError(activity.getString(R.string.error_invalid_login_2));
                    break;
            }
            focusView = activity.loginField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            activity.showProgress(true);

            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("login", login);
            builder.add("password", password);

            String device_name = DeviceHelper.getDeviceName();
            String device_os = "Android " + Build.VERSION.RELEASE;
            String version_code = String.valueOf(2);
            String version_name = "1.02";
            builder.add("device_name", device_name);
            builder.add("device_os", device_os);
            builder.add("version_code", version_code);
            builder.add("version_name", version_name);
            RequestBody formBody = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(activity.getString(R.string.login_url));
            requestBuilder.method("POST", formBody);
            Request request = requestBuilder.build();

            // Unlike the re-login path, this does not set lastRequest; a retry after a bad status
            // comes back through this method and rereads the fields.
            apiService.newCall(request).enqueue(activity.new LoginResponseCallback());
        }
    }

    // 0 - valid, 1 - empty, 2 - invalid characters, 3 - too short
    public static int validateInput(String param) {
        // Whitespace is removed only for the empty and length checks. The character check runs on
        // the original string and allows letters, digits, dot, underscore, hyphen and whitespace.
        // Examples: "  " gives 1, "a@b" gives 2, "a b" gives 3 because "ab" has two characters,
        // and "ab c" gives 0. A null argument throws NullPointerException.
        int err = 0;
        String check = param.replaceAll("\\s","");

        if (check.length() == 0) {
            err = 1;
        } else if (!param.matches("^[a-zA-Z.\\s\\d_-]+$")) {
            err = 2;
        } else if (check.length() < 3) {
            err = 3;
        }

        return err;
    }

    /**
     * Fades the form and the progress view in opposite directions over the system's short
     * animation time. Visibility is set at once and again when each animation ends, so the final
     * state holds even if an animation is cancelled.
     */
    @TargetApi(13)
    public final void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Handles replies for both login paths on OkHttp's callback thread. Every view change is
     * posted with runOnUiThread, while body reading and the database work in saveLoginResponse
     * stay off the UI thread.
     */
    public final class LoginResponseCallback implements com.squareup.okhttp.Callback {
        public final LoginActivity activity = LoginActivity.this;

        @Override
        public final void onFailure(Request request, IOException e) {
            // Transport failures, such as a refused TLS handshake or no connection, arrive here as
            // IOException and are handed to ErrorSnackbarTask with this callback.
            runOnUiThread(new ErrorSnackbarTask(this));
        }

        @Override
        public final void onResponse(Response response) throws IOException {
            // Any status outside 200 to 299 closes the body and offers a retry snackbar. Retry
            // resends lastRequest in the stored-credential path and re-runs attemptLogin
            // otherwise.
            if (response.code() < 200 || response.code() >= 300) {
                response.toString();
                response.body().close();
                LoginActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The stored-credential path turned on only the progress view, so only
                        // that is hidden; the form path reverses showProgress(true).
                        if (sessionLogin) {
                            progressView.setVisibility(View.GONE);
                        } else {
                            showProgress(false);
                        }
                        snackbar = Snackbar.make(loginForm, getString(R.string.error_internet_2), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.buttonBackColorActive2));
                        snackbar.setAction(getText(R.string.retry_request), new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (sessionLogin) {
                                    progressView.setVisibility(View.VISIBLE);
                                    apiService.newCall(lastRequest).enqueue(new LoginResponseCallback());
                                } else {
                                    attemptLogin(LoginActivity.this);
                                }
                            }
                        });
                        snackbar.show();
                    }
                });
            } else {
                // Buffers and decodes the whole body. A declared Content-Length must fit in an int
                // and match the bytes read; -1 means the length was not sent and skips the match
                // check.
                ResponseBody body = response.body();
                long contentLength = body.contentLength();
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IOException("Cannot buffer entire body for content length: " + contentLength);
                }
                byte[] bytes;
                BufferedSource source = body.source();
                try {
                    bytes = source.readByteArray();
                } finally {
                    Util.closeQuietly(source);
                }
                if (contentLength != -1 && contentLength != (long) bytes.length) {
                    throw new IOException("Content-Length and stream length disagree");
                }
                MediaType mediaType = body.contentType();
                // The charset comes from the Content-Type parameter when one is present, and is
                // UTF-8 otherwise.
                Charset charset = Util.UTF_8;
                if (mediaType != null) {
                    Charset charsetParam = mediaType.charset();
                    if (charsetParam != null) {
                        charset = charsetParam;
                    }
                }
                final String response_string = new String(bytes, charset.name());

                // Six slots match the array saveLoginResponse returns. Slot 0 is preset to an
                // empty string so the UI check below works for status replies, which skip the
                // save.
                final String[] additionally = new String[6];
                additionally[0] = "";
                // Replies "1", "2" and "0" are plain status codes; anything else is taken as the
                // JSON login payload and stored before the UI is touched.
                if (!response_string.equals("1") & !response_string.equals("2") & !response_string.equals("0")) {
                    if (sessionLogin) {
                        // Saved under lastLogin in the re-login path, and under the text currently
                        // in the login field otherwise.
                        System.arraycopy(saveLoginResponse(getApplicationContext(), lastLogin, response_string),
                                0, additionally, 0, 6);
                    } else {
                        System.arraycopy(saveLoginResponse(getApplicationContext(), loginField.getText().toString(), response_string),
                                0, additionally, 0, 6);
                    }
                }

                LoginActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (sessionLogin) {
                            loginField.setText(lastLogin);
                        }

                        // Branch order: a failed save wins first ("error" from an empty token or
                        // malformed JSON). Then "1" marks the login field, "2" marks the password
                        // field, and "0" leaves the screen as it is, progress included. Any other
                        // reply that saved to the database opens MessagesActivity.
                        if (additionally[0].equals("error")) {
                            if (sessionLogin) {
                                loginForm.setVisibility(View.VISIBLE);
                            }
                            showProgress(false);
                        } else if (response_string.equals("1")) {
                            loginField.setError(getString(R.string.login_not_found));
                            loginField.requestFocus();
                            if (sessionLogin) {
                                loginForm.setVisibility(View.VISIBLE);
                            }
                            showProgress(false);
                        } else if (response_string.equals("2")) {
                            // With stored credentials the form was not in use, so a "2" reply
                            // reveals it for a new password.
                            if (sessionLogin) {
                                passwordField.setError(getString(R.string.password_has_change));
                                loginForm.setVisibility(View.VISIBLE);
                            } else {
                                passwordField.setError(getString(R.string.password_incorrect));
                            }
                            passwordField.requestFocus();
                            showProgress(false);
                        } else if (response_string.equals("0")){
                        } else {
                            // The re-login path leaves its progress view up until the activity
                            // finishes.
                            if (!sessionLogin) {
                                showProgress(false);
                            }

                            Intent mainIntent = new Intent(LoginActivity.this, MessagesActivity.class);
                            if (!additionally[0].equals("error")) {
                                LoginActivity.this.startActivity(mainIntent);
                                LoginActivity.this.finish();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Expects a JSON array [token, password, groups, admin] and mirrors it into the users, groups,
     * trackers and main tables. It returns six slots, with slot 0 "db" on success or "error" for
     * an empty token or malformed JSON. No transaction wraps the writes, so rows written before a
     * JSONException stay. Database exceptions are not caught and reach the caller.
     */
    public static String[] saveLoginResponse(Context _context, String _login, String _response) {

        String[] _response_parse;
        String _session_imei = "";
        String error_result = "error";
        boolean _first_imei = true;
        Cursor cursor;
        SQLiteOpenHelper lorveVexDatabaseHelper = null;
        SQLiteDatabase db = null;

        try {
            JSONArray _json_data = new JSONArray(_response);
            String _token = _json_data.getString(0);
            String _password = _json_data.getString(1);

            // An empty token rejects the login before the database is opened, so nothing is
            // written.
            if (_token.equals("")) {
                return new String[]{error_result, "", "", "", "", ""};
            }

            lorveVexDatabaseHelper = new LorveVexDatabaseHelper(_context);
            db = lorveVexDatabaseHelper.getWritableDatabase();
            int _user_id = 0;
            int _new_user = 1;

            ContentValues cv = new ContentValues();
            cv.put("login", _login);
            cv.put("password", _password);
            cv.put("token", _token);

            cursor = db.query("users",
                    null,
                    "login = ?",
                    new String[]{_login},
                    null,
                    null, null);
            // Known login: the row gets the new password and token, and its stored session_imei is
            // kept. If several rows share the login, the last one read is used.
            if (cursor.getCount() > 0) {
                _new_user = 0;
                while (cursor.moveToNext()) {
                    _session_imei = cursor.getString(cursor.getColumnIndexOrThrow("session_imei"));
                    _user_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }

                db.update("users", cv, "_id = ?",
                        new String[]{String.valueOf(_user_id)});
            } else {
                // New login: the row is inserted, then read back by login to get its generated
                // _id.
                db.insert("users", null, cv);

                cursor.close();
                cursor = db.query("users",
                        null,
                        "login = ?",
                        new String[]{_login},
                        null,
                        null, null);
                while (cursor.moveToNext()) {
                    _user_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
            }
            cursor.close();

            // groups is [names, colors, trackersPerGroup], three arrays indexed by group. colors
            // and trackersPerGroup need at least as many entries as names, or a JSONException is
            // thrown.
            JSONArray _groups_data = _json_data.getJSONArray(2);

            ArrayList<String> groups_name = new ArrayList<>();
            ArrayList<String> groups_color = new ArrayList<>();

            JSONArray groups_name_array = _groups_data.getJSONArray(0);
            JSONArray groups_color_array = _groups_data.getJSONArray(1);
            int _group_id;

            // Every tracker of this user is deleted and rebuilt from the reply. Groups are matched
            // by name across all users and are updated or inserted, never deleted.
            db.delete("trackers", "user_id = ?", new String[] {String.valueOf(_user_id)});
            for (int i = 0; i < groups_name_array.length(); i++) {
                groups_name.add(groups_name_array.getString(i));
                groups_color.add(groups_color_array.getString(i));

                cv.clear();
                cv.put("group_name", groups_name.get(i));
                cv.put("group_color", groups_color.get(i));

                cursor = db.query("groups",
                        null,
                        "group_name = ?",
                        new String[]{groups_name.get(i)},
                        null,
                        null, null);
                if (cursor.getCount() > 0) {
                    _group_id = 0;
                    while (cursor.moveToNext()) {
                        _group_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    }

                    db.update("groups", cv, "_id = ?",
                            new String[]{String.valueOf(_group_id)});
                } else {
                    db.insert("groups", null, cv);

                    cursor.close();
                    cursor = db.query("groups",
                            null,
                            "group_name = ?",
                            new String[]{groups_name.get(i)},
                            null,
                            null, null);
                    _group_id = 0;
                    while (cursor.moveToNext()) {
                        _group_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    }
                }
                cursor.close();

                cv.clear();
                ArrayList<ArrayList<String>> groups_trackers = new ArrayList<>();

                // Tracker data is column-major: trackers_array[k][j] is field k of tracker j, and
                // the tracker count comes from the first column. The loop transposes it:
                // [["111","222"],["A","B"],...] yields tracker 0 = ["111","A",...] and tracker 1 =
                // ["222","B",...]. At least six columns are needed, since get(5) otherwise throws
                // an uncaught IndexOutOfBoundsException.
                if (_groups_data.getJSONArray(2).getJSONArray(i).length() != 0) {
                    JSONArray trackers_array = _groups_data.getJSONArray(2).getJSONArray(i);
                    JSONArray trackers_group_array = trackers_array.getJSONArray(0);

                    for (int j = 0; j < trackers_group_array.length(); j++) {
                        ArrayList<String> _this_tracker = new ArrayList<>(); //0 - imei, 1 - name, 2 - lat, 3 - lng, 4 - time, 5 - phone_number
                        for (int k = 0; k < trackers_array.length(); k++) {
                            _this_tracker.add(trackers_array.getJSONArray(k).getString(j));
                        }

                        // Only a newly inserted user takes its session IMEI from the reply: the
                        // first tracker of the first non-empty group. A known user keeps the value
                        // read from its row.
                        if (_new_user == 1 && _first_imei) {
                            _session_imei = _this_tracker.get(0);
                            _first_imei = false;
                        }
                        // cv is not cleared between trackers; every key is overwritten, so no
                        // value leaks from one tracker to the next.
                        cv.put("imei", _this_tracker.get(0));
                        cv.put("name", _this_tracker.get(1));
                        cv.put("lat", _this_tracker.get(2));
                        cv.put("lng", _this_tracker.get(3));
                        cv.put("time", _this_tracker.get(4));
                        cv.put("phone_number", _this_tracker.get(5));
                        cv.put("group_id", _group_id);
                        cv.put("user_id", _user_id);

                        db.insert("trackers", null, cv);
                        groups_trackers.add(_this_tracker);

                    }
                }
            }

            cv.clear();
            cv.put("session_imei", _session_imei);
            // admin is either empty or [usersArray, paramsObject, selectedUser]. With no admin
            // data, selected_user is stored as -1, which checkPermissionsAndSession reads as no
            // selection.
            if (_json_data.getJSONArray(3).length() > 0) {
                cv.put("admin_users", _json_data.getJSONArray(3).getJSONArray(0).toString());
                cv.put("admin_params", _json_data.getJSONArray(3).getJSONObject(1).toString());
                cv.put("selected_user", _json_data.getJSONArray(3).getString(2));
            } else {
                cv.put("admin_users", "");
                cv.put("admin_params", "");
                cv.put("selected_user", -1);
            }
            cv.put("alarm_data", "");
            db.update("users", cv, "_id = ?",
                    new String[]{String.valueOf(_user_id)});

            // main keeps one session row: it is updated when any row exists and inserted
            // otherwise. session_user points at this user, and last_message_time is reset.
            cv.clear();
            cv.put("session_user", _user_id);
            cv.put("last_message_time", "");

            cursor = db.query("main",
                    null,
                    null,
                    null,
                    null,
                    null, null);
            if (cursor.moveToNext()) {
                db.update("main", cv, null, null);
            } else {
                db.insert("main",null, cv);
            }

            // Deletes every stored message, for all users, after each successful save.
            db.delete("messages", null, null);

            // Slots 1 to 5 stay empty; the callback copies all six but reads only slot 0.
            _response_parse = new String[]{"db", "", "", "", "", ""};
            cursor.close();
            lorveVexDatabaseHelper.close();
            db.close();

        } catch (JSONException e) {
            e.toString();
            // db is checked because parsing can fail before the database is opened, for example at
            // the token or password element.
            if (db != null) {
                lorveVexDatabaseHelper.close();
                db.close();
            }
            _response_parse = new String[]{error_result, "", "", "", "", ""};
        }

        return _response_parse;
    }
}
