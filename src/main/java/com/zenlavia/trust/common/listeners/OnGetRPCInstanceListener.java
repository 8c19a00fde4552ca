package com.zenlavia.trust.common.listeners;

import org.osgi.framework.Bundle;

/** Told how getting an RPC instance through a short link goes: install, then the instance. */
public interface OnGetRPCInstanceListener<T> {
    void onInstallSuccess(Bundle bundle);

    void onGetRPCSuccess(T instance);

    /** type: "install_fail", "download_fail" or "getrpc_exception". */
    void onFail(String type, String msg);

    void onDownloadProgress(String url, String msg, long bytesWritten, long totalBytes);
}
