/*
 * Static helpers for the plugin manager. Device id, network type, metadata and time go straight to
 * CommonUtils. The permission helpers store device details in PlugConstants as each permission is
 * granted. The identification methods compare uppercase MD5 hashes of cached or installed plugin
 * files with a list of known hashes.
 */
package com.zenlavia.trust.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.zenlavia.libcommonutils.CommonUtils;
import com.zenlavia.libcommonutils.Exceptions.MetaUnllException;
import com.zenlavia.libcommonutils.RequestPermissionCallBack;
import com.zenlavia.libmerge.utils.SignUtils;
import com.zenlavia.libuuid.UUIDHelper;
import com.zenlavia.trust.PlugManager;
import com.zenlavia.trust.content.PlugConstants;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.osgi.framework.Bundle;

public class Utils {
    /**
     * Declares MetaUnllException, passed up from CommonUtils.getMetaData.
     */
    public static String getMetaData(Context ctx, String name) throws MetaUnllException {
        return CommonUtils.getMetaData(ctx,name);
    }

    public static String getDiviceId(Context context){
      return CommonUtils.getDiviceId(context);
    }

    // 判断是否已经打开该权限
    public static boolean checkSelfPermission(Context activity, String permission){
        return  CommonUtils.checkSelfPermission(activity,permission);


    }

    // 获取对应权限
    public static void requestPermission(final Activity activity){
        // On each granted permission: storage starts UUIDHelper with the public key, phone state
        // fills DEVICE_ID, and network state fills NETWORK. Other permissions and refusals are
        // ignored.
        CommonUtils.requestPermission(activity, new RequestPermissionCallBack() {
            @Override
            public void successCallback(String permission) {

                // 读取 手机存储的权限
                if(permission.equals( Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    UUIDHelper.initUUID(activity, PlugConstants.PUBLICKEY);
                }
                // 获取 手机设备信息 的权限
                else if(permission.equals(Manifest.permission.READ_PHONE_STATE)){
                    PlugConstants.DEVICE_ID  = getDiviceId(activity);
                }
                //获取 网络状态 的权限
                else if(permission.equals(Manifest.permission.ACCESS_NETWORK_STATE)){
                    PlugConstants.NETWORK  =  getNetwork(activity);
                }
            }

            @Override
            public void failCallback(String permission) {
            }
        });
    }


    /** 申请权限回调函数
     * @param requestCode
     * @param activity
     * @param permissions
     * @param grantResults
     */
    public static void onRequestPermission(int requestCode, final Activity activity, String[] permissions, int[] grantResults){
        // Uses the same mapping as requestPermission, so a new permission must be handled in both
        // callbacks.
        CommonUtils.onRequestPermission(activity, requestCode, permissions, grantResults, new RequestPermissionCallBack() {
            @Override
            public void successCallback(String permission) {
                // 读取 手机存储的权限
                if(permission.equals( Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    UUIDHelper.initUUID(activity,PlugConstants.PUBLICKEY);
                }
                // 获取 手机设备信息 的权限
                else if(permission.equals(Manifest.permission.READ_PHONE_STATE)){
                    PlugConstants.DEVICE_ID  =  getDiviceId(activity);
                }
                //获取 网络状态 的权限
                else if(permission.equals(Manifest.permission.ACCESS_NETWORK_STATE)){
                    PlugConstants.NETWORK =  getNetwork(activity);
                }
            }

            @Override
            public void failCallback(String permission) {

            }
        });
    }


    /**
     * be used to check the apk's identification
     * @param plugId
     * @param identificationList
     * @return the md5 of the newest cached file if it is in the list, otherwise null
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String checkLocalIdentification(String plugId,List<String> identificationList) throws IOException, NoSuchAlgorithmException {
        // Scans the plugin cache directory. listFiles gives null when the path is missing or not a
        // directory, and a directory that holds only one subdirectory also yields null.
        String plugCatchPath = PlugConstants.PLUGCATCH_PATH;
        File []f = new File(plugCatchPath).listFiles();
        if(f==null||(f.length==1&&f[0].isDirectory())){
            return null;
        }
        // Entries come in listFiles order, which is unspecified, and the first directory met ends
        // the scan.
        for(File file:f){
            if(file.isDirectory()){
                break;
            }
            // Hashes are uppercased, so the list must hold uppercase hex to match.
            String localFilemd5 = SignUtils.getMd5ByFile(file).toUpperCase();
            if(identificationList.contains(localFilemd5)){
                // A match counts only if no entry in the directory, directories included, is
                // newer. Example: a.apk matches at time 100 and b.apk matches at 200; a is passed
                // over and b's hash is returned. If only a.apk matched, the result would be null.
                long lastModified = file.lastModified();
                for(File f1:f){
                    if(f1.lastModified()>lastModified){
                        lastModified = f1.lastModified();
                    }
                }
                // On a tie for the newest time, the first matching file in scan order wins.
                if(lastModified==file.lastModified()){
                    return localFilemd5;
                }

            }
        }

        return null;
    }


    /**
     * be used to check the apk's identification
     * @param identificationList
     * @return the md5 of an installed bundle that is in the list, otherwise null
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String checkLocalIdentification(List<String> identificationList) throws IOException, NoSuchAlgorithmException {
        Bundle[] bundles = PlugManager.getInstance().getBundleContext().getBundles();
        // Skips the framework's own SystemBundle and any bundle whose source APK is gone, and
        // returns the first matching hash in getBundles order.
        for(Bundle b:bundles){
            if(b.getName().equals("SystemBundle")){
                continue;
            }
            File f= new File(b.getPackageInfo().applicationInfo.sourceDir);
            if(!f.exists()){
                continue;
            }
            String localFilemd5 = SignUtils.getMd5ByFile(f).toUpperCase();
            if(identificationList.contains(localFilemd5)){
               return localFilemd5;
            }
        }
        return null;
    }

    /**
     * Hashes each installed bundle's APK until one equals md5 exactly, so md5 must be uppercase.
     * Returns that APK's absolute path, or null if none matches.
     */
    public static String getBundlePathByMd5(String md5) throws IOException, NoSuchAlgorithmException {
        Bundle[] bundles = PlugManager.getInstance().getBundleContext().getBundles();
        for(Bundle b:bundles){
            if(b.getName().equals("SystemBundle")){
                continue;
            }
            File f= new File(b.getPackageInfo().applicationInfo.sourceDir);
            if(!f.exists()){
                continue;
            }
            String localFilemd5 = SignUtils.getMd5ByFile(f).toUpperCase();
            if(localFilemd5.equals(md5)){
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    public static String getNetwork(Context context) {
       return  CommonUtils.getNetwork(context);
    }

    public static String getTime(String date){
        return CommonUtils.getTime(date);

    }
}
