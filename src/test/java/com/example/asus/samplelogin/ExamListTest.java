/*
 * Robolectric tests of the exam list, reached by logging in as ali and tapping the online-exam
 * card. They cover the three cards for ali's class with their labels and backgrounds, and the
 * Gregorian-to-Persian conversion. They also cover the long-press info popup, and what a tap does
 * for an exam not yet begun, for a finished one, and under a session key the server doesn't hold.
 * Each test gets a fresh ExamServer from StandInServer, whose exam times are set relative to the
 * moment it starts.
 */
package com.example.asus.samplelogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.activity.ExamActivity;
import com.example.asus.samplelogin.activity.ExamListActivity;
import com.example.asus.samplelogin.activity.LoginActivity;
import com.example.asus.samplelogin.util.PersianCalendar;
import com.example.asus.samplelogin.util.SessionManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamListTest extends StandInServer {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachStateOfTheUsersClass() throws Exception {
        ExamListActivity list = examList();
        // ali is in class 1, which ExamServer gives three exams in this order: card 0 is open,
        // card 1 has not begun, and card 2 is finished.
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.rvExamList)).getAdapter().getItemCount());

        View open = card(list, 0);
        assertEquals("ریاضی", text(open, R.id.txtExamTitle));
        assertEquals("در حال برگزاری", text(open, R.id.txtExamDayDetail));
        // Matched by pattern because the clock time shown depends on when the server started.
        assertTrue(text(open, R.id.txtExamTimeDetail).matches("تا ساعت \\d+:\\d+"));
        assertEquals(R.drawable.in_process_exam, shadowOf(open.getBackground()).getCreatedFromResId());

        View coming = card(list, 1);
        // The day detail is checked only as a number, a word and a number, since the actual values
        // come from the exam's start time.
        assertTrue(text(coming, R.id.txtExamDayDetail).matches("\\d+ \\S+ \\d+"));
        assertTrue(text(coming, R.id.txtExamTimeDetail).matches("ساعت \\d+:\\d+"));
        // The coming exam uses the same background as the open one; only the finished card uses
        // endless_exam.
        assertEquals(R.drawable.in_process_exam, shadowOf(coming.getBackground()).getCreatedFromResId());

        View finished = card(list, 2);
        assertEquals("آزمون پایان یافته است", text(finished, R.id.txtExamTimeDetail));
        assertEquals(R.drawable.endless_exam, shadowOf(finished.getBackground()).getCreatedFromResId());
    }

    @Test
    public void gregorianToPersian() {
        // Each expected value is an int array of year, month and day, compared element by element
        // with the Gregorian year, month and day passed in.
        assertArrayEquals(new int[]{1400, 1, 1}, PersianCalendar.gregorianToPersian(2021, 3, 21));
        assertArrayEquals(new int[]{1399, 1, 1}, PersianCalendar.gregorianToPersian(2020, 3, 20));
        assertArrayEquals(new int[]{1402, 12, 10}, PersianCalendar.gregorianToPersian(2024, 2, 29));
        assertArrayEquals(new int[]{1405, 9, 24}, PersianCalendar.gregorianToPersian(2026, 12, 15));
        assertArrayEquals(new int[]{1357, 11, 22}, PersianCalendar.gregorianToPersian(1979, 2, 11));
        assertEquals("آذر", PersianCalendar.getMonthName(9));
    }

    @Test
    public void longPressShowsExamInfoAndDoesNotOpenTheExam() throws Exception {
        ExamListActivity list = examList();
        // Kept so the assertSame below proves the long press opened no new dialog, such as the
        // start dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        View card = card(list, 0);
        long down = SystemClock.uptimeMillis();
        // The finger stays down while the main looper runs one second of virtual time, longer than
        // the system long-press timeout. That makes the view fire its long-click handler rather
        // than a click.
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event keeps the same down time, so it ends the same gesture.
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());
        // The info appears in a PopupWindow, not a Dialog, so it is found through the
        // application's shadow.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("ریاضی", text(popup, R.id.txtExamName));
        assertTrue(text(popup, R.id.txtExamDate).matches("از \\d+ \\S+ \\d+ ساعت \\d+:\\d+"));
        assertTrue(text(popup, R.id.txtExamFinish).matches("تا \\d+ \\S+ \\d+ ساعت \\d+:\\d+"));
        // ExamServer gives the first exam 30 minutes.
        assertEquals("30 دقیقه", text(popup, R.id.txtExamTime));
    }

    @Test
    public void openExamThroughTheStartDialog() throws Exception {
        ExamActivity exam = openExam(0);
        assertEquals("ریاضی", text(exam.getWindow().getDecorView(), R.id.txtExamTitle2));
    }

    @Test
    public void statusBranches() throws Exception {
        ExamListActivity list = examList();
        // ExamServer puts this exam's start 120 minutes after its own start. The toast's countdown
        // therefore reads either the full amount or one minute less with some seconds, depending
        // on how much time has passed.
        card(list, 1).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().matches(
                "تا شروع آزمون (2 ساعت و 0 دقیقه و 0|1 ساعت و 59 دقیقه و \\d+) ثانیه باقیمانده است."));

        card(list, 2).performClick();
        // The finished exam opens ExamActivity directly, with no start dialog in between.
        next(list, ExamActivity.class);

        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The server holds no such key, so it replies with error code 1. The app then returns to
        // LoginActivity and clears the stored uid.
        session.setTempKey("stale");
        card(list, 2).performClick();
        next(list, LoginActivity.class);
        assertEquals("", session.getUid());
    }
}
