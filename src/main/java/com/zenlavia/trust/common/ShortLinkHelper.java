/*
 * Resolves plug bundles by a short link, the value of their Short-Links manifest header,
 * installing or updating them from a download when needed. It then either fetches an RPC interface
 * instance or dispatches a call to a URL. installSLBundle and updateSLPlug drive the download and
 * the InstallBundler install, post their listener callbacks to the handler's thread and send a
 * SUCCESS or FAIL download report built from DownloadStateHelper. The public entry points wrap
 * them and treat NEWER_INSTALLED, SAME_VERSION and ASSETS_INSTALLED failures as a bundle already
 * being present. Unknown statuses and thrown errors are normalized to code 10.
 */
package com.zenlavia.trust.common;

import android.os.Handler;
import android.os.Looper;

import com.zenlavia.trust.PlugManager;
import com.zenlavia.trust.common.data.InstallProperties;
import com.zenlavia.trust.common.listeners.OnCallDPBySLListener;
import com.zenlavia.trust.common.listeners.OnGetRPCInstanceListener;
import com.zenlavia.trust.common.listeners.OnInstallSLPlugListener;
import com.zenlavia.trust.common.listeners.OnUpdateSLListener;
import com.zenlavia.trust.data.PlugDownloadState;
import com.zenlavia.trust.net.DownloadSLPlugCmd;
import com.zenlavia.trust.net.SendDownloadInfoCmd;
import com.zenlavia.trust.net.listeners.OnDownloadPlugListener;
import com.zenlavia.trust.net.requests.SendDownloadInfoRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;

