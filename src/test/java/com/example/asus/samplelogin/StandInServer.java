/*
 * Base class that gives every test a fresh ExamServer and helpers that drive the app step by step.
 * Before each test it zeroes QuestionAdapter's static counters, starts the server on a port the
 * system picks, and sets the proxy properties so the app's HTTP requests reach it. After each test
 * it waits for downloads to settle, then stops the server. The helpers chain from typeLogin to
 * loggedIn, examList and openExam, each hop following the started activity with next. waitFor is
 * how the tests let queued and background work progress.
 */
package com.example.asus.samplelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.activity.ExamActivity;
import com.example.asus.samplelogin.activity.ExamListActivity;
import com.example.asus.samplelogin.activity.LoginActivity;
import com.example.asus.samplelogin.activity.MainActivity;
import com.example.asus.samplelogin.adapter.QuestionAdapter;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.ExamServer;

/**
 * Runs the stand-in exam server on a free port for each test and points the app's host at it
 * through the JVM's proxy settings; the helpers drive the app from its launcher screen.
 */
public abstract class StandInServer {

    /**
     * Created anew in every startServer, so keys, starts and replies never carry from one test to
     * the next.
     */
    protected ExamServer server;

    @Before
    public void startServer() throws Exception {
        // These counters are static, so they are reset here for each test to count from zero.
        QuestionAdapter.failedCount = 0;
        QuestionAdapter.downloadedCount = 0;
        // Port 0 lets the system pick a free port; port() reports which one it picked.
        server = new ExamServer(0);
        // HttpURLConnection, which Volley's HurlStack uses, reads these properties for each new
        // connection. Every plain-http host therefore goes to 127.0.0.1.
        System.setProperty("http.proxyHost", "127.0.0.1");
        serverReachable(true);
    }

    /** Sends the app's requests to the server, or to a port that nothing listens on. */
    protected void serverReachable(boolean reachable) {
        // Read per connection, so a test can switch it between requests.
        System.setProperty("http.proxyPort", reachable ? String.valueOf(server.port()) : "1");
    }

    @After
    public void stopServer() throws InterruptedException {
        // lets this test's image downloads end here rather than in the next test
        waitFor(() -> QuestionAdapter.failedCount == QuestionAdapter.downloadedCount);
        server.stop();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds. Each round idles the looper so results posted
        // from other threads get delivered. If done never holds, this returns without error and
        // the caller's asserts report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle delivers anything posted during the last sleep, even when done held from
        // the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for from to start an activity of the given class, then creates and shows it. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        // An array holder, because the lambda can't assign to a local variable but must keep the
        // intent it finds.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is stored the moment it
        // appears.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("nothing was started", started[0]);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        // Built from the started intent, so the new activity gets its extras.
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    protected static LoginActivity typeLogin(String userName, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    protected static MainActivity loggedIn() throws InterruptedException {
        LoginActivity login = typeLogin("ali", "1234");
        login.findViewById(R.id.btnLogin).performClick();
        return next(login, MainActivity.class);
    }

    protected static ExamListActivity examList() throws InterruptedException {
        MainActivity main = loggedIn();
        main.findViewById(R.id.crdOnlineExam).performClick();
        return next(main, ExamListActivity.class);
    }

    /** Taps the exam's card in the list and, for the open exam, the start dialog's start button. */
    protected static ExamActivity openExam(int position) throws InterruptedException {
        ExamListActivity list = examList();
        card(list, position).performClick();
        // Position 0 is the open exam only because of the order of ExamServer's exams.
        if (position == 0) {
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return next(list, ExamActivity.class);
    }

    /** The card of the exam at the given place in the list. */
    protected static View card(ExamListActivity list, int position) {
        RecyclerView exams = (RecyclerView) list.findViewById(R.id.rvExamList);
        // The row must be laid out. For a position with no bound holder,
        // findViewHolderForAdapterPosition gives null and this throws NullPointerException.
        return exams.findViewHolderForAdapterPosition(position).itemView;
    }
}
