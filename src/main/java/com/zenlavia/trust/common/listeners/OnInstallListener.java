package com.zenlavia.trust.common.listeners;

import com.zenlavia.trust.data.PlugInfo;

import org.osgi.framework.Bundle;

/** Told how a plug-in's download and install into the framework go. */
public interface OnInstallListener {
    void onInstallSuccess(Bundle bundle, PlugInfo plugInfo);

    /** stateCode: the framework's install status (0-3, 8, 9) or 10 for any other error. */
    void onInstallFailuer(int stateCode, PlugInfo plugInfo, String msg);

    void onDownloadProgress(String url, String filePath, long bytesWritten, long totalBytes, PlugInfo plugInfo);

    void onDownloadFailure(String msg);
}
