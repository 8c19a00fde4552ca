/*
 * Requests a device uuid from the server with a POST and, on a successful reply, stores it in
 * files before notifying the listener. getUUId builds the endpoint URL, wraps the caller's
 * listener in an HTTP callback and passes both to the inherited firePostCommand. The reply text is
 * parsed into the nested ResponseStructure. A reply counts as success only when return_code equals
 * "SUCCESS" and return_msg is present; otherwise err_detail, or a fixed message, goes to the
 * listener. The file paths are read from the static UUIDConstants fields when the reply is
 * handled, not when the request is built.
 */
package com.zenlavia.libuuid.net;

import android.content.Context;

import com.zenlavia.libjsonparser.GsonStruct;
import com.zenlavia.libjsonparser.JsonPaser;
import com.zenlavia.libnetwork.APHttpListener;
import com.zenlavia.libnetwork.APSimpleHttpListener;
import com.zenlavia.libnetwork.APSimpleHttpResponse;
import com.zenlavia.libnetwork.BaseCmd;
import com.zenlavia.libuuid.content.UUIDConstants;
import com.zenlavia.libuuid.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class GetUUIDCmd extends BaseCmd {
    /**
     * The uuid is written to NID_PATH, and to PID_PATH when external storage gave one, before
     * onSuccess fires, so a listener that reads either file finds it. Any exception thrown while building or firing the request is
     * printed and reported to the listener.
     */
    public void getUUId(final Context context, GetUUIDRequest request, final OnGetUUIDListener listener) {
        try {
            // The endpoint constant goes through the network library's serverUrl before use, and
            // the returned string is the URL that is posted to.
            String url = com.zenlavia.libnetwork.utils.Utils.serverUrl(UUIDConstants.URL_GETUUID);
            // Results reach the caller's listener only through this callback or through the catch
            // block below.
            APHttpListener apSimpleHttpListener = new APSimpleHttpListener(){

                @Override
                public void onSuccess(int code, APSimpleHttpResponse response, String message) {
                    // getJsonStructFlex maps the raw result text onto ResponseStructure, and
                    // return_code, return_msg and err_detail are read from that object below.
                    ResponseStructure responseStructure = new JsonPaser<ResponseStructure>().
                            getJsonStructFlex(response.getResult(), ResponseStructure.class);
                    String uuid = null;
                    // Both conditions must hold: a reply with return_code "SUCCESS" but no
                    // return_msg object still takes the failure branch and reports err_detail or
                    // "unknown error".
                    if (ResponseStructure.RETURN_CODE_SUCCESS.equals(responseStructure.getReturn_code()) &&
                            null != responseStructure.getReturn_msg()) {
                        uuid = responseStructure.getReturn_msg().getApuuid();
                    }else{
                        if(responseStructure.getErr_detail() != null){
                            listener.onFailure(responseStructure.getErr_detail());
                        }else{
                            listener.onFailure("unknown error");
                        }
                        return;
                    }
                    // A null uuid is not written, with or without a listener.
                    if (uuid == null) {
                        if(listener != null) listener.onFailure("uuid is null");
                        return;
                    }
                    try {
                        // NID_PATH is written first; if it fails, PID_PATH is not written. If the
                        // second write fails, the first file keeps the new value. PID_PATH stays
                        // null without mounted external storage and is then skipped.
                        Utils.writeStringToFile(context, UUIDConstants.NID_PATH, uuid);
                        if (UUIDConstants.PID_PATH != null) Utils.writeStringToFile(context, UUIDConstants.PID_PATH, uuid);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The stack trace is captured as text so the listener receives the full
                        // cause after the "write file fail:" prefix.
                        StringWriter writer = new StringWriter();
                        e.printStackTrace(new PrintWriter(writer));
                        if(listener != null) listener.onFailure("write file fail:"+writer.toString());
                        return;
                    }
                    // Reached only after the NID_PATH write, and the PID_PATH write when that path
                    // is set, have both completed without an exception.
                    if(listener != null) listener.onSuccess(uuid);
                }

                @Override
                public void onFailure(int code, APSimpleHttpResponse response, String message) {
                    // Transport-level failures forward the library's message text unchanged, and
                    // the numeric code is not passed on.
                    listener.onFailure(message);
                }

            };

            // The URL, the request and the callback are handed to BaseCmd's firePostCommand, and
            // the callback's two methods are where the outcome comes back.
            firePostCommand(url, request, apSimpleHttpListener);
        } catch (Exception e) {
            e.printStackTrace();
            // Covers exceptions thrown while building the URL or starting the request, and the
            // exception's toString text is appended to the "get uuid fail:" prefix.
            if(listener != null) listener.onFailure("get uuid fail:"+e);
        }
    }

    /**
     * Field names keep the reply's snake_case JSON keys, so renaming a field would stop that value
     * from being filled in when the reply is parsed.
     */
    static class ResponseStructure extends GsonStruct {
        /**
         * Compared with equals, so the code must match this exact upper-case text to count as
         * success.
         */
        static final String RETURN_CODE_SUCCESS = "SUCCESS";
        public String err_detail;
        public String getErr_detail() {
            return err_detail;
        }

        public void setErr_detail(String err_detail) {
            this.err_detail = err_detail;
        }

        public String return_code;
        public ReturnMsg return_msg;

        public String getReturn_code() {
            return return_code;
        }

        public void setReturn_code(String return_code) {
            this.return_code = return_code;
        }

        public ReturnMsg getReturn_msg() {
            return return_msg;
        }

        public void setReturn_msg(ReturnMsg return_msg) {
            this.return_msg = return_msg;
        }

        /**
         * Holds the nested return_msg object, and only its apuuid value is read by getUUId.
         */
        static class ReturnMsg {
            private String apuuid;

            public String getApuuid() {
                return apuuid;
            }

            public void setApuuid(String apuuid) {
                this.apuuid = apuuid;
            }
        }
    }
}
