/*
 * Lifecycle callbacks for one download: DownloadFileManager reports start, progress, success,
 * failure and cancellation, each with the task's DownloadFileBaseInfo.
 */
package com.dorvanor.android.download;

/**
 * 文件下载状态回调函数
 */
public interface DownloadFileListener {

    public void onSuccess(DownloadFileBaseInfo info);

    public void onFailed(DownloadFileBaseInfo info);

    public void onProgress(DownloadFileBaseInfo info, int percent, int byteCount);

    public void onCancel(DownloadFileBaseInfo info);

    public void onStart(DownloadFileBaseInfo info);

}
