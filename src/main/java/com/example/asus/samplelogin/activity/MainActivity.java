/*
 * Home screen after login. It shows the user's name and class from the intent extras and offers an
 * exam card and a menu. Tapping the card posts an "exams_list" request with the class id and the
 * stored uid, and passes the raw response string unparsed to ExamListActivity, which does the
 * parsing. Picking any item of the popup menu logs out: it empties the stored uid and temp key and
 * returns to LoginActivity.
 */
package com.example.asus.samplelogin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.app.ApiUrls;
import com.example.asus.samplelogin.app.AppController;
import com.example.asus.samplelogin.app.StringRequest;
import com.example.asus.samplelogin.util.FontHelper;
import com.example.asus.samplelogin.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    private CardView examCard;
    private TextView nameView,classNameView;
    private ProgressDialog progressDialog;
    private SessionManager session;
    private ImageButton menuButton;

    /**
     * Shows a toast and sends nothing when offline. Otherwise it shows the dialog until the reply
     * or an error arrives.
     */
    private void loadExams(final int classId){
        if(!isNetworkAvailable()){
            Toast.makeText(getApplicationContext(),
                    "به اینترنت متصل نیستید", Toast.LENGTH_LONG).show();
        }else {
            showProgress();
            StringRequest req = new StringRequest(Request.Method.POST,
                    ApiUrls.getFunctionsUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideProgress();
                            Intent intent = new Intent(MainActivity.this,
                                    ExamListActivity.class);
                            intent.putExtra("response", response);
                            startActivity(intent);
                            Log.i("MyAppTag", "onResponse: " + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();
                    Log.i("MyAppTag", "onErrorResponse: " + error.toString());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("function", "exams_list");
                    // The int class id is sent as its decimal string, for example 7 becomes "7".
                    params.put("class_id", "" + classId);
                    params.put("uid", session.getUid());
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(req, "exam_list");
        }
    }

    /**
     * Both session values are overwritten with empty strings before LoginActivity opens, and
     * finish stops Back from returning here.
     */
    private void logout(){
        session.setTempKey("");
        session.setUid("");
        startActivity(new Intent(this,LoginActivity.class));
        finish();
    }

    private void showProgress(){
        // The check on isShowing makes repeated calls harmless. Like the one in LoginActivity, the
        // dialog cannot be cancelled with Back.
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }

    }

    private void hideProgress(){
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a connection that is still being set up as available, and returns false when
        // there is no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // The message is set once here, because it is the only text this screen's dialog ever
        // shows.
        progressDialog.setMessage(getResources().getString(R.string.loading));
        nameView = (TextView) findViewById(R.id.txtName);
        classNameView = (TextView) findViewById(R.id.txtClassName);
        examCard = (CardView) findViewById(R.id.crdOnlineExam);
        menuButton = (ImageButton) findViewById(R.id.btnDots);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, menuButton);
                popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        logout();
                        return true;
                    }
                });
                popup.show();
            }
        });
        session = new SessionManager(getApplicationContext());
        nameView.setText(getIntent().getStringExtra("name"));
        classNameView.setText("کلاس " + getIntent().getStringExtra("class_name"));
        nameView.setTypeface(FontHelper.getTypeface(this));
        classNameView.setTypeface(FontHelper.getTypeface(this));
        // Falls back to 0 when the extra is missing. It is read once and captured by the card
        // listener, so every tap requests the same class.
        final int classId = getIntent().getIntExtra("class_id",0);
        examCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadExams(classId);
            }
        });

    }
}
