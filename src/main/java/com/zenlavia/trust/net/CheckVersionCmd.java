package com.zenlavia.trust.net;

import android.content.Context;

import com.zenlavia.libjsonparser.GsonStruct;
import com.zenlavia.libjsonparser.JsonPaser;
import com.zenlavia.libnetwork.APSimpleHttpListener;
import com.zenlavia.libnetwork.APSimpleHttpResponse;
import com.zenlavia.libnetwork.BaseCmd;
import com.zenlavia.libnetwork.utils.Utils;
import com.zenlavia.trust.common.InstallHelper;
import com.zenlavia.trust.data.PlugInfo;
import com.zenlavia.trust.net.listeners.OnCheckVersionListener;
import com.zenlavia.trust.net.requests.CheckVersionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks the server which of the given plug-in versions have a newer one, and reports those (possibly
 * none) or the failure to an OnCheckVersionListener through mHandler. Exactly one callback per check.
 */
public class CheckVersionCmd extends BaseCmd {

    public void checkPlugVersion(CheckVersionRequest request, final OnCheckVersionListener listener) {
        String url = Utils.serverUrl("https://api.vendor.example/trust/v1/plugin/version.json");
        firePostCommand(url, request, new APSimpleHttpListener() {
            @Override
            public void onSuccess(int state, APSimpleHttpResponse response, String msg) {
                String failure;
                try {
                    ResponseStructure rs = new JsonPaser<ResponseStructure>()
                            .getJsonStructFlex(response.getResult(), ResponseStructure.class);
                    if (ResponseStructure.RETURN_CODE_SUCCESS.equals(rs.return_code)) {
                        final List<PlugInfo> newer = rs.return_msg == null || rs.return_msg.list == null
                                ? new ArrayList<PlugInfo>() : rs.return_msg.list;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(newer);
                            }
                        });
                        return;
                    }
                    failure = "check version failure: " + rs.err_detail;
                } catch (Throwable e) {
                    e.printStackTrace();
                    failure = "check version failure: " + e;
                }
                post(listener, failure);
            }

            @Override
            public void onFailure(int state, APSimpleHttpResponse response, String msg) {
                post(listener, msg);
            }
        });
    }

    /** Checks every installed bundle that carries a plug_id header. */
    public void checkAllLocalPlugVersion(Context context, OnCheckVersionListener listener) {
        Map<String, String> installed = new InstallHelper().getInstalledPlugs(context);
        installed.remove(null);
        checkPlugVersion(new CheckVersionRequest(installed), listener);
    }

    private void post(final OnCheckVersionListener listener, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(msg);
            }
        });
    }

    static class ResponseStructure extends GsonStruct {
        static final String RETURN_CODE_SUCCESS = "SUCCESS";
        String err_detail;
        String return_code;
        ReturnMsg return_msg;

        static class ReturnMsg {
            List<PlugInfo> list;
        }
    }
}
