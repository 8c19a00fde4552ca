/*
 * Reports download information to the analysis endpoint without expecting a reply: both callbacks
 * passed to firePostCommand are empty, so neither outcome reaches the caller.
 */
package com.zenlavia.trust.net;

import com.zenlavia.libnetwork.APSimpleHttpListener;
import com.zenlavia.libnetwork.APSimpleHttpResponse;
import com.zenlavia.libnetwork.BaseCmd;
import com.zenlavia.trust.net.requests.SendDownloadInfoRequest;

public class SendDownloadInfoCmd extends BaseCmd {


    /**
     * Returns nothing; the request is sent as given, to the URL returned by serverUrl.
     */
    public void sendDownladInfo(final SendDownloadInfoRequest request) {
        String Url = com.zenlavia.libnetwork.utils.Utils.serverUrl("https://api.vendor.example/trust/v1/analysis/download.json");
        firePostCommand(Url, request, new APSimpleHttpListener() {
            @Override
            public void onSuccess(int state, APSimpleHttpResponse apSimpleHttpResponse, String msg) {

            }

            @Override
            public void onFailure(int state, APSimpleHttpResponse apSimpleHttpResponse, String msg) {

            }
        });
    }
}
