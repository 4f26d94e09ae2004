/*
 * Queues file downloads on a single-thread executor, so they run one after another, keyed by
 * savePath. addDownloadTask puts a DownloadTask in the shared taskList and submits it. The task
 * downloads into savePath plus ".tmp"; on success its response handler copies that file to
 * savePath, notifies the listener and removes the task from the list. cancelDownloadTask clears
 * the task's downloadControl flag, which the request host reports through isActive, and drops the
 * task from the list at once.
 */
package com.dorvanor.android.download;

import com.meltavex.newnet.FileHttpResponseHandler;
import com.meltavex.newnet.IRequestHost;
import com.meltavex.newnet.http.FileDownloader;
import com.dorvanor.android.utils.Methods;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件下载管理器，使用单线程依次执行下载任务。
 */

public class DownloadFileManager {
    private static final String TAG = "DownloadFileManager";
    private static DownloadFileManager instance = null;

    private DownloadFileManager() {
        // A single worker thread means tasks run in submission order, and a queued task waits
        // until every earlier download returns.
        downloadFileExecutor = Executors.newSingleThreadExecutor();
        // The synchronized wrapper makes single add and remove calls atomic, but iterating still
        // needs the explicit synchronized blocks used below.
        taskList = Collections
                .synchronizedList(new ArrayList<DownloadTask>());
    }

    /**
     * Creates the manager on the first call and returns that same instance afterwards.
     */
    public static DownloadFileManager getInstance() {
        if (instance == null) {
            instance = new DownloadFileManager();
        }
        return instance;
    }

    /**
     * Tasks that are queued or running; addDownloadTask keeps at most one per savePath. The field
     * is public, so outside code iterating it must also lock it.
     */
    public List<DownloadTask> taskList = null;
    private ExecutorService downloadFileExecutor = null;

