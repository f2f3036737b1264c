/*
 * Robolectric tests of ExamActivity, opened through login, the exam list and, for the open exam,
 * the start dialog. They cover the countdown and the question pages in the ViewPager. They cover
 * the question and answer images downloaded into AppController.internalDownloadDir, and cached
 * files checked against the server's copies. They also cover sending and clearing an option, and
 * refused replies that end in a toast or a return to login. The tall screen qualifier gives the
 * image RecyclerView room to lay out more rows, since row() only finds rows with a bound view
 * holder.
 */
package com.example.asus.samplelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.activity.ExamActivity;
import com.example.asus.samplelogin.activity.ExamListActivity;
import com.example.asus.samplelogin.activity.LoginActivity;
import com.example.asus.samplelogin.adapter.QuestionAdapter;
import com.example.asus.samplelogin.app.AppController;
import com.example.asus.samplelogin.util.SessionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ExamTest extends StandInServer {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches only the fragments the pager has created, matching the zero-based qNumber in their
     * arguments; page 0 is labelled with 1. A page not yet created ends in the AssertionError.
     */
    private static View page(ExamActivity exam, int qNumber) {
        for (Fragment f : exam.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("qNumber") == qNumber) return f.getView();
        }
        throw new AssertionError("no page " + qNumber);
    }

    /**
     * Gives null when no view holder is bound at that position; callers treat that as not yet
     * shown.
     */
    private static View row(ExamActivity exam, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) exam.findViewById(R.id.rvQuestions))
                .findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * A row counts as shown once its SubsamplingScaleImageView has an image set.
     */
    private static boolean shown(ExamActivity exam, int position) {
        View row = row(exam, position);
        return row != null && ((SubsamplingScaleImageView) row.findViewById(R.id.imgQuestion)).hasImage();
    }

    private static boolean allShown(ExamActivity exam) {
        RecyclerView images = (RecyclerView) exam.findViewById(R.id.rvQuestions);
        for (int i = 0; i < images.getAdapter().getItemCount(); i++) {
            if (!shown(exam, i)) return false;
        }
        return true;
    }

    private static void waitForImages(ExamActivity exam) throws InterruptedException {
        waitFor(() -> allShown(exam));
    }

    /**
     * Files are stored by bare name, so the tests can seed or inspect the app's cache directly.
     */
    private static File downloaded(String name) {
        return new File(AppController.internalDownloadDir, name);
    }

    @Test
    public void openExamShowsCountdownPagesAndImagesAndBackClosesIt() throws Exception {
        ExamActivity exam = openExam(0);
        View screen = exam.getWindow().getDecorView();
        assertEquals("ریاضی", text(screen, R.id.txtExamTitle2));
        assertEquals(View.GONE, screen.findViewById(R.id.txtResult).getVisibility());
        String start = text(screen, R.id.txtTimer);
        // The student's time is the exam's 30 minutes, less than the 70 minutes left before the
        // exam closes. The timer therefore starts at 30:00, or just under if a tick has already
        // passed.
        assertTrue(start, start.matches("00:(29:\\d\\d|30:00)"));
        // Waits for the text to change, proving the timer counts down rather than showing a fixed
        // value.
        waitFor(() -> !text(screen, R.id.txtTimer).equals(start));
        assertTrue(text(screen, R.id.txtTimer).matches("00:29:\\d\\d"));

        assertEquals(3, ((ViewPager) exam.findViewById(R.id.questionsViewPager)).getAdapter().getCount());
        View first = page(exam, 0);
        assertEquals("سوال 1", text(first, R.id.txtQNumber));
        // The right-option text stays empty while the exam is open, because ExamServer sends an
        // empty answers field until the time left is 0.
        assertEquals("گزینه انتخابی : نزده", text(first, R.id.txtSelected));
        assertEquals("", text(first, R.id.txtCorrectAnswer));

        waitForImages(exam);
        for (String name : new String[]{"q1.png", "q2.png", "q3.png"}) {
            // Each saved file must be as long as the file served from stubs/uploads, so a cut-off
            // download fails here.
            assertEquals(Files.size(Paths.get("stubs/uploads", name)), downloaded(name).length());
        }
        // All three question images were fetched from the server because nothing was cached.
        assertEquals(3, QuestionAdapter.downloadedCount);
        exam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(exam.isFinishing());
    }

    @Test
    public void finishedExamShowsResultRightOptionsAndAnswerImages() throws Exception {
        ExamActivity exam = openExam(2);
        View screen = exam.getWindow().getDecorView();
        // This exam closes 120 minutes before the server's start time, so the time left is 0 and
        // the server adds the key, the answer images and the result. Replies 1 and 2 against key 1
        // and 3 give one right of two: 1*100/2 = 50.
        assertEquals("زمان پایان یافته است.", text(screen, R.id.txtTimer));
        assertEquals("نتیجه آزمون : 50 %", text(screen, R.id.txtResult));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtResult).getVisibility());

        View first = page(exam, 0);
        assertEquals("گزینه صحیح : گزینه 1", text(first, R.id.txtCorrectAnswer));
        assertEquals("گزینه انتخابی : گزینه 1", text(first, R.id.txtSelected));
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgOption1).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.txtOption1).getVisibility());
        View second = page(exam, 1);
        assertEquals("گزینه صحیح : گزینه 3", text(second, R.id.txtCorrectAnswer));
        assertEquals("گزینه انتخابی : گزینه 2", text(second, R.id.txtSelected));

        // Two question images plus the exam's two answer images.
        assertEquals(4, ((RecyclerView) exam.findViewById(R.id.rvQuestions)).getAdapter().getItemCount());
        waitForImages(exam);
        assertTrue(downloaded("a1.png").exists());
        assertTrue(downloaded("a2.png").exists());
    }

    @Test
    public void cachedImagesAreCheckedAgainstTheServersSize() throws Exception {
        // With this off, Robolectric refuses bytes that aren't a decodable image, so the
        // zero-filled q3 fails to show instead of passing as a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        new File(AppController.internalDownloadDir).mkdirs();
        // q1 is an exact copy and must be kept as is. q2 is zero-filled at a size different from
        // the server's, so the app must fetch it again.
        Files.copy(Paths.get("stubs/uploads/q1.png"), downloaded("q1.png").toPath());
        Files.write(downloaded("q2.png").toPath(), new byte[5000]);
        // the server's size, but no image in it
        Files.write(downloaded("q3.png").toPath(), new byte[100]);
        ExamActivity exam = openExam(0);
        waitFor(() -> shown(exam, 0) && shown(exam, 1)
                && text(row(exam, 2), R.id.txtPercent).equals("خطا در نمایش تصویر"));
        assertTrue(shown(exam, 0) && shown(exam, 1));
        assertEquals("خطا در نمایش تصویر", text(row(exam, 2), R.id.txtPercent));
        // Only q2 was fetched again. q3 kept its size-matching but undecodable bytes and is the
        // one failure, with the error text in its row.
        assertEquals(1, QuestionAdapter.failedCount);
        assertEquals(1, QuestionAdapter.downloadedCount);
        assertEquals(Files.size(Paths.get("stubs/uploads/q2.png")), downloaded("q2.png").length());
        exam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(exam.isFinishing());
    }

    @Test
    public void cachedImagesShowWhenTheServerCantBeReached() throws Exception {
        new File(AppController.internalDownloadDir).mkdirs();
        // Every image of the finished exam is cached first, so none of them needs the server.
        for (String name : new String[]{"q1.png", "q2.png", "a1.png", "a2.png"}) {
            Files.copy(Paths.get("stubs/uploads", name), downloaded(name).toPath());
        }
        ExamListActivity list = examList();
        card(list, 2).performClick();
        // The list fetches while the server is still reachable. Cutting it off before ExamActivity
        // is created means anything the activity requests afterwards fails, and its rows can only
        // come from the four cached files.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        serverReachable(false);
        ExamActivity exam = next(list, ExamActivity.class);
        waitForImages(exam);
        assertTrue(allShown(exam));
    }

    @Test
    public void tappingAnOptionSendsItAndTappingAgainClearsIt() throws Exception {
        ExamActivity exam = openExam(0);
        View first = page(exam, 0);
        // a tap that doesn't reach the server changes nothing, so the next one sends the option
        serverReachable(false);
        first.findViewById(R.id.q2).performClick();
        // The request's dialog closing marks the failed attempt as finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("گزینه انتخابی : نزده", text(first, R.id.txtSelected));
        serverReachable(true);
        first.findViewById(R.id.q2).performClick();
        waitFor(() -> text(first, R.id.txtSelected).equals("گزینه انتخابی : گزینه 2"));
        assertEquals("گزینه انتخابی : گزینه 2", text(first, R.id.txtSelected));
        // The chosen option's image is now visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgOption2).getVisibility());

        first.findViewById(R.id.q2).performClick();
        waitFor(() -> text(first, R.id.txtSelected).equals("گزینه انتخابی : نزده"));
        assertEquals("گزینه انتخابی : نزده", text(first, R.id.txtSelected));
        assertEquals(View.GONE, first.findViewById(R.id.imgOption2).getVisibility());
    }

    @Test
    public void refusedRepliesShowTheToastOrLogOut() throws Exception {
        ExamActivity exam = openExam(2);
        View first = page(exam, 0);
        // ali has a recorded start for this exam, but its time left is 0, so setReply is refused
        // with code 2. The app shows the toast and keeps the earlier choice.
        first.findViewById(R.id.q3).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("زمان آزمون پایان یافته است.", ShadowToast.getTextOfLatestToast());
        assertEquals("گزینه انتخابی : گزینه 1", text(first, R.id.txtSelected));

        // With a key the server never issued, code 1 comes back instead, and the app logs out to
        // LoginActivity.
        new SessionManager(RuntimeEnvironment.getApplication()).setTempKey("stale");
        first.findViewById(R.id.q3).performClick();
        next(exam, LoginActivity.class);
        assertEquals("", new SessionManager(RuntimeEnvironment.getApplication()).getUid());
    }
}
