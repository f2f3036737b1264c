/*
 * Downloads one URL to a local file on a background thread, configured through chaining setters
 * that must be called before start(). The thread deletes any existing destination file, copies the
 * response in 12 KB chunks, and after each chunk posts progress through AppController.mainHandler
 * when a listener is set. Errors are only printed, and no callback signals completion or failure.
 */
package com.example.asus.samplelogin.util;

import com.example.asus.samplelogin.app.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    private ProgressListener progressListener;

    private String url;
    private String destinationPath;
    private int progressPercent;
    private int totalBytes;
    private int bytesRead;
    private boolean throttled;

    /**
     * Returns immediately; the download runs on its own thread, which reads the fields stored by
     * the setters.
     */
    public FileDownloader start() {
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL reqUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) reqUrl
                            .openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(false);
                    connection.connect();

                    // this will be useful so that you can show a typical 0-100% progress bar
                    totalBytes = connection.getContentLength();

                    // download the file
                    File removeFile = new File(destinationPath);
                    if (removeFile.exists()) {
                        removeFile.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(destinationPath);
                    InputStream is = connection.getInputStream();

                    byte[] buffer = new byte[1024 * 12];
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, n);
                        bytesRead += n;
                        // Percent of the reported content length, e.g. 24576 of 49152 bytes gives
                        // 50.
                        progressPercent = (int) (100f * bytesRead / totalBytes);

                        if (progressListener != null) {
                            // Snapshot the byte count, since bytesRead keeps growing before the
                            // posted runnable runs on the handler's thread.
                            final int currentBytes = bytesRead;
                            AppController.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onProgress(progressPercent,
                                            currentBytes, totalBytes);
                                }
                            });
                        }

                        // Sleeping 100 ms per chunk limits the rate to at most 12 KB per 100 ms,
                        // about 120 KB/s.
                        if (throttled) {
                            // optional delay between chunks
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    fos.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        downloadThread.start();
        return this;
    }

    /**
     * Each setter stores one value and returns this, so calls can be chained before start().
     */
    public FileDownloader setProgressListener(ProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public FileDownloader setUrl(String url) {
        this.url = url;
        return this;
    }

    public FileDownloader setThrottled(boolean throttled) {
        this.throttled = throttled;
        return this;
    }

    public FileDownloader setDestination(String destinationPath) {
        this.destinationPath = destinationPath;
        return this;
    }
}
