/*
 * Response callback with hooks for upload start, progress and finish, driven by chunked entity
 * writes.
 */
package com.dorvanor.android.net;

public interface INetUploadProgressResponse extends INetResponse {
	public void onStartUpload(int requestLength);
	public void onUploadProgress(int progress);
	public void onUploadFinish();
}
