/*
 * Receives TransferMgr enqueue results: each finished upload, failures, and queue progress.
 */
package com.garmeren.android.transfer;

public interface TransferQueueListener {
	public void onSuccess(String bucket, String filePath, String key, Long startTime);
	public void onFailure();
	public void onProgress(int currentQueue, int totalQueue);	
}
