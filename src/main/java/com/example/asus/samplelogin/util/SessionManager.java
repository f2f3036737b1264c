/*
 * Stores the logged-in user's id and a temporary key in the private "Specifications" preferences
 * file; getters return null when a value was never set.
 */
package com.example.asus.samplelogin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {

    private static String TAG = SessionManager.class.getSimpleName();
    // Shared Preferences
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int mode = Context.MODE_PRIVATE;

    // Constructor
    public SessionManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("Specifications", mode);
        // One editor is kept and reused for every write.
        editor = prefs.edit();
    }

    public String getUid() {
        return prefs.getString("uid", null);
    }

    /**
     * commit() writes synchronously, so the value is on disk when this returns; setTempKey does
     * the same.
     */
    public void setUid(String uid) {
        editor.putString("uid", uid);
        editor.commit();
        Log.d(TAG, "User login session modified!");
    }

    public String getTempKey() {
        return prefs.getString("temp_key", null);
    }

    public void setTempKey(String tempKey) {
        editor.putString("temp_key", tempKey);
        editor.commit();
    }

}
