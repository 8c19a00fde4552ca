/*
 * Supplies the framework's PropertyInstance. Properties are stored as strings in the default
 * SharedPreferences of the held Context. AutoStart copies a bundled APK asset into app storage and
 * names it as the bundle to start. A single instance is kept through getInstance, and
 * ProxyApplication passes it to FrameworkFactory.start. Static helpers give the SDK level and a
 * bundle directory on external storage.
 */
package com.example.zenlavia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.zenlavia.app.PropertyInstance;
import org.cymeza.util.print.printLogCat;

public class MyApplication implements PropertyInstance {
    //产品名称
    public static String name = "zenlavia";
    public static boolean DEBUG = true;//调试
    private Context context;
    public static int HEIGHT = 0, WIDTH = 0, DENSITY_DPI = 0;


    public MyApplication(Context context) {
        this.context = context;
    }

    private DisplayMetrics metrics = null;


    /**
     * @return the metrics
     */
    public DisplayMetrics getMetrics() {
        return metrics;
    }

    /**
     * @param metrics the metrics to set
     */
    public void setMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    private static MyApplication _instance = null;

    /**
     * The first call fixes the Context. Later calls return the same instance whatever ctx they
     * pass, which is how AutoStart can call getInstance(null).
     */
    public static synchronized MyApplication getInstance(Context ctx) {
        if (_instance == null) {
            _instance = new MyApplication(ctx);
        }
        return _instance;
    }

    /**
     * 取当前版本的SDK版本
     *
     * @return
     */
    public static int getSDK() {
        int sdkVersion = 0;
        try {
            // Build.VERSION.SDK is a string, so a value that does not parse yields 0 instead of an
            // exception.
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }


    public static String getBundlePropertyDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/bundle/";
    }


    public static boolean isCache() {
        return false;
    }


    @Override
    public String getProperty(String key) {
        SharedPreferences sharedata = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns null when the key has never been set.
        String data = sharedata.getString(key, null);
        return data;
    }


    @Override
    public void setProperty(String key, String v) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(key, v);
        // commit writes synchronously, so the value is stored before setProperty returns.
        edit.commit();

    }

    @Override
    public String[] AutoInstall() {
        return null;
    }

    @Override
    public String[] AutoStart() {
        // The asset is copied over this file on every call.
        File f = new File(context.getFilesDir(), "MiLaucher.apk");
        try {
            InputStream in = context.getAssets().open("MiLaucher.apk");
            copy(in, f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The returned array names the file even when it does not exist, but the property is
        // written only when the copy left a file.
        if (f.exists()) {
            getInstance(null).setProperty("zenlavia.auto.start", "file:" + f.getAbsolutePath());
        } else {
            printLogCat.error(getClass(), f.getAbsolutePath() + "不存在!");
        }
        return new String[]{
                "file:" + f.getAbsolutePath()
        };
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, and closes both streams in finally, so the
     * caller's stream is closed even when the copy fails.
     */
    private void copy(InputStream is, File outputFile) throws IOException {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(outputFile),
                    4096);
            int len = 0;
            byte b[] = new byte[4096];
            while ((len = is.read(b)) != -1) {
                os.write(b, 0, len);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public boolean Debug() {
        return false;
    }

}