    /**
     * 查询是否在下载队列中存在
     *
     * @param info 定义好文件URI和SavePath之后的info
     * @return 返回是否存在
     */
    public boolean isDownloading(DownloadFileBaseInfo info)
            throws NullPointerException {
        // A null info or null savePath throws instead of returning false. Matching uses exact
        // string equality on savePath, so the download URL plays no part.
        if (info != null && info.savePath != null) {
            // The list is held while iterated, as a finishing task removes itself from another
            // thread.
            synchronized (taskList) {
                for (DownloadTask t : taskList) {
                    if (t.mBaseInfo.savePath.equals(info.savePath)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * 为下载队列添加任务 baseinfo 为将要添加到下载队列中的文件信息，不得为空！ listener 为每个任务会有一个监听，如果该任务已在下载队列中,
     * 则不重复添加，返回false
     */
    public boolean addDownloadTask(DownloadFileBaseInfo baseinfo,
                                   DownloadFileListener listener) throws NullPointerException {
        if (baseinfo != null && baseinfo.savePath != null) {
            // Checked and added under the list's lock, so one path is queued once.
            synchronized (taskList) {
                for (DownloadTask task : taskList) {
                    if (task.mBaseInfo.savePath.equals(baseinfo.savePath)) {
                        // Example: a second add with the same savePath while the first task is
                        // still listed returns false and submits nothing.
                        return false;
                    }
                }
                DownloadTask newTask = new DownloadTask(baseinfo, listener);
                taskList.add(newTask);
                downloadFileExecutor.execute(newTask);
            }
            // This call has no null check, so a null listener throws here after the task is
            // already queued.
            listener.onStart(baseinfo);
            return true;
        } else {
            throw new NullPointerException(
                    "Input parameter should not be null");
        }
    }

    /**
     * 取消下载任务
     */
    public boolean cancelDownloadTask(DownloadFileBaseInfo baseinfo)
            throws NullPointerException {
        if (baseinfo != null && baseinfo.savePath != null) {
            synchronized (taskList) {
                for (DownloadTask task : taskList) {
                    if (task.mBaseInfo.savePath.equals(baseinfo.savePath)) {
                        // cancel only sets downloadControl to false, which the task's host then
                        // reports through isActive. A task still waiting in the executor queue
                        // stays in that queue.
                        task.cancel();

                        // Removing an element inside the for-each loop works here only because the
                        // method returns before the iterator advances again.
                        taskList.remove(task);
                        if (task.mListener != null) {
                            // onCancel receives the caller's baseinfo rather than the task's own,
                            // though both have the same savePath.
                            task.mListener.onCancel(baseinfo);
                        }
                        return true;
                    }
                }
            }
        } else {
            throw new NullPointerException("parameter should not be null");
        }
        // Reached when no listed task has that savePath.
        return false;
    }

    /***
     * 从队列中删除任务
     *
     * @param task
     */

    public void removeTask(DownloadTask task) {
        // Called by the task's own callbacks when it finishes; removing a task that
        // cancelDownloadTask already removed leaves the list unchanged.
        taskList.remove(task);
    }

    public static class DownloadTask implements Runnable {

        /**
         * Replaceable through setListener; every callback in the task checks it for null.
         */
        DownloadFileListener mListener; // 监听器
        /**
         * Read by the request host's isActive; true until cancel is called.
         */
        public boolean downloadControl = true; // 停止标志
        private FileHttpResponseHandler mResponseHandler;
        /**
         * Last percent value passed to onProgress.
         */
        public int mPercent;
        private IRequestHost mHost;
        public DownloadFileBaseInfo mBaseInfo;
        /**
         * Lets the anonymous handler pass this task to removeTask.
         */
        DownloadTask mTask = this;

        public DownloadTask(DownloadFileBaseInfo baseInfo,
                            DownloadFileListener listener) {
            mBaseInfo = baseInfo;
            mListener = listener;
            // The handler and host must exist before run, so they are built here in the
            // constructor.
            init();
        }

        public void setListener(DownloadFileListener listener) {
            this.mListener = listener;
        }

        public void cancel() {
            downloadControl = false;
        }

        public void run() {
            // Downloads to a ".tmp" sibling first, so this code writes savePath only after a
            // successful download.
            FileDownloader.download(mBaseInfo.downloadUrl, mBaseInfo.savePath
                    + ".tmp", mResponseHandler, mHost, true);

        }

        /*
         * 创建下载回调和请求宿主
         */
        private void init() {
            mResponseHandler = new FileHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onProgress(int percent, int byteCount) {
                    mPercent = percent;
                    if (mListener != null) {
                        mListener.onProgress(mBaseInfo, percent,
                                byteCount);
                    }

                }

                @Override
                public void onSuccess(File content) {

                    // The temp file is copied into place and then deleted before anything else,
                    // even when content is null.
                    Methods.copyFile(mBaseInfo.savePath + ".tmp",
                            mBaseInfo.savePath, true);

                    Methods.deleteFile(new File(mBaseInfo.savePath + ".tmp"));

                    // When content is null the task is still removed from the list, but onSuccess
                    // is skipped, so the listener hears nothing.
                    if (content == null) {

                        DownloadFileManager.getInstance().removeTask(mTask);

                    } else {
                        if (mListener != null) {
                            mListener.onSuccess(mBaseInfo);
                        }

                        DownloadFileManager.getInstance().removeTask(mTask);
                    }
                }

                @Override
                public void onFailure(Throwable error, File content) {
                    // Nothing here deletes the ".tmp" file on failure; the listener gets onFailed
                    // and the task leaves the list.
                    super.onFailure(error, content);
                    if (mListener != null) {
                        mListener.onFailed(mBaseInfo);
                    }

                    DownloadFileManager.getInstance().removeTask(mTask);
                }
            };

            // The host reports the task as active until cancel clears downloadControl; this flag
            // is the only link from cancelDownloadTask to the running download.
            mHost = new IRequestHost() {

                @Override
                public boolean isActive() {
                    return downloadControl;
                }
            };
        }

    }
}
