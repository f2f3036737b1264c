/*
 * Feeds a pager one OptionsFragment per question, passing the page position as the zero-based
 * question index and the same exam id, mode and arrays to each.
 */
package com.example.asus.samplelogin.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
    int questionCount, examId;
    private int[] replies,corrects;
    private int type;
    /**
     * Mode values for examType; OptionsFragment compares against MODE_LOCKED to block answer
     * changes.
     */
    public static int MODE_LOCKED = 0, MODE_OPEN = 1;
    public QuestionPagerAdapter(FragmentManager fm, int examType, int examId, int questionCount, int[] replies, int[] corrects) {
        super(fm);
        this.questionCount = questionCount;
        this.examId = examId;
        this.replies = replies;
        this.corrects = corrects;
        type =examType;
    }

    @Override
    public Fragment getItem(int position) {
        return OptionsFragment.newInstance(position, examId, replies, corrects, type);
    }

    @Override
    public int getCount() {
        return questionCount;
    }

}
