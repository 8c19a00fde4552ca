/*
 * Adapts the download library's DownloadListener so that each event updates the PlugDownloadState
 * that DownloadStateHelper keeps for the URL, while subclasses implement three simpler callbacks.
 * Start, retry, cancel and stop only record a state string. Progress also stores the percent and
 * byte counts, and failure also sends a report through SendDownloadInfoCmd. onProgress and
 * onFailure are final, so subclasses cannot bypass this bookkeeping.
 */
package com.zenlavia.trust.net.listeners;

import android.util.Log;

import com.zenlavia.trust.common.DownloadStateHelper;
import com.zenlavia.trust.data.PlugDownloadState;
import com.zenlavia.trust.net.SendDownloadInfoCmd;
import com.zenlavia.trust.net.requests.SendDownloadInfoRequest;
import com.tuacy.library.httpdownload.DownloadListener;

public abstract class OnDownloadPlugListener implements DownloadListener {


    @Override
    public void onStart(int downloadId, String url, String filePath, long totalBytes) {
        try {
            Log.d("start", "onstart");
            // The file path is stored before the state, so an entry marked "start" already holds
            // its target path.
            DownloadStateHelper.getInstance().query(url).setFilePath(filePath);
            DownloadStateHelper.getInstance().query(url).setState("start");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRetry(int downloadId, String url, String filePath) {
        try {

            DownloadStateHelper.getInstance().query(url).setState("retry");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    final public void onProgress(int downloadId, String url, String filePath, long bytesWritten, long totalBytes) {

        // The subclass callback runs first and outside the try, so if it throws, the exception
        // leaves this method and the stored progress is not updated.
        onProgress(url, filePath, bytesWritten, totalBytes);
        try {
            float percent = (float) bytesWritten / (float) totalBytes;
            // Rounds the fraction to two decimals: 1234 of 5000 bytes gives 0.2468, times 100
            // rounds to 25, so the result is 0.25. Float division does not throw, so 0 bytes of a
            // totalBytes of 0 gives NaN, which Math.round turns into 0.
            percent = (float) Math.round(percent * 100) / 100;
            DownloadStateHelper.getInstance().query(url).setPercent(percent);
            DownloadStateHelper.getInstance().query(url).setByteWritted(bytesWritten);
            DownloadStateHelper.getInstance().query(url).setTotalByte(totalBytes);
            DownloadStateHelper.getInstance().query(url).setState("progress");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onSuccess(int downloadId, String url, String filePath) {
        try {
            // The subclass runs before the state is set, so a throw from it skips the "success"
            // mark.
            onSuccess(url, filePath);
            DownloadStateHelper.getInstance().query(url).setState("success");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    abstract public void onSuccess(String fileDownLoadUrl, String filePath);

    abstract public void onFailure(String message);

    abstract public void onProgress(String fileDownLoadUrl, String filePath, long position, long total);

    @Override
    final public void onFailure(int downloadId, String url, String filePath, int statusCode, String errMsg) {
        try {
            // Same order here: a throw from the subclass callback skips both the state change and
            // the report.
            onFailure(errMsg);
            DownloadStateHelper.getInstance().query(url).setState("failuer");
            // Read after the state change, so the state object given to the report already holds
            // "failuer".
            PlugDownloadState downloadState = DownloadStateHelper.getInstance().query(url);
            SendDownloadInfoRequest sendDownloadInfoRequest = new SendDownloadInfoRequest(downloadState, "FAIL", url);
            sendDownloadInfoRequest.setError_code("download_failed");
            sendDownloadInfoRequest.setError_msg(errMsg);
            SendDownloadInfoCmd sendDownloadInfoCmd = new SendDownloadInfoCmd();
            sendDownloadInfoCmd.sendDownladInfo(sendDownloadInfoRequest);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCancel(int downloadId, String url, String filePath) {
        try {

            DownloadStateHelper.getInstance().query(url).setState("cancel");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop(int downloadId, String url, String filePath) {
        try {
            DownloadStateHelper.getInstance().query(url).setState("stop");

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
