package com.zenlavia.trust.common.listeners;

import com.zenlavia.trust.data.PlugInfo;

import org.osgi.framework.Bundle;

/** Told how the update of an installed plug-in goes. */
public interface OnUpdataListener {
    void onUpdataSuccess(Bundle bundle, PlugInfo plugInfo);

    /**
     * stateCode: 1 when the server has no newer version, the framework's install status (0-3, 8, 9),
     * or 10 for any other error; plugInfo is null before a newer version is known.
     */
    void onUpdataFailuer(int stateCode, PlugInfo plugInfo, String msg);

    void onDownloadProgress(String url, String filePath, long bytesWritten, long totalBytes, PlugInfo plugInfo);

    void onDownloadFailure(String msg);
}
