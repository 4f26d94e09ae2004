/*
 * Response callback extended with download hooks: percentage, bytes received, running total,
 * expected content length and a check against a byte limit.
 */
package com.dorvanor.android.net;

/**
 * 下载进度接口
 * 扩展了INetResponse接口
 * 
 * **/
public interface INetDownloadProgressResponse extends INetResponse {
	void progress(int percent);
	
	void download( int size );
	
	long getdownloadProgress();
	
	void downloadContentLength( long length );
	
	long getDowenloadContentLength();
	
	boolean isExceedMaxResponseBytesSize(long mMaxResponseBytesSize);
}
