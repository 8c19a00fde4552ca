package com.zenlavia.trust.common.listeners;

import org.osgi.framework.Bundle;

import java.net.URI;

/** Told how a dispatch call through a short link goes: install, then the dispatcher's reply. */
public interface OnCallDPBySLListener {
    void onInstallSuccess(Bundle bundle);

    /** type: "install_fail", "download_fail" or "dispatch_exception". */
    void onFail(String type, String msg);

    void onDownloadProgress(String url, String msg, long bytesWritten, long totalBytes);

    void onDispatcherReply(URI uri, Object... reply);
}
