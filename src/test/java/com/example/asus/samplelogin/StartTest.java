/*
 * Checks, with no server running, that the launcher activity starts and that the Application is
 * AppController with a request queue and an existing download directory. It also checks that the
 * screen holds the login fields, the button and the school name.
 */
package com.example.asus.samplelogin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.example.asus.sadraschool.R;
import com.example.asus.samplelogin.app.AppController;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is taken from the launch intent, so the test follows the manifest
        // rather than naming LoginActivity.
        Activity login = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        assertNotNull(AppController.getInstance().getRequestQueue());
        assertTrue(new File(AppController.internalDownloadDir).isDirectory());
        for (int id : new int[]{R.id.email, R.id.password, R.id.btnLogin, R.id.txtSchoolName}) {
            assertNotNull(login.findViewById(id));
        }
    }
}
