/*
 * Callback for a copy's integer status, source key, and destination bucket and key.
 */
package com.garmeren.android.transfer;

public interface TransferCopyListener {
    void onResult(int status, String oldKey, String newBucket, String newKey);
}
