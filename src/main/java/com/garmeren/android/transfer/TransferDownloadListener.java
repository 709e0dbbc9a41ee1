/*
 * Callback reporting download progress as int byte counts, then a success flag.
 */
package com.garmeren.android.transfer;

public interface TransferDownloadListener {
    void onComplete(boolean status);

    void onProgress(int currentByte, int totalSize);
}
