/*
 * Signs a user in and, on success, opens MainActivity with the user's name, class name and class
 * id, then finishes itself. At startup, if a network is available and the session holds both a uid
 * and a temp key, it tries an automatic login ("login_type" 1) with those stored values. A button
 * press or the keyboard's done action sends the typed user name and password instead ("login_type"
 * 0). Both requests go to the same login URL and handle success the same way: they store the
 * returned uid and temp key in the session. The autoLoginPending flag makes a manual attempt win
 * over a slower automatic one.
 */
package com.example.asus.samplelogin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView schoolNameView;
    private SessionManager session;
    private ProgressDialog progressDialog;
    /**
     * Starts true and is cleared on the first login button press. An automatic-login response that
     * arrives after that is ignored, so it cannot open MainActivity or hide the dialog of the
     * manual request.
     */
    private boolean autoLoginPending = true;

    /**
     * Shows the progress dialog, then queues a POST with the typed credentials. The dialog is
     * hidden in both the success and error callbacks, so it never stays up after a reply.
     */
    private void login(final String userName, final String password){
        progressDialog.setMessage(getResources().getString(R.string.loading));
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.loginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("MyAppTag", "Login Response received");
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The server reports failure through the "error" flag, not through the HTTP
                    // status. A true flag means the credentials were rejected, and a toast tells
                    // the user.
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        String uid = jObj.getString("uid");
                        String tempKey = jObj.getString("temp_key");

                        JSONObject user = jObj.getJSONObject("user");
                        String name = user.getString("name");
                        int classId = user.getInt("class_id");
                        String className = user.getString("class_name");

                        Intent intent = new Intent(LoginActivity.this,
                                MainActivity.class);
                        // The new uid and temp key replace the stored ones, so the next automatic
                        // login uses this session's values.
                        session.setUid(uid);
                        session.setTempKey(tempKey);
                        intent.putExtra("name", name);
                        intent.putExtra("class_name", className);
                        intent.putExtra("class_id", classId);
                        startActivity(intent);
                        // Finishing removes the login screen, so Back from MainActivity does not
                        // return here.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "نام کاربری و رمز عبور را دوباره بررسی نمایید", Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MyAppTag", "Login Error: " + error.toString());
                Toast.makeText(getApplicationContext(),
                        "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                // Type "0" marks a login with user name and password, while autoLogin sends "1"
                // with the stored uid and temp key.
                params.put("login_type", "0");
                params.put("user_name", userName);
                params.put("password", password);
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Does nothing unless both the uid and the temp key are stored. Unlike login, it is silent: a
     * rejected key, bad JSON or a network error only hides the dialog and leaves the form in
     * place.
     */
    private void autoLogin(){
        if (session.getUid() != null && session.getTempKey() != null) {
            progressDialog.setMessage(getResources().getString(R.string.loading));
            showProgress();
            StringRequest strReq = new StringRequest(Request.Method.POST,ApiUrls.loginUrl,
                    new Response.Listener<String>() {
                /**
                 * Method that is called when server responds to our request
                 * @param response is the response String from the server
                 */
                @Override
                public void onResponse(String response) {
                    // When the user has already pressed login, the whole response is skipped,
                    // including hideProgress, because the dialog then belongs to the manual
                    // request.
                    if (autoLoginPending) {
                        hideProgress();
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean("error");
                            if (!error) {
                                String uid = jObj.getString("uid");
                                String tempKey = jObj.getString("temp_key");

                                JSONObject user = jObj.getJSONObject("user");
                                String name = user.getString("name");
                                int classId = user.getInt("class_id");
                                String className = user.getString("class_name");

                                Intent intent = new Intent(LoginActivity.this,
                                        MainActivity.class);
                                session.setUid(uid);
                                session.setTempKey(tempKey);
                                intent.putExtra("name", name);
                                intent.putExtra("class_name", className);
                                intent.putExtra("class_id", classId);
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                /**
                 * callback method that is called whenever an error occurs
                 * @param error describes the error
                 */
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();
                }
            }) {
                /**
                 * set the parameters required by the api call
                 */
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("login_type", "1");
                    // Reads the stored values from the session instead of capturing them when the
                    // request was built.
                    params.put("temp_key", session.getTempKey());
                    params.put("uid", session.getUid());
                    return params;
                }
            };
            // Both login paths queue their requests under the same "req_login" tag.
            AppController.getInstance().addToRequestQueue(strReq, "req_login");
        }
    }
    /**
     * a method to display progress dialog
     */
    private void showProgress(){
        // Both helpers check isShowing first, so calling either one twice in a row is harmless.
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }

    }

    /**
     * a method to hide progress dialog
     */
    private void hideProgress(){
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all, and counts a connection that is
        // still being set up as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailInput = (EditText) findViewById(R.id.email);
        passwordInput = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.btnLogin);
        schoolNameView = (TextView) findViewById(R.id.txtSchoolName);
        schoolNameView.setTypeface(FontHelper.getTypeface(this));
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed with Back, so it stays up until a callback hides it.
        progressDialog.setCancelable(false);
        session = new SessionManager(getApplicationContext());
        // The automatic attempt starts only when a network is available at startup. Without one,
        // the user must sign in manually.
        if(isNetworkAvailable())
            autoLogin();
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Pressing done on the password field runs the same checks as tapping the button.
                // Returning false leaves the keyboard's default handling in place.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                    loginButton.callOnClick();
                return false;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before any checks, so even a press that fails validation cancels a
                // pending automatic login.
                autoLoginPending = false;
                String userName = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                // The network check comes first, so with no connection the user sees the offline
                // message even when the fields are empty. Both trimmed fields must be non-empty
                // before a request is sent.
                if (isNetworkAvailable()) {
                    if (!userName.isEmpty() && !password.isEmpty()) {
                        login(userName, password);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "نام کاربری یا رمز عبور را وارد نمایید.", Toast.LENGTH_LONG)
                                .show();
                    }
                }else{
                    Toast.makeText(LoginActivity.this,
                            "به اینترنت متصل نیستید", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
