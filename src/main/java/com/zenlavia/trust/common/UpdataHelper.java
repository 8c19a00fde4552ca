package com.zenlavia.trust.common;

import android.os.Handler;
import android.os.Looper;

import com.zenlavia.trust.common.data.InstallProperties;
import com.zenlavia.trust.common.listeners.OnInstallListener;
import com.zenlavia.trust.common.listeners.OnUpdataListener;
import com.zenlavia.trust.data.PlugInfo;
import com.zenlavia.trust.net.CheckVersionCmd;
import com.zenlavia.trust.net.listeners.OnCheckVersionListener;
import com.zenlavia.trust.net.requests.CheckVersionRequest;

import org.osgi.framework.Bundle;

import java.util.Collections;
import java.util.List;

/**
 * Updates an installed plug-in: asks the server for a newer version of its plug_id, then downloads it
 * (as a diff from the installed file where the server has one) and installs it over the old bundle.
 * Like InstallHelper, an instance must be created on a thread with a looper.
 */
public class UpdataHelper {
    private final Handler handler = new Handler(Looper.myLooper());
    private final CheckVersionCmd checkVersionCmd = new CheckVersionCmd();
    private final InstallHelper installHelper = new InstallHelper();

    public void updataPlug(Bundle oldBundle, OnUpdataListener listener) {
        updataPlug(oldBundle, new InstallProperties(), listener);
    }

    public void updataPlug(Bundle oldBundle, final InstallProperties properties, final OnUpdataListener listener) {
        final String plugId = oldBundle == null ? null : (String) oldBundle.getHeaders().get("plug_id");
        if (plugId == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdataFailuer(10, null, "bundle has no plug_id header");
                }
            });
            return;
        }
        CheckVersionRequest request = new CheckVersionRequest(
                Collections.singletonMap(plugId, oldBundle.getVersion()));
        checkVersionCmd.checkPlugVersion(request, new OnCheckVersionListener() {
            @Override
            public void onSuccess(List<PlugInfo> newerPlugs) {
                for (PlugInfo plugInfo : newerPlugs) {
                    if (plugId.equals(plugInfo.getPlug_id())) {
                        install(plugInfo, properties, listener);
                        return;
                    }
                }
                listener.onUpdataFailuer(1, null, "already installed last version");
            }

            @Override
            public void onFailure(String msg) {
                listener.onUpdataFailuer(10, null, msg);
            }
        });
    }

    private void install(PlugInfo newer, InstallProperties properties, final OnUpdataListener listener) {
        installHelper.installCloudPlug(newer, properties, new OnInstallListener() {
            @Override
            public void onInstallSuccess(Bundle bundle, PlugInfo plugInfo) {
                listener.onUpdataSuccess(bundle, plugInfo);
            }

            @Override
            public void onInstallFailuer(int stateCode, PlugInfo plugInfo, String msg) {
                listener.onUpdataFailuer(stateCode, plugInfo, msg);
            }

            @Override
            public void onDownloadProgress(String url, String filePath, long bytesWritten, long totalBytes, PlugInfo plugInfo) {
                listener.onDownloadProgress(url, filePath, bytesWritten, totalBytes, plugInfo);
            }

            @Override
            public void onDownloadFailure(String msg) {
                listener.onDownloadFailure(msg);
            }
        });
    }
}
