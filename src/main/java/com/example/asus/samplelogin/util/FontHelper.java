/*
 * Creates the DejaVuSans typeface from the assets on the first call and keeps it in a static field
 * shared by every caller. After that, the context of later calls is not used.
 */
package com.example.asus.samplelogin.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's one font, read from its assets on the first call and reused afterwards.
 */
public class FontHelper {

    private static Typeface typeface;

    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
        }
        return typeface;
    }
}
