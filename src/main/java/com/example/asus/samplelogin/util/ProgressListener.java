/*
 * Receives download percent and byte counts from FileDownloader after each chunk.
 */
package com.example.asus.samplelogin.util;

public interface ProgressListener {
    void onProgress(int progress, int downloadedBytes, int totalSize);
}
