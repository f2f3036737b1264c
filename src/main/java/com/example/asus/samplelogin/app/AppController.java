/*
 * Application subclass that, at startup, resolves an app-private "downloads" directory and then
 * publishes itself as a static singleton, while lazily owning one Volley request queue that
 * callers share through getInstance(). A static Handler, bound to the looper of the thread that
 * first loads this class, lets worker threads post callbacks back to it.
 */
package com.example.asus.samplelogin.app;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;

public class AppController extends Application {

    public static final String externalStorageDir = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    public static final String downloadLibraryDir = externalStorageDir
            + "/downloader-library";

    public static String internalDownloadDir = "";


    public static final Handler mainHandler = new Handler();

    private RequestQueue requestQueue;

    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    private void checkDirExists(String dir) {
        Log.i("MyAppTag", "dir: " + dir);
        File file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.d("App","failed to create directory");
            }else {
                Log.i("MyAppTag", "create successfully: ");
            }

        } else {
            Log.i("MyAppTag", "checkDirExists: this file exists");
        }
    }


    /**
     * Requests without a tag get a default one, so they can still be cancelled as a group by tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? "MyAppTag" : tag);

        getRequestQueue().add(req);
    }

    /**
     * Created on first use from the application context, so the queue outlives any single
     * activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        internalDownloadDir = getApplicationContext().getDir("downloads",
                Context.MODE_PRIVATE).toString();

        checkDirExists(internalDownloadDir);
        // Assigned last, so getInstance() returns null until onCreate has set up the directory.
        instance = this;
    }

}
