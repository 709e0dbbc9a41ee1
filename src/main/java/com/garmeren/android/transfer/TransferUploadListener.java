/*
 * Receives TransferMgr upload results; entryId is -1 for OSS uploads.
 */
package com.garmeren.android.transfer;

public interface TransferUploadListener {

	public void onSuccess(Long entryId, String filePath, String key);
	
	public void onFailure(Long entryId);
	
}
