package com.zenlavia.libuuid.net;

import android.content.Context;

import com.zenlavia.libnetwork.BaseRequest;
import com.zenlavia.libuuid.utils.Utils;

/**
 * Asks the server for a device id; sends the device's hardware address, Android id and telephony id
 * (or Android id without READ_PHONE_STATE), read when the request is made.
 */
public class GetUUIDRequest extends BaseRequest {
    private String mac;
    private String android_id;
    private String imei;
    private String _time;

    public GetUUIDRequest(Context context) {
        mac = Utils.getMac();
        android_id = Utils.getAndroidId(context);
        imei = Utils.getDiviceId(context);
        _time = Utils.getTime(null);
    }

    public String getMac() {
        return mac;
    }

    public String getAndroid_id() {
        return android_id;
    }

    public String getImei() {
        return imei;
    }

    public String get_time() {
        return _time;
    }
}
