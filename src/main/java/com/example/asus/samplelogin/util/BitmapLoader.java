package com.example.asus.samplelogin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.example.asus.samplelogin.app.AppController;

import java.util.ArrayList;

public class BitmapLoader {

    /**
     * Number of paths enqueued since the last clear; loadIndex is the index of the next one to
     * decode.
     */
    private static int enqueuedCount = 0;
    private static int loadIndex = 0;
    private static int remain = 0;

    private static ArrayList<Bitmap> bitmaps;
    private static ArrayList<String> paths;
    private static ArrayList<BitmapListener> listeners;
    private static boolean idle = true;

    /**
     * Does nothing when nothing was enqueued; otherwise recycles every loaded bitmap, so listeners
     * must not keep using them. Files that gave no bitmap left null entries, which are skipped.
     */
    public static synchronized void clear() {
        if (enqueuedCount > 0) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) bitmap.recycle();
            }
            bitmaps.clear();
            paths.clear();
            listeners.clear();
            enqueuedCount = 0;
            loadIndex = 0;
            remain = 0;
        }
    }

    public static synchronized void enqueue(String path, BitmapListener listener) {
        // Lists are recreated only on the first call or after clear.
        if (enqueuedCount == 0) {
            bitmaps = new ArrayList<>();
            paths = new ArrayList<>();
            listeners = new ArrayList<>();
        }

        Log.i("MyAppTag", "enqueuedCount: " + enqueuedCount);
        // For example "uploads/a.png" becomes internalDownloadDir + "/a.png".
        paths.add((AppController.internalDownloadDir +
                path.replace("uploads", "")));
        listeners.add(listener);

        enqueuedCount++;
        remain++;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // One thread at a time holds the lock and decodes until remain is 0, so threads
                // started by later calls wait for it and then find their items already handled.
                synchronized (BitmapLoader.class) {
                    while (idle && remain != 0) {
                        idle = false;

                        BitmapFactory.Options options = new BitmapFactory.Options();

                        Bitmap bitmap = BitmapFactory.decodeFile(
                                paths.get(loadIndex), options);
                        bitmaps.add(bitmap);
                        // Runs on this background thread, not the main thread.
                        listeners.get(loadIndex).onBitmapLoaded(bitmap);

                        remain--;
                        loadIndex++;
                        idle = true;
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
