package com.zenlavia.trust.common.listeners;

import org.osgi.framework.Bundle;

/** Told how the install of a plug-in named by a short link goes. */
public interface OnInstallSLPlugListener {
    void onInstallSuccess(Bundle bundle);

    /** stateCode: the framework's install status (0-3, 8, 9) or 10 for any other error. */
    void onInstallFailuer(int stateCode, String msg);

    void onDownloadProgress(String url, String msg, long bytesWritten, long totalBytes);

    void onDownloadFailure(String msg);
}
