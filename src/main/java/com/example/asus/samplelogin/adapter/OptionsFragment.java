/*
 * Shows the four answer options for one exam question, lets the user pick or clear an option, and
 * posts each change to the server. newInstance packs the zero-based question index, exam id, mode
 * and the reply and correct-answer arrays into arguments. onCreateView unpacks them, draws the
 * current state with showReply and wires the four option frames. A click toggles selectedReply and
 * calls submitReply, whose Volley callbacks either write the accepted reply into the replies array
 * and redraw, or restore selectedReply from that array. The session's temp key is read for each
 * request and replaced by the one each successful response returns.
 */
package com.example.asus.samplelogin.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.activity.LoginActivity;
import com.example.asus.samplelogin.app.ApiUrls;
import com.example.asus.samplelogin.app.AppController;
import com.example.asus.samplelogin.app.StringRequest;
import com.example.asus.samplelogin.util.FontHelper;
import com.example.asus.samplelogin.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsFragment extends Fragment {
    TextView questionNumberText,
            option1Text, option2Text, option3Text, option4Text, selectedText, correctAnswerText;
    ImageView option1Image, option2Image, option3Image, option4Image;
    View rootView;
    /**
     * Built in onCreateView; showProgress and hideProgress need that to have run first, or they
     * reach a null dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * selectedReply holds the option on screen or being submitted, 1 to 4, with 0 meaning none;
     * questionType holds the mode from the arguments and is compared with
     * QuestionPagerAdapter.MODE_LOCKED.
     */
    int selectedReply = 0, questionType;

    private void showProgress() {

        // Guarded by isShowing, so a call while the dialog is already up does nothing.
        if(!progressDialog.isShowing())progressDialog.show();

    }

    private void hideProgress() {

        if(progressDialog.isShowing())progressDialog.dismiss();

    }

    SessionManager session;

    /**
     * Overwrites the session's temp key and uid, then starts LoginActivity and finishes the host
     * activity; reached when the server's error_msg is "1".
     */
    private void logout() {
        session.setTempKey("");
        session.setUid("");
        Activity activity = getActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Arguments go into a Bundle so the system can recreate the fragment with the same data;
     * qNumber is the zero-based page position, not the number shown.
     */
    public static OptionsFragment newInstance(int qNumber, int examId, int[] replies, int[] correctAnswers, int type) {
        Bundle args = new Bundle();

        args.putInt("qNumber", qNumber);
        args.putInt("examId", examId);
        args.putInt("type", type);
        args.putIntArray("replies", replies);
        args.putIntArray("corrects", correctAnswers);

        OptionsFragment fragment = new OptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Per-question reply and correct-answer values indexed by zero-based position; replies is read
     * in the callbacks and written on success, and is null when no array was passed.
     */
    int[] replies, corrects;

    /**
     * questionNumber here is one-based: it is sent as qN and turned back into an index with
     * questionNumber - 1. For the page at position 2 the request carries qN=3 and a success writes
     * replies[2].
     */
    private void submitReply(final int examId, final int questionNumber, final int reply) {
        showProgress();
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.insertFunctionsUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                hideProgress();
                Log.i("MyAppTag", "onResponse: " + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        // Each success hands back a new temp_key, which getParams reads for the
                        // next request, so it has to be stored before another reply is sent.
                        session.setTempKey(jObj.getString("temp_key"));
                        // This array entry is the value every later failure rolls selectedReply
                        // back to.
                        replies[questionNumber - 1] = selectedReply;
                        showReply(questionNumber - 1, reply);


                    } else {
                        // Nothing is redrawn here, so the screen keeps the state from before the
                        // click while selectedReply returns to the stored value.
                        selectedReply = replies[questionNumber - 1];
                        String errorMsg = jObj.getString("error_msg");
                        // An error_msg of "1" sends the user to login; any other message shows a
                        // long toast.
                        if (errorMsg.equals("1")) logout();
                        else Toast.makeText(getContext(), "زمان آزمون پایان یافته است.",
                                Toast.LENGTH_LONG).show();

                    }


                } catch (JSONException e) {
                    // A response that isn't JSON with these keys is handled like a server error,
                    // but with no toast or logout; the dialog was already hidden above.
                    selectedReply = replies[questionNumber - 1];
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures only close the dialog. replies, selectedReply and the displayed
                // selection stay as they were.
                selectedReply = replies[questionNumber - 1];
                hideProgress();

            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so uid and temp_key are taken
                // from the session at send time, not when the request was created.
                Map<String, String> params = new HashMap<>();
                params.put("function", "setReply");
                params.put("exam_id", "" + examId);
                params.put("uid", session.getUid());
                params.put("temp_key", session.getTempKey());
                params.put("qN", "" + questionNumber);
                params.put("reply", "" + reply);
                return params;
            }


        };
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }


    /**
     * questionNumber is the zero-based index. All images are hidden and all option texts shown
     * first, then only the chosen option swaps its text for its image; reply 0 or any value
     * outside 1 to 4 leaves every text visible. Example: reply 3 shows option3Image and hides
     * option3Text.
     */
    private void showReply(int questionNumber, int reply) {
        option1Image.setVisibility(View.GONE);
        option2Image.setVisibility(View.GONE);
        option3Image.setVisibility(View.GONE);
        option4Image.setVisibility(View.GONE);
        option1Text.setVisibility(View.VISIBLE);
        option2Text.setVisibility(View.VISIBLE);
        option3Text.setVisibility(View.VISIBLE);
        option4Text.setVisibility(View.VISIBLE);

        // A correct answer of 0 leaves correctAnswerText unchanged.
        if (corrects[questionNumber] != 0) {
            correctAnswerText.setText("گزینه صحیح : گزینه " + corrects[questionNumber]);
        }
        // The label is one-based, so index 0 reads as question 1.
        questionNumberText.setText("سوال " + (questionNumber + 1));
        selectedText.setText("گزینه انتخابی : " + (reply == 0 ? "نزده" : ("گزینه " + reply)));

        if (reply == 1) {
            option1Image.setVisibility(View.VISIBLE);
            option1Text.setVisibility(View.GONE);
        }


        if (reply == 2) {
            option2Image.setVisibility(View.VISIBLE);
            option2Text.setVisibility(View.GONE);

        }


        if (reply == 3) {
            option3Image.setVisibility(View.VISIBLE);
            option3Text.setVisibility(View.GONE);

        }


        if (reply == 4) {
            option4Image.setVisibility(View.VISIBLE);
            option4Text.setVisibility(View.GONE);

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.view_holder_options, container, false);


        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("در حال ثبت ...");
        progressDialog.setCancelable(false);
        session = new SessionManager(getContext());


        questionNumberText = (TextView) rootView.findViewById(R.id.txtQNumber);
        selectedText = (TextView) rootView.findViewById(R.id.txtSelected);
        correctAnswerText = (TextView) rootView.findViewById(R.id.txtCorrectAnswer);


        option1Text = (TextView) rootView.findViewById(R.id.txtOption1);
        option2Text = (TextView) rootView.findViewById(R.id.txtOption2);
        option3Text = (TextView) rootView.findViewById(R.id.txtOption3);
        option4Text = (TextView) rootView.findViewById(R.id.txtOption4);


        option1Image = (ImageView) rootView.findViewById(R.id.imgOption1);
        option2Image = (ImageView) rootView.findViewById(R.id.imgOption2);
        option3Image = (ImageView) rootView.findViewById(R.id.imgOption3);
        option4Image = (ImageView) rootView.findViewById(R.id.imgOption4);

        FrameLayout q1 = (FrameLayout) rootView.findViewById(R.id.q1);
        FrameLayout q2 = (FrameLayout) rootView.findViewById(R.id.q2);
        FrameLayout q3 = (FrameLayout) rootView.findViewById(R.id.q3);
        FrameLayout q4 = (FrameLayout) rootView.findViewById(R.id.q4);

        option1Text.setTypeface(FontHelper.getTypeface(getContext()));
        option2Text.setTypeface(FontHelper.getTypeface(getContext()));
        option3Text.setTypeface(FontHelper.getTypeface(getContext()));
        option4Text.setTypeface(FontHelper.getTypeface(getContext()));
        questionNumberText.setTypeface(FontHelper.getTypeface(getContext()));
        selectedText.setTypeface(FontHelper.getTypeface(getContext()));
        correctAnswerText.setTypeface(FontHelper.getTypeface(getContext()));


        // Requires the arguments set by newInstance; without them the reads below throw.
        Bundle arguments = getArguments();

        final int questionNumber = arguments.getInt("qNumber");
        final int examId = arguments.getInt("examId");
        replies = arguments.getIntArray("replies");
        corrects = arguments.getIntArray("corrects");
        questionType = arguments.getInt("type");

        // In locked mode the click listeners below are still attached but never fire, because the
        // touch listener consumes each event first.
        if (questionType == QuestionPagerAdapter.MODE_LOCKED) {
            Log.i("MyAppTag", "lock ");
            // Consumes every touch so the options can't be changed
            View.OnTouchListener locker = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            };

            q1.setOnTouchListener(locker);
            q2.setOnTouchListener(locker);
            q3.setOnTouchListener(locker);
            q4.setOnTouchListener(locker);
        }

        // With no replies array selectedReply keeps its current value, 0 on a new fragment.
        if (replies != null) selectedReply = replies[questionNumber];


        showReply(questionNumber, selectedReply);


        q1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the selected option again sends 0. selectedReply changes before the
                // server answers and goes back to the stored reply if the reply isn't taken, and
                // the same toggle applies to all four options.
                if (selectedReply != 1) selectedReply = 1;
                else selectedReply = 0;
                // The server gets the one-based number; submitReply maps it back to the array
                // index.
                submitReply(examId, questionNumber + 1, selectedReply);

            }
        });


        q2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedReply != 2) selectedReply = 2;
                else selectedReply = 0;

                submitReply(examId, questionNumber + 1, selectedReply);
            }
        });

        q3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedReply != 3) selectedReply = 3;
                else selectedReply = 0;

                submitReply(examId, questionNumber + 1, selectedReply);
            }
        });


        q4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedReply != 4) selectedReply = 4;
                else selectedReply = 0;

                submitReply(examId, questionNumber + 1, selectedReply);
            }
        });


        return rootView;


    }


}
