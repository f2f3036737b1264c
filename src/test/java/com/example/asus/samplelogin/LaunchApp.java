/*
 * Finds the manifest's launcher activity the same way StartTest does, builds it, and lets the main
 * looper settle. It then walks the decor view tree, printing each view's class, resource entry
 * name and text. Finally it draws the root into a bitmap of the laid-out window's size and saves
 * it as a PNG.
 */
package com.example.asus.samplelogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README): runs the stand-in exam server, points the app at it,
 * launches the manifest's launcher activity on Robolectric's phone, prints what the screen holds
 * and writes target/screenshots/<activity>.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp extends StandInServer {

    @Test
    public void launch() throws Exception {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent, so the screen follows the manifest; asSubclass
        // throws if that class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        // Runs posted main-looper work before the screen is read, so the dump and screenshot show
        // the settled state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        // Width and height come from the layout done by setup. At xhdpi one dp is two pixels, so a
        // full-screen decor view gives a 720 by 1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes draw produce real pixels rather than a blank bitmap.
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // Views without an id return View.NO_ID, which is -1. Only positive ids are looked up,
        // which keeps getResourceEntryName from throwing.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        // Each level down adds two spaces, so the indentation shows the nesting.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