import org.zenlavia.Bundle.InstallBundler;
import org.zenlavia.Bundle.InstallInfo;
import org.zenlavia.Bundle.bundlerpc.BundleRPCAgent;
import org.zenlavia.Bundle.dispatch.DispatchAgent;
import org.zenlavia.Bundle.dispatch.WorkerCallback;
import org.zenlavia.Bundle.installCallback;
import org.zenlavia.app.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class ShortLinkHelper {
    /**
     * Manifest header whose value checkSLBundle compares with a short link.
     */
    public static final String SHORT_LINK = "Short-Links";

    /**
     * Created from Looper.myLooper(), so instances need a thread with a Looper. Install, update
     * and download callbacks are posted to it.
     */
    Handler handler=new Handler(Looper.myLooper());

    /**
     * 根据短链接获取接口实例
     */
    public <T> void getRPCInterfaceBySL(String shortLinks, final String uri, final Class<T> iface,final OnGetRPCInstanceListener<T> listener){
        // installSLBundle reports status 3 when a bundle is already installed, and the installer
        // 1, 3 or 9 when one is present; the installed bundle is then used as if just installed and
        // the RPC instance fetched.
        installSLBundle(shortLinks, new OnInstallSLPlugListener() {
            @Override
            public void onInstallSuccess(Bundle bundle) {
                // Install success is reported before the RPC lookup, so a listener can get
                // onInstallSuccess followed by onFail. Because installSLBundle posts every
                // callback to the handler, the lookup runs on the handler's thread.
                listener.onInstallSuccess(bundle);
                // The RPC agent uses the framework's system bundle context rather than the context
                // PlugManager provides.
                BundleRPCAgent bra =new BundleRPCAgent(FrameworkFactory.getInstance().getFrame().getSystemBundleContext());
                try {
                    T instance =  bra.syncCall(uri,iface);
                    // A null instance is reported with the same error kind as a thrown exception.
                    if(instance==null){
                        listener.onFail("getrpc_exception", "RPC Instance is null");
                        return;
                    }
                    listener.onGetRPCSuccess(instance);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    // Any throwable from the RPC call, checked or not, is caught and reported with
                    // its message, which may be null.
                    listener.onFail("getrpc_exception",throwable.getMessage());
                }

            }

            @Override
            public void onInstallFailuer(int stateCode, String msg) {
                // Any other code, or no bundle found for the short link, ends as install_fail with
                // the installer's message.
                if ((stateCode == InstallBundler.NEWER_INSTALLED || stateCode == InstallBundler.SAME_VERSION || stateCode == InstallBundler.ASSETS_INSTALLED) && checkSLBundle(shortLinks) != null) {
                    onInstallSuccess(checkSLBundle(shortLinks));
                    return;
                }
                listener.onFail("install_fail", msg);
            }


            @Override
            public void onDownloadProgress(String url, String msg, long bytesWritten, long totalBytes) {
                listener.onDownloadProgress(url, msg, bytesWritten, totalBytes);
            }

            @Override
            public void onDownloadFailure(String msg) {
                // A download failure skips the RPC lookup entirely.
                listener.onFail("download_fail", msg);
            }
        });
    }


    /**
     *  根据短链接调用
     */
    public void callDPBySL(BundleContext bundleContext, String shortLinks, final String url,final HashMap<String,Object> parmas, final OnCallDPBySLListener listener){
        installSLBundle(shortLinks, new OnInstallSLPlugListener() {
            @Override
            public void onInstallSuccess(Bundle bundle) {
                listener.onInstallSuccess(bundle);
                // The dispatch here uses the bundle context supplied by the caller, not the
                // framework's system context.
                callDispatcher(bundleContext, url, parmas, listener);
            }

            @Override
            public void onInstallFailuer(int stateCode, String msg) {
                // onFail is sent for every install failure, including the three codes after which
                // the dispatcher is still called. A listener can therefore receive install_fail
                // followed by a dispatcher reply or failure.
                listener.onFail("install_fail", msg);
                if(stateCode== InstallBundler.NEWER_INSTALLED || stateCode== InstallBundler.SAME_VERSION ||stateCode== InstallBundler.ASSETS_INSTALLED ){
                    callDispatcher(bundleContext, url, parmas, listener);
                }

            }


            @Override
            public void onDownloadProgress(String url, String msg, long bytesWritten, long totalBytes) {
                listener.onDownloadProgress(url, msg, bytesWritten, totalBytes);
            }

            @Override
            public void onDownloadFailure(String msg) {
                listener.onFail("download_fail", msg);
            }
        });
    }

    /**
     *  根据短链接及更新策略调用
     * @param useLast 更新策略  true:使用最新版本  false:已安装则直接使用
     */
    public void callDPBySL(boolean useLast, BundleContext bundleContext, String shortLinks, final String url,final HashMap<String,Object> parmas, final OnCallDPBySLListener listener){
        // With useLast, updateSLPlug downloads again even when a bundle is installed. Otherwise
        // the plain overload reuses an installed bundle through installSLBundle's SAME_VERSION
        // result.
        if(useLast){
            updateSLPlug(shortLinks, new OnUpdateSLListener(){
                @Override
                public void onUpdataSuccess(Bundle bundle) {
                    listener.onInstallSuccess(bundle);
                    callDispatcher(bundleContext,url,parmas,listener);
                }

                @Override
                public void onUpdataFailuer(int stateCode, String msg) {
                    // As in the other overload, install_fail is reported first, then the call
                    // still proceeds when the code means a usable bundle exists.
                    listener.onFail("install_fail", msg);
                    if(stateCode== InstallBundler.NEWER_INSTALLED || stateCode== InstallBundler.SAME_VERSION ||stateCode== InstallBundler.ASSETS_INSTALLED ) {
                        callDispatcher(bundleContext, url, parmas, listener);
                    }

                }

                @Override
                public void onDownloadProgress(String url, String msg, long bytesWritten, long totalBytes) {
                    listener.onDownloadProgress(url,msg,bytesWritten,totalBytes);
                }
                @Override
                public void onDownloadFailure(String msg) {
                    listener.onFail("download_fail", msg);
                }
            });
        }else{
            callDPBySL(bundleContext, shortLinks, url, parmas, listener);
        }
    }

    private void callDispatcher( BundleContext bundleContext, String url, HashMap<String, Object> parmas, final OnCallDPBySLListener listener) {
        // A new DispatchAgent is built for each call. Its replies and failures go straight to the
        // listener rather than through the handler, so they arrive on whatever thread the agent
        // uses.
        DispatchAgent disAgent =new DispatchAgent(bundleContext);
        disAgent.call(url, parmas, new WorkerCallback() {
            @Override
            public void reply(URI ruri, Object... reply) throws Exception {
                listener.onDispatcherReply(ruri,reply);
            }

            // Not reached while the call is made without a timeout; a timeout is reported as a failure.
            @Override
            public void timeout(URI ruri) throws Exception {
                listener.onFail("dispatch_timeout","call url:"+ruri);
            }

            @Override
            public void Exception(URI ruri, Throwable exception) {
                // The full stack trace is rendered into the failure message along with the called
                // URI.
                final StringWriter errors = new StringWriter();
                exception.printStackTrace(new PrintWriter(errors));
                listener.onFail("dispatch_exception","call url:"+ruri+ "\nexception:"+errors.toString());
            }
        });
    }

    /**
     *  根据短链接，查看本地是否已经安装了对应的插通应用
     * @param shortLinks
     * @return 返回已安装的插通应用bundle,如果没安装，返回null
     */
    public Bundle checkSLBundle(String shortLinks){
        if(shortLinks == null){
            return null;
        }

        BundleContext bundleContext= PlugManager.getInstance().getBundleContext();
        Bundle bundles[]= bundleContext.getBundles();
        for(Bundle bundle:bundles){
            // Exact, case-sensitive match on the Short-Links header. Bundles without the header
            // never match, because equals on a null header value is false. The first match in
            // getBundles order is returned.
            if(shortLinks.equals(bundle.getHeaders().get(SHORT_LINK))){
                return bundle;
            }
        }
        return null;
    }



    public void installSLBundle(String shortlink, final OnInstallSLPlugListener listener){
        InstallProperties properties=new InstallProperties();
        installSLBundle(shortlink,properties,listener);
    }

    public void installSLBundle(String shortlink, final InstallProperties properties, final OnInstallSLPlugListener listener){
        // An installed bundle stops the install before any download. The listener instead gets a
        // posted SAME_VERSION failure with its message, which callers in this class treat as the
        // bundle being usable.
        Bundle bundle =  checkSLBundle(shortlink);
        if(bundle !=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInstallFailuer(InstallBundler.SAME_VERSION, getErrorMsg(InstallBundler.SAME_VERSION));
                }
            });
            return;
        }

        DownloadSLPlugCmd downloadSLPlugCmd=new DownloadSLPlugCmd();
        // The second argument is the installed bundle, which updateSLPlug passes; none exists on
        // this path, so it is null.
        downloadSLPlugCmd.downloadSLPlug(shortlink,null, new OnDownloadPlugListener() {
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

                            // Reporting matches the cloud install: the state is looked up by the
                            // download URL, the result is SUCCESS for INSTALL_SUCCESS or
                            // UPDATE_SUCCESS, and otherwise FAIL with error code install_failed.
                            // No prior version is set here.
                            PlugDownloadState plugDownloadState=DownloadStateHelper.getInstance().query(url);
                            SendDownloadInfoCmd sendDownloadInfoCmd=new SendDownloadInfoCmd();
                            SendDownloadInfoRequest sendDownloadInfoRequest = null;
                            if(status==InstallBundler.INSTALL_SUCCESS || status==InstallBundler.UPDATE_SUCCESS){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onInstallSuccess(bundle);
                                    }
                                });
                                sendDownloadInfoRequest = new SendDownloadInfoRequest(plugDownloadState, "SUCCESS", url);
                            }else{
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onInstallFailuer(getNewStateCode(status), getErrorMsg(status));
                                    }
                                });
                                sendDownloadInfoRequest=new SendDownloadInfoRequest(plugDownloadState, "FAIL", url);
                                sendDownloadInfoRequest.setError_code("install_failed");
                            }
                            sendDownloadInfoCmd.sendDownladInfo(sendDownloadInfoRequest);

                        }
                    });
                }catch (Throwable e){
                    // Throwables from setting up or starting the install become a posted code-10
                    // failure with the stack trace as message.
                    exceptionCallback(e,listener);
                }
            }

            @Override
            public void onFailure(final String responseMsg) {
                // Download failures are only relayed; no download report is sent from here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadFailure(responseMsg);
                    }
                });
            }

            @Override
            public void onProgress(final String url, final String errorMsg, final long bytesWritten, final long totalBytes) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadProgress(url,errorMsg,bytesWritten,totalBytes);
                    }
                });
            }
        });
    }

    /**
     *  根据短链接及默认更新策略更新插通应用
     */
    public void updateSLPlug(String shortlink, final OnUpdateSLListener listener){
        InstallProperties properties=new InstallProperties();
        updateSLPlug(shortlink,properties,listener);
    }


    /**
     *  根据短链接及默认更新策略更新插通应用
     */
    public void updateSLPlug(String shortlink, final InstallProperties properties, final OnUpdateSLListener listener){
        // Chooses between a first install and an update by whether a bundle for the short link is
        // installed.
        final Bundle bundle =  checkSLBundle(shortlink);
        if(bundle==null){
            //没安装, 安装插件应用
            installSLBundle(shortlink, properties, new OnInstallSLPlugListener() {

                @Override
                public void onInstallSuccess(Bundle bundle) {
                    listener.onUpdataSuccess(bundle);
                }

                @Override
                public void onInstallFailuer(int stateCode, String message) {
                    listener.onUpdataFailuer(stateCode,message);
                }

                @Override
                public void onDownloadProgress(String url, String msg, long bytesWritten, long totalBytes) {
                    listener.onDownloadProgress(url,msg,bytesWritten,totalBytes);
                }

                @Override
                public void onDownloadFailure(String msg) {
                    listener.onDownloadFailure(msg);
                }
            });
        }else{
            bundle.getVersion();
            //下载
            DownloadSLPlugCmd downloadSLPlugCmd=new DownloadSLPlugCmd();
            // Installed: the current bundle is handed to the download command, and the downloaded
            // file is installed with installBundleFile. Statuses are handled as in
            // installSLBundle.
            downloadSLPlugCmd.downloadSLPlug(shortlink,bundle, new OnDownloadPlugListener() {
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
                                PlugDownloadState plugDownloadState=DownloadStateHelper.getInstance().query(url);
                                SendDownloadInfoCmd sendDownloadInfoCmd=new SendDownloadInfoCmd();
                                SendDownloadInfoRequest sendDownloadInfoRequest = null;
                                // Either UPDATE_SUCCESS or INSTALL_SUCCESS reports onUpdataSuccess
                                // with the bundle the installer returns.
                                if(status==InstallBundler.INSTALL_SUCCESS || status==InstallBundler.UPDATE_SUCCESS){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onUpdataSuccess(bundle);
                                        }
                                    });
                                    sendDownloadInfoRequest = new SendDownloadInfoRequest(plugDownloadState, "SUCCESS", url);
                                }else{
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onUpdataFailuer(getNewStateCode(status),getErrorMsg(status));
                                        }
                                    });
                                    sendDownloadInfoRequest = new SendDownloadInfoRequest(plugDownloadState, "FAIL", url);
                                    sendDownloadInfoRequest.setError_code("install_failed");
                                }
                                sendDownloadInfoCmd.sendDownladInfo(sendDownloadInfoRequest);
                            }
                        });
                    }catch (Throwable e){
                        // exceptionCallback takes an OnInstallSLPlugListener, so the same code-10
                        // failure with the stack trace as message is built inline for the update
                        // listener.
                        e.printStackTrace();

                        final StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUpdataFailuer(10,errors.toString());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(final String responseMsg) {
                    // As in installSLBundle, a download failure is only relayed and sends no
                    // download report.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailure(responseMsg);
                        }
                    });

                }

                @Override
                public void onProgress(final String url, final String errorMsg, final long bytesWritten, final long totalBytes) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadProgress( url,errorMsg, bytesWritten, totalBytes);
                        }
                    });
                }
            });
        }
    }





    /**
     * Keeps installer codes 0, 1, 2, 3, 8 and 9 and folds any other status into 10, the code also
     * used for thrown errors; for example, status 4 becomes 10.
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
     * Gives messages for the codes getNewStateCode keeps; anything else gets the unknown-error
     * text, so status 5 yields that text alongside code 10.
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
     * Logs the stack trace, renders it again into a string, and posts it as a code-10 install
     * failure to the handler thread.
     */
    private void exceptionCallback(Throwable e, final OnInstallSLPlugListener listener){
        e.printStackTrace();

        final StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallFailuer(10, errors.toString());
            }
        });
    }

}
