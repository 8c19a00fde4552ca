package com.zenlavia.libcommonutils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zenlavia.libcommonutils.Exceptions.MetaUnllException;

import org.cymeza.androidPlugin.util.RSACoder;

import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Device, permission, time and RSA helpers shared by the trust layer's libraries.
 */
public class CommonUtils {
    /** Request code of the permission request made by requestPermission. */
    public static final int REQUEST_CODE = 0x2a;
    /** The permissions the trust layer asks for: storage (device id file), phone state, network state. */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE};
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    /** The first hardware address among the network interfaces, as aa:bb:..., or null. */
    public static String getMac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /** The application meta-data value under name, as a string. */
    public static String getMetaData(Context ctx, String name) throws MetaUnllException {
        Object value = null;
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                value = info.metaData.get(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (value == null) {
            throw new MetaUnllException("no meta-data " + name + " in the manifest");
        }
        return value.toString();
    }

    /** The telephony device id where READ_PHONE_STATE allows it, else the Android id. */
    @SuppressWarnings("deprecation")
    public static String getDiviceId(Context context) {
        try {
            if (checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String id = tm == null ? null : tm.getDeviceId();
                if (id != null) {
                    return id;
                }
            }
        } catch (SecurityException e) {
            // from API 29 only privileged apps may read it
        }
        return getAndroidId(context);
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // granted at install time
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Reports each granted permission at once and asks the user for the others. */
    public static void requestPermission(Activity activity, RequestPermissionCallBack callBack) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(activity, permission)) {
                callBack.successCallback(permission);
            } else {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /** Passes the user's answer to the request made by requestPermission on to the callback. */
    public static void onRequestPermission(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults, RequestPermissionCallBack callBack) {
        if (requestCode != REQUEST_CODE || permissions == null || grantResults == null) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                callBack.successCallback(permissions[i]);
            } else {
                callBack.failCallback(permissions[i]);
            }
        }
    }

    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The current time in the given SimpleDateFormat pattern; a null pattern gives epoch seconds. */
    public static String getTime(String format) {
        if (format == null) {
            return String.valueOf(System.currentTimeMillis() / 1000);
        }
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /** Base64 of the string's MD5 (hex) encrypted with the app's RSA public key. */
    public static String sign(String signString, String publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
        byte[] sign = cipher.doFinal(md5Hex(signString.getBytes("UTF-8")).getBytes("UTF-8"));
        return Base64.encodeToString(sign, Base64.NO_WRAP);
    }

    /** Decrypts data that the holder of the private key encrypted, block by block. */
    public static byte[] decryptByRSAPublicKey(byte[] data, String publicKey) throws Exception {
        return RSACoder.decryptByPublicKey(data, publicKey);
    }

    /** "wifi", "mobile", "ethernet", "other", "none", or null without permission. */
    @SuppressWarnings("deprecation")
    public static String getNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                default:
                    return "other";
            }
        } catch (SecurityException e) {
            return null;
        }
    }

    private static PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeBase64(base64)));
    }

    private static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
