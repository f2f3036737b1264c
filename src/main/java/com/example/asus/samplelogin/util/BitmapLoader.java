package com.example.asus.samplelogin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.example.asus.samplelogin.app.AppController;

import java.util.ArrayList;

public class BitmapLoader {

    /**
     * Number of paths enqueued since the last clear; load is the index of the next one to decode.
     */
    private static int n = 0;
    private static int load = 0;
    private static int remain = 0;

    private static ArrayList<Bitmap> bitmaps;
    private static ArrayList<String> paths;
    private static ArrayList<BitmapListener> listeners;
    private static boolean flag = true;

    /**
     * Does nothing when nothing was enqueued; otherwise recycles every loaded bitmap, so listeners
     * must not keep using them. Files that gave no bitmap left null entries, which are skipped.
     */
    public static synchronized void clear() {
        if (n > 0) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) bitmap.recycle();
            }
            bitmaps.clear();
            paths.clear();
            listeners.clear();
            n = 0;
            load = 0;
            remain = 0;
        }
    }

    public static synchronized void enqueue(String path, BitmapListener listener) {
        // Lists are recreated only on the first call or after clear.
        if (n == 0) {
            bitmaps = new ArrayList<>();
            paths = new ArrayList<>();
            listeners = new ArrayList<>();
        }

        Log.i("MyAppTag", "n: " + n);
        // For example "uploads/a.png" becomes internalDownloadDir + "/a.png".
        paths.add((AppController.internalDownloadDir +
                path.replace("uploads", "")));
        listeners.add(listener);

        n++;
        remain++;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // One thread at a time holds the lock and decodes until remain is 0, so threads
                // started by later calls wait for it and then find their items already handled.
                synchronized (BitmapLoader.class) {
                    while (flag && remain != 0) {
                        flag = false;

                        BitmapFactory.Options options = new BitmapFactory.Options();

                        Bitmap bitmap = BitmapFactory.decodeFile(
                                paths.get(load), options);
                        bitmaps.add(bitmap);
                        // Runs on this background thread, not the main thread.
                        listeners.get(load).onBitmapLoaded(bitmap);

                        remain--;
                        load++;
                        flag = true;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }
}
