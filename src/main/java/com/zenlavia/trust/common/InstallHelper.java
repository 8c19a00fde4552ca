/*
 * Installs plug bundles into the OSGi framework held by PlugManager, either downloaded from the
 * cloud or taken from the app's assets, and reports the outcome through an OnInstallListener. The
 * cloud path first scans installed bundles by their plug_id header and version and succeeds at
 * once on an exact match. Otherwise it downloads, installs the file with InstallBundler, posts the
 * result to the handler's thread and sends a download report built from DownloadStateHelper.
 * Installer statuses pass through getNewStateCode and getErrorMsg before reaching the listener,
 * and thrown errors become code 10 with the stack trace as message.
 */
package com.zenlavia.trust.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenlavia.trust.PlugManager;
import com.zenlavia.trust.common.data.InstallProperties;
import com.zenlavia.trust.common.listeners.OnInstallListener;
import com.zenlavia.trust.data.PlugDownloadState;
import com.zenlavia.trust.data.PlugInfo;
import com.zenlavia.trust.net.DownloadPlugCmd;
import com.zenlavia.trust.net.SendDownloadInfoCmd;
import com.zenlavia.trust.net.listeners.OnDownloadPlugListener;
import com.zenlavia.trust.net.requests.SendDownloadInfoRequest;
import com.zenlavia.trust.utils.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.zenlavia.Bundle.InstallBundler;
import org.zenlavia.Bundle.InstallInfo;
import org.zenlavia.Bundle.installCallback;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class InstallHelper {

    /**
     * Built from Looper.myLooper(), so the helper must be created on a thread that has a Looper.
     * Cloud-install callbacks and exception reports are posted to that thread.
     */
    Handler handler=new Handler(Looper.myLooper());

    /**
     * 下载安装云上的指定Plug app
     */
    public void installCloudPlug(final PlugInfo plugInfo, final OnInstallListener listener){
        InstallProperties properties=new InstallProperties();
        installCloudPlug(plugInfo,properties,listener);
    }

    /**
     *下载安装云上的指定Plug app
     * @param properties install app properties
     */
    public void installCloudPlug(final PlugInfo plugInfo, final InstallProperties properties, final OnInstallListener listener){
        // Remembers the version of an installed bundle of the same plug_id at another version,
        // and reports it as the prior version with the install result. With several such bundles
        // the last one iterated wins.
        String per_version=null;
        // Matches installed bundles by the plug_id manifest header, skipping those without the
        // header or a version. For example, with plug 7 at 1.0.0 installed, a request for 7 at
        // 1.0.0 succeeds at once, while a request for 7 at 1.1.0 records 1.0.0 as the prior
        // version and goes on to download.
        try{
            BundleContext bundleContext= PlugManager.getInstance().getBundleContext();
            Bundle bundles[]= bundleContext.getBundles();
            for(Bundle bundle:bundles){
                String version=bundle.getVersion();
                String plugId=(String)bundle.getHeaders().get("plug_id");
                LogUtil.e("plugId:"+plugId);
                LogUtil.e("version:"+version);

                if(plugId !=null && version !=null){
                    if(plugId.equals(plugInfo.getPlug_id()) && version.equals(plugInfo.getVersion())){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onInstallSuccess(bundle,plugInfo);
                            }
                        });
                        // Returns before any download, so an exact match sends no download report
                        // and hands the already installed bundle to the listener.
                        return;
                    }else if(plugId.equals(plugInfo.getPlug_id())){
                        per_version=version;
                    }
                }
            }
        }
        catch (Throwable e){
            // A throwable while reading the bundle list, such as a missing bundle context, is
            // reported as code 10 and stops the install before any download starts.
            exceptionCallback(e,listener);
            return;
        }

        // Copied to a final local because the anonymous listeners below capture it.
        final String finalPer_version = per_version;
        DownloadPlugCmd downloadPlugCmd=new DownloadPlugCmd();
        // The download completes asynchronously. Success triggers the install, while failure and
        // progress are only relayed to the listener on the handler's thread.
        downloadPlugCmd.downloadPlug(plugInfo, new OnDownloadPlugListener() {

            @Override
            public void onSuccess(String url, final String filePath) {
                try {
                    BundleContext bundleContext = PlugManager.getInstance().getBundleContext();
                    InstallBundler installBundler = new InstallBundler(bundleContext);
                    InstallInfo installInfo = properties.toInstallInfo();
                    installInfo.setApkFilePath(filePath);
                    installBundler.installBundleFile(installInfo, new installCallback() {
                        @Override
                        public void callback(final int status, final Bundle bundle) {
                            // Looks up the state registered for this download URL. It is null if
                            // nothing was added for that URL, and the report is still built with
                            // it.
                            PlugDownloadState plugDownloadState=DownloadStateHelper.getInstance().query(url);
                            SendDownloadInfoCmd sendDownloadInfoCmd=new SendDownloadInfoCmd();
                            SendDownloadInfoRequest sendDownloadInfoRequest = null;
                            // Both INSTALL_SUCCESS and UPDATE_SUCCESS count as success. Any other
                            // status is posted as a failure with a normalized code and message and
                            // reported as FAIL with error code install_failed.
                            if(status==InstallBundler.INSTALL_SUCCESS || status==InstallBundler.UPDATE_SUCCESS){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onInstallSuccess(bundle,plugInfo);
                                    }
                                });
                                sendDownloadInfoRequest = new SendDownloadInfoRequest(plugDownloadState, "SUCCESS", url);
                            }else{
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onInstallFailuer(getNewStateCode(status),plugInfo, getErrorMsg(status));
                                    }
                                });
                                sendDownloadInfoRequest = new SendDownloadInfoRequest(plugDownloadState, "FAIL", url);
                                sendDownloadInfoRequest.setError_code("install_failed");
                            }
                            // The prior version found in the earlier scan is attached on success
                            // and failure alike; it stays null when no other version of the plug
                            // was installed.
                            sendDownloadInfoRequest.setPrior_version(finalPer_version);
                            sendDownloadInfoCmd.sendDownladInfo(sendDownloadInfoRequest);
                        }
                    });
                }catch (Throwable e){
                    exceptionCallback(e,listener);
                }
            }

            @Override
            public void onFailure(final String responseMsg) {
                // A download failure reaches only onDownloadFailure with the response message; no
                // install callback or download report follows.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadFailure(responseMsg);
                    }
                });
            }

            @Override
            public void onProgress(final String url, final String filePath, final long bytesWritten, final long totalBytes) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadProgress( url,filePath, bytesWritten, totalBytes,plugInfo);
                    }
                });
            }
        });
    }

    public void installAssetsPlug(String apkName, String version, final OnInstallListener listener){
        InstallProperties properties=new InstallProperties();
        installAssetsPlug(apkName,version,properties,listener);
    }


    public void installAssetsPlug(String apkName, String plugVersion,InstallProperties properties, final OnInstallListener listener){
        try{
            BundleContext bundleContext= PlugManager.getInstance().getBundleContext();
            InstallBundler installBundler=new InstallBundler(bundleContext);
            // Unlike the cloud path, these callbacks are invoked directly on whatever thread the
            // installer calls back on rather than posted to the handler. They pass null instead of
            // a PlugInfo, and no download report is sent.
            installBundler.installForAssets(apkName, plugVersion, properties.toInstallInfo(), new installCallback() {
                @Override
                public void callback(int status, Bundle bundle) {
                    if(status==InstallBundler.UPDATE_SUCCESS || status==InstallBundler.INSTALL_SUCCESS) {
                        listener.onInstallSuccess(bundle,null);
                    }else{
                        listener.onInstallFailuer(getNewStateCode(status),null, getErrorMsg(status));
                    }
                }
            });
        } catch (Throwable e) {
            // Setup errors still go through exceptionCallback, so they are posted to the handler
            // thread even though normal results are not.
            exceptionCallback(e,listener);
        }
    }

    /**
     * 获取已安装plug的plug_id和版本号
     * @param context
     * @return  key:plug-id
     *          value:version
     */
    public Map<String,String> getInstalledPlugs(Context context){

        // Keyed by the plug_id header with the bundle version as value. A bundle without the
        // header is stored under a null key, and when two bundles share a plug_id, the one
        // iterated later overwrites the earlier.
        Map<String, String> installedPlugs = new HashMap<>();
        BundleContext bundleContext = PlugManager.getInstance().getBundleContext();
        Bundle bundles[] = bundleContext.getBundles();
        for (Bundle bundle : bundles) {
            String version = bundle.getVersion();
            String plugId = (String) bundle.getHeaders().get("plug_id");
            installedPlugs.put(plugId,version);

        }
        return installedPlugs;
    }


    /**
     * Passes the installer codes 0, 1, 2, 3, 8 and 9 through unchanged and folds every other
     * status into 10, the same code exceptionCallback uses; for example, status 5 becomes 10.
     */
    private int getNewStateCode(int status) {
        switch (status) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 8:
                return 8;
            case 9:
                return 9;
            default:
                return 10;
        }
    }

    /**
     * Gives the text for exactly the codes getNewStateCode keeps, so a code and its message agree;
     * for example, 8 yields the plug-limit message and 5 the unknown-error text.
     */
    private String getErrorMsg(int status) {
        switch (status) {
            case 0:
                return "no symbolic name";
            case 1:
                return "already installed last version";
            case 2:
                return "version format wrong";
            case 3:
                return "can not install same version";
            case 8:
                return "plugs in one app should no more then 20";
            case 9:
                return "already install from assets";
            default:
                return "unknow error";
        }
    }

    /**
     * Prints the stack trace to the log, renders it again into a string for the listener, and
     * posts a failure with code 10 and a null PlugInfo to the handler thread.
     */
    private void exceptionCallback(Throwable e, final OnInstallListener listener){
        e.printStackTrace();

        final StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallFailuer(10,null, errors.toString());
            }
        });
    }
}
