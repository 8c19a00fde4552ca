/*
 * Acts as a process-wide facade for a plugin host built on an OSGi BundleContext. init stores the
 * app context and BundleContext, writes the public key, debug flag and cache path into static
 * PlugConstants, starts uuid setup on older platform versions, and initialises the download
 * helper. Every other public method forwards to a command or helper object owned by the single
 * instance: version checks, plugin info, downloads, installs, updates, extra parameters and
 * short-link calls. Overloads that take InstallProperties replace a null value with a default
 * instance first. onDestroy unbinds downloads and clears the stored context.
 */
package com.zenlavia.trust;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.zenlavia.libdownload.common.DownloadHelper;
import com.zenlavia.libuuid.UUIDHelper;
import com.zenlavia.libuuid.content.UUIDConstants;
import com.zenlavia.trust.common.DownloadStateHelper;
import com.zenlavia.trust.common.InstallHelper;
import com.zenlavia.trust.common.ShortLinkHelper;
import com.zenlavia.trust.common.UpdataHelper;
import com.zenlavia.trust.common.data.InstallProperties;
import com.zenlavia.trust.common.listeners.OnCallDPBySLListener;
import com.zenlavia.trust.common.listeners.OnGetRPCInstanceListener;
import com.zenlavia.trust.common.listeners.OnInstallListener;
import com.zenlavia.trust.common.listeners.OnInstallSLPlugListener;
import com.zenlavia.trust.common.listeners.OnUpdataListener;
import com.zenlavia.trust.common.listeners.OnUpdateSLListener;
import com.zenlavia.trust.content.PlugConstants;
import com.zenlavia.trust.data.PlugDownloadState;
import com.zenlavia.trust.data.PlugInfo;
import com.zenlavia.trust.net.CheckVersionCmd;
import com.zenlavia.trust.net.DownloadPlugCmd;
import com.zenlavia.trust.net.GetExtParaCmd;
import com.zenlavia.trust.net.GetPlugInfoCmd;
import com.zenlavia.trust.net.listeners.OnCheckVersionListener;
import com.zenlavia.trust.net.listeners.OnDownloadPlugListener;
import com.zenlavia.trust.net.listeners.OnGetExtParaListener;
import com.zenlavia.trust.net.listeners.OnGetPlugInfoListener;
import com.zenlavia.trust.net.requests.CheckVersionRequest;
import com.zenlavia.trust.net.requests.GetExtParasRequest;
import com.zenlavia.trust.net.requests.GetPlugInfoRequest;
import com.zenlavia.trust.utils.LogUtil;
import com.zenlavia.trust.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class PlugManager {

    /**
     * volatile so that the double-checked locking in getInstance never lets another thread see a
     * partly built instance.
     */
    private static volatile PlugManager mInstance;
    /**
     * Each command and helper is created once with the singleton and shared by every call, and
     * PlugManager adds no locking around them.
     */
    private CheckVersionCmd checkVersionCmd = new CheckVersionCmd();
    private DownloadPlugCmd downloadPlugCmd = new DownloadPlugCmd();
    private GetPlugInfoCmd getPlugInfoCmd = new GetPlugInfoCmd();
    private GetExtParaCmd getExtParaCmd = new GetExtParaCmd();
    private InstallHelper installHelper = new InstallHelper();
    private UpdataHelper updataHelper = new UpdataHelper();
    private ShortLinkHelper shortLinkHelper = new ShortLinkHelper();
    /**
     * Set by init and cleared by onDestroy, so getContext returns null before init and after
     * onDestroy.
     */
    private Context mContext;
    /**
     * Set by init and passed to the short-link dispatch calls; before init it is null.
     */
    private BundleContext bundleContext;

    /**
     * Sets isDebug from the app's FLAG_DEBUGGABLE bit: a non-zero result of the AND means the
     * installed build is debuggable.
     */
    public void init(Context context,BundleContext bc,String publickey){
    	boolean isDebug=false;
    	if(0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE )){
        	isDebug=true;
        }
    	init(context,bc,publickey,isDebug);
    }
    
    /**
     * The public key and debug flag are written to static PlugConstants fields, so they apply
     * process-wide and a later init overwrites them.
     */
    public void init(Context context,BundleContext bc,String publickey,boolean isDebug) {
    	LogUtil.e("plugmanager init");
        mContext = context;
        bundleContext = bc;
        PlugConstants.PUBLICKEY=publickey;
        PlugConstants.isDebug=isDebug;
        // The external cache directory is preferred. If both directories are null, PLUGCATCH_PATH
        // keeps its earlier value. The trailing separator lets callers append file names directly.
        if (context.getExternalCacheDir() != null) { // 获取外部存储缓存目录
            PlugConstants.PLUGCATCH_PATH = context.getExternalCacheDir().getPath() + File.separator;
        } else if (context.getCacheDir() != null) { // 获取内部存储缓存目录
            PlugConstants.PLUGCATCH_PATH = context.getCacheDir().getPath() + File.separator;
        }
        // uuid setup starts here only below API 23 (M), so on M and later this method never calls
        // UUIDHelper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            UUIDHelper.initUUID(context,PlugConstants.PUBLICKEY);
        }
        // The download helper is initialised after the cache path has been chosen.
        DownloadHelper.getInstance().init(context);
    }

    public Context getContext() {
        return mContext;
    }

    public BundleContext getBundleContext(){
        return bundleContext;
    }

    /**
     * Private so that the only way to get an instance is through getInstance.
     */
    private PlugManager() {
    }

    /**
     * Double-checked locking on the volatile mInstance.
     */
    public static PlugManager getInstance() {
        if (null == mInstance)
            synchronized (PlugManager.class) {
                if (null == mInstance) {
                    mInstance = new PlugManager();
                }
            }
        return mInstance;
    }

    /**
     * 获取设备唯一标识
     * 此方法必须在对本SDK进行初始化之后调用才能获取到值
     * @return 返回的是设备唯一标识，未获取到时返回为null
     */
    public String getDeviceId() {
        // Returns the static UUIDConstants.UUID as it currently stands, and nothing here fetches
        // the value or waits for it.
        return UUIDConstants.UUID;
    }

    /**
     * 查询插件信息
     * @param request {@link GetPlugInfoRequest} 请求对象
     * @param listener {@link OnGetPlugInfoListener} 请求回调
     */
    public void getPlugInfo(GetPlugInfoRequest request, OnGetPlugInfoListener listener) {
        getPlugInfoCmd.getPlugInfoList(request, listener);
    }

    /**
     * 检查指定的Plug是否已经有更新的版本
     *
     * @param request  {@link CheckVersionRequest} 请求对象
     * @param listener {@link OnCheckVersionListener} 检查结果的回调
     */
    public void checkPlugVersion(CheckVersionRequest request, OnCheckVersionListener listener) {
        checkVersionCmd.checkPlugVersion(request, listener);
    }

    /**
     * 检查所有bundle的版本是否有更新
     *
     * @param listener {@link OnCheckVersionListener} 检查结果的回调
     */
    public void checkAlllocalPlugVersion(Context context,OnCheckVersionListener listener) {
        checkVersionCmd.checkAllLocalPlugVersion(context, listener);
    }

    /**
     * Despite its name, this runs the same all-local version check as checkAlllocalPlugVersion.
     */
    public void setCheckVersionCmd(Context context, OnCheckVersionListener listener) {
        checkVersionCmd.checkAllLocalPlugVersion(context, listener);
    }

    /**
     * 下载一个指定的插件
     *
     * @param plugInfo {@link PlugInfo}
     * @param listener {@link OnDownloadPlugListener} 下载请求的回调
     */
    public void downloadPlug(PlugInfo plugInfo, OnDownloadPlugListener listener) {
        downloadPlugCmd.downloadPlug(plugInfo, listener);
    }

    /**
     * onCreate and requestPermission both do nothing more than call Utils.requestPermission with
     * the activity.
     */
    public void onCreate(Activity activity) {
        Utils.requestPermission(activity);
    }
    
    public void requestPermission(Activity activity){
    	Utils.requestPermission(activity);
    }

    /**
     * The download helper is unbound with the stored context before that context is cleared, so
     * this order must stay as it is.
     */
    public void onDestroy() {
        DownloadHelper.getInstance().unbind(this.mContext);
        this.mContext = null;
    }

    /**
     * Forwards the permission result to Utils; the activity comes second here, unlike in the
     * platform callback.
     */
    public void onRequestPermissionsResult(int requestCode, Activity activty,String[] permissions, int[] grantResults) {
        Utils.onRequestPermission(requestCode,activty, permissions, grantResults);
    }

    public void installPlug(Context context, PlugInfo plugInfo, OnInstallListener listener){
        installHelper.installCloudPlug(plugInfo, listener);
    }

    public void installPlug(PlugInfo plugInfo, OnInstallListener listener) {
        installHelper.installCloudPlug(plugInfo, listener);
    }
    
    /**
     * A null installProperties is replaced with a default instance before InstallHelper receives
     * it.
     */
    public void installPlug(PlugInfo plugInfo, InstallProperties installProperties, OnInstallListener listener) {
    	installProperties= checkInstallProperties(installProperties);
        installHelper.installCloudPlug(plugInfo, installProperties, listener);
    }
    
    /**
     * Returns the given object unchanged when it is non-null, otherwise a new default
     * InstallProperties, and callers reassign their parameter with the result.
     */
    private InstallProperties checkInstallProperties(InstallProperties installProperties) {
        if (installProperties == null) {
            installProperties = new InstallProperties();
        }
        return installProperties;
    }

    public void updatePlug(Context context, Bundle oldBundle, OnUpdataListener listener){
        updataHelper.updataPlug(oldBundle, listener);
    }

    public void updatePlug(Bundle oldBundle, OnUpdataListener listener) {
        updataHelper.updataPlug(oldBundle, listener);
    }
    
    public void updatePlug(Context context, Bundle oldBundle, InstallProperties installProperties, OnUpdataListener listener) {
    	installProperties=checkInstallProperties(installProperties);
    	updataHelper.updataPlug(oldBundle, installProperties, listener);
    }

    public void updatePlug(Bundle oldBundle, InstallProperties installProperties, OnUpdataListener listener) {
    	installProperties=checkInstallProperties(installProperties);
    	updataHelper.updataPlug(oldBundle, installProperties, listener);
    }

    /**
     * Looks the state up by download URL through the DownloadStateHelper singleton rather than
     * through a helper owned by this class.
     */
    public PlugDownloadState queryDownloadState(String downloadUrl){
        return DownloadStateHelper.getInstance().query(downloadUrl);
    }

    /**
     * The set comes straight from DownloadStateHelper and holds one entry for each tracked
     * download.
     */
    public Set<PlugDownloadState> getAllDownloadStates(){
        return DownloadStateHelper.getInstance().getAllPlugDownloadStates();
    }

    public void getExtParams(GetExtParasRequest request, OnGetExtParaListener listener){
        getExtParaCmd.getExtParas(request, listener);
    }

    /**
     * Asset installs pass the asset name and version to InstallHelper, and only the overloads that
     * take InstallProperties apply the null default.
     */
    public void installAssets(Context context, String assetApkName,String assetApkVersion, InstallProperties installProperties,
                              OnInstallListener listener){
        installProperties=checkInstallProperties(installProperties);
        installHelper.installAssetsPlug(assetApkName,assetApkVersion, installProperties, listener);
    }

    public void installAssets(String assetApkName, String assetApkVersion, InstallProperties installProperties,
                              OnInstallListener listener) {
        installProperties = checkInstallProperties(installProperties);
        installHelper.installAssetsPlug(assetApkName, assetApkVersion, installProperties, listener);
    }

    public void installAssets(Context context, String assetApkName, String assetsApkVersion, OnInstallListener listener){
        installHelper.installAssetsPlug(assetApkName, assetsApkVersion, listener);
    }

    public void installAssets(String assetApkName, String assetsApkVersion, OnInstallListener listener) {
        installHelper.installAssetsPlug(assetApkName, assetsApkVersion, listener);
    }

    /**
     * Short-link install, update, lookup and dispatch all go through the one shared
     * ShortLinkHelper, keyed by bundleTag.
     */
    public void installPlugFromShortLink(String bundleTag,InstallProperties installProperties,OnInstallSLPlugListener listener){
        installProperties=checkInstallProperties(installProperties);
        shortLinkHelper.installSLBundle(bundleTag, installProperties, listener);
    }

    public void installPlugFromShortLink(String bundleTag,OnInstallSLPlugListener listener){
        shortLinkHelper.installSLBundle(bundleTag,listener);
    }

    /**
     * Returns the Bundle that ShortLinkHelper reports for the tag, and performs no network request
     * from this class.
     */
    public Bundle checkLocalShortLinkPlug(String bundleTag){
       return shortLinkHelper.checkSLBundle(bundleTag);
    }

    public void updatePlugByShortLink(String bundleTag,InstallProperties installProperties,OnUpdateSLListener listener){
        installProperties=checkInstallProperties(installProperties);
        shortLinkHelper.updateSLPlug(bundleTag, installProperties, listener);
    }

    public void updatePlugByShortLink(String bundleTag, OnUpdateSLListener listener) {
        shortLinkHelper.updateSLPlug(bundleTag, listener);
    }

    /**
     * Passes along the BundleContext stored by init, so a call made before init hands
     * ShortLinkHelper a null context.
     */
    public void callDispatchWithShortLink(String bundleTag,
                                          String data,HashMap<String,Object> dic,OnCallDPBySLListener listener){
        shortLinkHelper.callDPBySL(bundleContext,bundleTag, data,dic, listener);
    }

    /**
     * useLASTVersion is forwarded unchanged, and how it picks a version is decided entirely inside
     * ShortLinkHelper.
     */
    public void callDispatchWithShortLink(boolean useLASTVersion,String bundleTag,
                                          String data,HashMap<String,Object> dic,OnCallDPBySLListener listener){
        shortLinkHelper.callDPBySL(useLASTVersion,bundleContext,bundleTag, data,dic, listener);
    }

    /**
     * The type parameter T ties interfazClass to the listener, so the class argument and the
     * listener must share one interface type.
     */
    public <T extends Object> void getRPCInstanceByShortLink(String bundleTag,String interfazUrl,
                                          Class<T> interfazClass, OnGetRPCInstanceListener<T> listener) {
        shortLinkHelper.getRPCInterfaceBySL(bundleTag, interfazUrl, interfazClass, listener);
    }


}
