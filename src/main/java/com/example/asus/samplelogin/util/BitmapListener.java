/*
 * Callback that receives each decoded bitmap, possibly null, on the decoding thread.
 */
package com.example.asus.samplelogin.util;

import android.graphics.Bitmap;

public interface BitmapListener {
    public void onBitmapLoaded(Bitmap bitmap);
}
