/*
 * Shows one exam from the JSON string passed in the "response" extra: its title, an optional
 * score, a live countdown, a pager of per-question answer controls and a vertical list of question
 * images. onCreate parses the JSON, builds the replies and answers arrays and hands them to
 * QuestionPagerAdapter, then starts the countdown thread and hands the question URL list to
 * QuestionAdapter. The countdown thread touches the timer view only through post, so the text is
 * always set on the UI thread. Back closes the screen only when the static counters in
 * QuestionAdapter are equal.
 */
package com.example.asus.samplelogin.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.adapter.QuestionAdapter;
import com.example.asus.samplelogin.adapter.QuestionPagerAdapter;
import com.example.asus.samplelogin.util.BitmapLoader;
import com.example.asus.samplelogin.util.FontHelper;
import com.example.asus.samplelogin.util.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamActivity extends AppCompatActivity{

    TextView titleView,timerView,resultView;
    JSONObject examResponse;
    RecyclerView questionsList;
    QuestionAdapter questionAdapter;
    SessionManager session;
    int examId,questionCount;
    /**
     * Both arrays have questionCount slots indexed by question number minus one, and a slot stays
     * 0 when the JSON gives no value for that question.
     */
    int answers[],replies[];
    ViewPager questionsPager;

    /**
     * Returns an all-zero array of length count when the string is empty or "[]". Otherwise the
     * JSON array's values are copied in order into the first slots, so "[2,4]" with count 3 gives
     * {2,4,0}.
     */
    private int[] parseAnswers(int count,String str) throws JSONException {
        int[] res = new int[count];
        if(!str.equals("[]") && !str.equals("") && !str.isEmpty()){
            JSONArray answersArray = new JSONArray(str);
            for(int i=0 ; i<answersArray.length() ; ++i){
                res[i] = answersArray.getInt(i);
            }
        }
        return res;
    }

    /**
     * Each entry's q_number is 1-based, so it is shifted down by one to make the index. For
     * example, {"q_number":3,"reply":2} sets res[2] = 2, and questions with no entry keep 0.
     */
    private int[] parseReplies(int count,JSONArray repliesArray) throws JSONException {
        int[] res = new int[count];
        for(int i=0 ; i<repliesArray.length() ; ++i){
            JSONObject desc = repliesArray.getJSONObject(i);
            res[desc.getInt("q_number")-1] = desc.getInt("reply");
        }
        return res;
    }

    /**
     * Zero gives a fixed message instead of "00:00:00". Otherwise the seconds are split into
     * zero-padded hours, minutes and seconds: 3725 gives 1 h, (3725-3600)/60 = 2 min and 5 s,
     * shown as "01:02:05".
     */
    private String formatTime(int seconds){
        String result;
        if(seconds==0)
            result="زمان پایان یافته است.";
        else {
            int hours = seconds / (60 * 60);
            int minutes = (seconds - (hours * 60 * 60)) / 60;
            seconds = seconds - (hours * 60 * 60) - (minutes * 60);
            result = hours < 10 ? ("0" + hours) : ("" + hours);
            result += ":" + (minutes < 10 ? ("0" + minutes) : ("" + minutes));
            result += ":" + (seconds < 10 ? ("0" + seconds) : ("" + seconds));
        }
        return result;
    }

    /**
     * Runs on its own thread so that the one-second sleeps never block the UI thread. It counts
     * down from timeLimit to 0, so a limit of 0 or less starts no updates at all.
     */
    private void  startCountdown(int timeLimit){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = timeLimit;
                while (i > 0) {
                    try {
                        Thread.sleep(1000);
                        i--;
                        // The loop variable changes on every pass, so each tick captures its own
                        // final copy for the posted Runnable.
                        final int counter = i;
                        // Views may only be changed on the UI thread, so the new text is posted
                        // there. The last update shows formatTime(0), which is the fixed end
                        // message.
                        timerView.post(new Runnable() {
                            @Override
                            public void run() {
                                timerView.setText(formatTime(counter));
                            }
                        });
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        session = new SessionManager(this);
        titleView = (TextView) findViewById(R.id.txtExamTitle2);
        timerView = (TextView) findViewById(R.id.txtTimer);
        resultView = (TextView) findViewById(R.id.txtResult);
        titleView.setTypeface(FontHelper.getTypeface(this));
        timerView.setTypeface(FontHelper.getTypeface(this));
        resultView.setTypeface(FontHelper.getTypeface(this));
        try {
            examResponse = new JSONObject(getIntent().getStringExtra("response"));
            String questionsURLs = examResponse.getString("q_urls");
            String examName = examResponse.getString("exam_name");
            int timeLimit = examResponse.getInt("remaining_time");
            examId = examResponse.getInt("exam_id");
            questionCount = examResponse.getInt("q_count");
            // Not every response has a "result" key. When it is missing, getInt throws, and the
            // exception is caught here so that the score line is never made visible and the rest
            // of setup still runs.
            try{
                int result = examResponse.getInt("result");
                resultView.setText("نتیجه آزمون : "+result+" %");
                resultView.setVisibility(View.VISIBLE);
            }catch(JSONException e){
                e.printStackTrace();
            }
            titleView.setText(examName);
            timerView.setText(formatTime(timeLimit));
            // Replies are parsed before answers. If the answers string fails to parse, replies is
            // already set but answers keeps its earlier value.
            try{
                replies = parseReplies(questionCount,examResponse.getJSONArray("replies"));
                answers = parseAnswers(questionCount,examResponse.getString("answers"));
            } catch(JSONException e) {
                e.printStackTrace();
            }
            questionsPager = (ViewPager) findViewById(R.id.questionsViewPager);
            questionsPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager(),QuestionPagerAdapter.MODE_OPEN,examId,questionCount,replies,answers));
            startCountdown(timeLimit);
            // The "answers_urls" key is optional. When it is missing or empty, only the question
            // URLs are listed.
            try{
                // append the answer urls to the question urls in one json array
                String answersURLs = examResponse.getString("answers_urls");
                if(!answersURLs.equals("")){
                    // Strips the outer brackets from both arrays and joins their contents. For
                    // example, ["a","b"] and ["c"] become ["a","b","c"], so the answer images
                    // follow the question images in one list.
                    questionsURLs = questionsURLs.substring(questionsURLs.indexOf("[")+1,questionsURLs.indexOf("]"));
                    answersURLs = answersURLs.substring(answersURLs.indexOf("[")+1,answersURLs.indexOf("]"));
                    questionsURLs = "["+questionsURLs+","+answersURLs+"]";
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            Log.i("MyAppTag", "onCreate: " + questionsURLs);
            // Any failure to read a required key above or to parse this string jumps to the outer
            // catch, which skips the rest of the setup.
            JSONArray questionsURLsList = new JSONArray(questionsURLs);
            questionsList = (RecyclerView) findViewById(R.id.rvQuestions);
            questionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL,false));
            questionAdapter = new QuestionAdapter(getApplicationContext(),questionsURLsList);
            questionsList.setAdapter(questionAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The screen closes only when failedCount equals downloadedCount. Closing clears the
            // BitmapLoader images and resets both static counters, so that the next exam starts
            // counting from zero. The method returns false for every key.
            if(QuestionAdapter.failedCount == QuestionAdapter.downloadedCount) {
                BitmapLoader.clear();
                QuestionAdapter.failedCount=0;
                QuestionAdapter.downloadedCount=0;
                Runtime.getRuntime().gc();
                finish();
            }
        }
        return false;
    }
}
