package com.tuacy.library.httpdownload;

/**
 * Events of one file download, in order: start, progress (repeated), then success, failure, cancel or
 * stop; retry when a broken transfer starts again.
 */
public interface DownloadListener {
    void onStart(int downloadId, String url, String filePath, long totalBytes);

    void onRetry(int downloadId, String url, String filePath);

    void onProgress(int downloadId, String url, String filePath, long bytesWritten, long totalBytes);

    void onSuccess(int downloadId, String url, String filePath);

    void onFailure(int downloadId, String url, String filePath, int statusCode, String errMsg);

    void onCancel(int downloadId, String url, String filePath);

    void onStop(int downloadId, String url, String filePath);
}
