/*
 * Starts the app under Robolectric, which stands in for the phone: the login server and SMS inbox
 * stand-ins of this folder are started, every permission is granted, and the launcher activity
 * opens. With -Dlogin=... -Dpassword=... it signs in and prints the screens that follow.
 * Run: mvn -B -q test -Dtest=AppRun -Dlogin=alice -Dpassword=alice-pass
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnolio.lorvevex.LoginActivity;
import com.galnolio.lorvevex.MessagesActivity;
import com.galnolio.lorvevex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        LoginServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        System.out.println("LoginActivity: login form " + (login.loginForm.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        String name = System.getProperty("login");
        if (name == null) {
            return;
        }
        login.loginField.setText(name);
        login.passwordField.setText(System.getProperty("password", ""));
        login.findViewById(R.id.login_sign_in_button).performClick();
        for (int i = 0; i < 200 && !login.isFinishing() && login.loginField.getError() == null
                && login.passwordField.getError() == null && login.snackbar == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!login.isFinishing()) {
            CharSequence error = login.loginField.getError() != null ? login.loginField.getError() : login.passwordField.getError();
            System.out.println("LoginActivity: " + (error != null ? error : "no answer from the login server"));
            return;
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity messages = Robolectric.buildActivity(MessagesActivity.class, next).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        TableLayout table = messages.findViewById(R.id.messages_table);
        System.out.println("MessagesActivity: " + table.getChildCount() + " message(s) today");
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            System.out.println("  " + ((TextView) row.getChildAt(0)).getText() + "  " + ((TextView) row.getChildAt(1)).getText());
        }
    }
}
