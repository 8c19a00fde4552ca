/*
 * Base request that fills in device and app details at construction, so every subclass sends them
 * without extra calls. The constructor reads the device make and model, the network type, a
 * timestamp, the app and container ids from metadata, the debug flag and a cached device id. It
 * also sets the public key on BaseRequest. The getters and setters only expose and override these
 * values.
 */
package com.zenlavia.trust.net;

import android.os.Build;

import com.zenlavia.libnetwork.BaseRequest;
import com.zenlavia.libuuid.UUIDHelper;
import com.zenlavia.libuuid.content.UUIDConstants;
import com.zenlavia.trust.PlugManager;
import com.zenlavia.trust.content.PlugConstants;
import com.zenlavia.trust.utils.Utils;

public class PlugBaseRequest extends BaseRequest {
    /**
     * latitude and sign are not filled by the constructor and stay null until their setters are
     * called.
     */
    protected String device_id = null;
    protected String model = null;
    protected String network = null;
    protected String latitude = null;
    protected String _time = null;
    protected String sign = null;
    private String app_id;
    //容器号
    private String container_id;
    private boolean debug = false;


    public PlugBaseRequest() {


        // All steps share one try, so an exception stops the rest: if getNetwork throws, then
        // _time, app_id, the public key, debug, device_id and container_id keep their defaults.
        try {
            // Manufacturer and model joined by an underscore; manufacturer M and model X give
            // "M_X".
            model = Build.MANUFACTURER + "_" + Build.MODEL;
            network = Utils.getNetwork(PlugManager.getInstance().getContext());
            _time = Utils.getTime(null);
            app_id = Utils.getMetaData(PlugManager.getInstance().getContext(), "zenlavia_appid");

            setPublicKey(PlugConstants.PUBLICKEY);
            debug = PlugConstants.isDebug;
            // device_id is copied only when UUIDConstants.UUID is already set. Otherwise initUUID
            // runs with the same public key, and this instance keeps a null device_id because UUID
            // is not read again afterwards.
            if (UUIDConstants.UUID != null) {
                device_id = UUIDConstants.UUID;
            } else {
                UUIDHelper.initUUID(PlugManager.getInstance().getContext(), PlugConstants.PUBLICKEY);
            }
            container_id = Utils.getMetaData(PlugManager.getInstance().getContext(), "zenlavia_containerid");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getContainer_id() {
        return container_id;
    }

    public void setContainer_id(String container_id) {
        this.container_id = container_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String get_time() {
        return _time;
    }

    public void set_time(String _time) {
        this._time = _time;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
