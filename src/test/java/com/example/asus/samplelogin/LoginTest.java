/*
 * Robolectric tests of the login flow against ExamServer. They cover login by button and by the
 * keyboard's done action, and the toasts for an empty password, wrong credentials, an unreachable
 * server and no network. They also cover automatic login with the key stored in SessionManager,
 * and logout from the dots menu. Each test starts from a fresh LoginActivity through the
 * StandInServer helpers and follows each started activity with next.
 */
package com.example.asus.samplelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.activity.LoginActivity;
import com.example.asus.samplelogin.activity.MainActivity;
import com.example.asus.samplelogin.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInServer {

    /**
     * A new SessionManager on every call; the asserts rely on it reading what the app's own
     * instance stored.
     */
    private static SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginByButtonShowsNameAndClass() throws Exception {
        MainActivity main = loggedIn();
        // The name and class come from ExamServer's record for ali, whose uid is 7.
        assertEquals("علی رضایی", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        assertEquals("کلاس دهم ریاضی", ((TextView) main.findViewById(R.id.txtClassName)).getText().toString());
        assertEquals("7", session().getUid());
        // The key is a random UUID issued at login, so only its presence is checked.
        assertFalse(session().getTempKey().isEmpty());
    }

    @Test
    public void loginByDoneKey() throws Exception {
        // typeLogin only fills the fields; the next line fires the password field's done action,
        // so no button is tapped.
        LoginActivity login = typeLogin("sara", "5678");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        MainActivity main = next(login, MainActivity.class);
        assertEquals("کلاس یازدهم تجربی", ((TextView) main.findViewById(R.id.txtClassName)).getText().toString());
    }

    @Test
    public void mistakesShowTheirToastAndKeepTheForm() throws Exception {
        // An empty field gets a toast of its own, different from the one for credentials the
        // server rejects.
        assertToast(typeLogin("ali", ""), "نام کاربری یا رمز عبور را وارد نمایید.");
        assertToast(typeLogin("ali", "wrong"), "نام کاربری و رمز عبور را دوباره بررسی نمایید");
        // The proxy still points at the stopped server's port, so the request fails to connect.
        server.stop();
        assertToast(typeLogin("ali", "1234"), "خطا در ارتباط با سرور");
        LoginActivity offline = typeLogin("ali", "1234");
        // With no active network, the app shows its offline toast.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertToast(offline, "به اینترنت متصل نیستید");
    }

    private static void assertToast(LoginActivity login, String text) throws InterruptedException {
        // Cleared so a toast left by an earlier call can't satisfy the wait.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Nothing was started, so the form stays on screen for another try.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void autoLoginWithStoredKey() throws Exception {
        loggedIn();
        // The key stored by loggedIn lets a fresh LoginActivity log in without typing, by uid and
        // key, and move on to MainActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        next(again, MainActivity.class);

        // A key the server never issued fails the automatic login. After its dialog closes, the
        // login screen stays and nothing is started.
        session().setTempKey("stale");
        LoginActivity stale = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(stale.isFinishing());
        assertNull(shadowOf(stale).getNextStartedActivity());
    }

    @Test
    public void logoutFromTheDotsMenu() throws Exception {
        MainActivity main = loggedIn();
        main.findViewById(R.id.btnDots).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        // Position 0 of the popup's list is the entry that logs out, as the asserts below show.
        items.performItemClick(null, 0, 0);
        next(main, LoginActivity.class);
        assertEquals("", session().getUid());
        assertEquals("", session().getTempKey());
    }
}
