/*
 * Requests a map of extra parameters from the plugin paras endpoint and hands it to an
 * OnGetExtParaListener. getExtParas builds an anonymous APSimpleHttpListener and passes it to
 * BaseCmd's firePostCommand. Its onSuccess parses the body into the nested ResponseStructure and
 * ReturnMsg classes and chooses success or failure, while its onFailure forwards the transport
 * message. Each listener call is wrapped in a Runnable posted to the inherited mHandler rather
 * than made directly from the HTTP callback.
 */
package com.zenlavia.trust.net;

import com.zenlavia.libjsonparser.GsonStruct;
import com.zenlavia.libjsonparser.JsonPaser;
import com.zenlavia.libnetwork.APSimpleHttpListener;
import com.zenlavia.libnetwork.APSimpleHttpResponse;
import com.zenlavia.libnetwork.BaseCmd;
import com.zenlavia.trust.net.listeners.OnGetExtParaListener;
import com.zenlavia.trust.net.requests.GetExtParasRequest;

import java.util.Map;

public class GetExtParaCmd extends BaseCmd {
    public GetExtParaCmd() {
    }

    /**
     * The listener receives exactly one callback, onSuccess or onFailure; onFailure also when
     * parsing throws.
     */
    public void getExtParas(GetExtParasRequest request, final OnGetExtParaListener listener) {

        // The endpoint string passes through serverUrl from the network library, and its result,
        // not the literal, is the address posted to.
        String Url = com.zenlavia.libnetwork.utils.Utils.serverUrl("https://api.vendor.example/trust/v1/plugin/paras.json");
        APSimpleHttpListener apSimpleHttpListener = new APSimpleHttpListener() {
            @Override
            public void onSuccess(int state, APSimpleHttpResponse apSimpleHttpResponse, String msg) {

                try {
                    // Any exception here, including a null return_msg or para on a SUCCESS
                    // response, is printed and reported to the listener's onFailure.
                    JsonPaser<ResponseStructure> jsonPaser = new JsonPaser();

                    // Parsing runs on whatever thread delivers this callback; only the listener
                    // calls are moved onto mHandler.
                    ResponseStructure responseStructure = jsonPaser.getJsonStructFlex(apSimpleHttpResponse.getResult(), ResponseStructure.class);
                    // The constant sits on the left of equals, so a missing return_code compares
                    // false and takes the failure branch instead of throwing; the match is
                    // case-sensitive, so "success" also fails.
                    if (ResponseStructure.RETURN_CODE_SUCCESS.equals(responseStructure.getReturn_code())) {
                        final Map<String, String> paras = responseStructure.getReturn_msg().getPara();
                        // An empty map counts as failure: a body with "para":{} reaches the else
                        // branch and reports "extra params is null" even though the map exists.
                        if (paras.size() > 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(paras);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure("extra params is null");
                                }
                            });
                        }

                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // err_detail may be null, which string concatenation turns into
                                // the text "null".
                                listener.onFailure("get extra params failure: " + responseStructure.getErr_detail());
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // The message embeds the exception's toString, which includes its class name
                    // and message.
                    mHandler.post(new Runnable() { @Override public void run() { listener.onFailure("get extra params failure: " + e); } });
                }
            }

            @Override
            public void onFailure(int state, APSimpleHttpResponse apSimpleHttpResponse, final String msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(msg);
                    }
                });
            }
        };
        // The outcome reaches the caller only through the callbacks defined above.
        firePostCommand(Url, request, apSimpleHttpListener);
    }

    /**
     * Body shape handed to the parser: return_code is checked against RETURN_CODE_SUCCESS,
     * err_detail feeds the failure text, and return_msg holds the para map that is the payload.
     */
    static class ResponseStructure extends GsonStruct {
        final static String RETURN_CODE_SUCCESS = "SUCCESS";

        private String err_detail;
        private String return_code;
        private ReturnMsg return_msg;

        public String getErr_detail() {
            return err_detail;
        }

        public void setErr_detail(String err_detail) {
            this.err_detail = err_detail;
        }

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

        static class ReturnMsg {
            private String time_edit;
            private Map<String, String> para;

            public String getTime_edit() {
                return time_edit;
            }

            public void setTime_edit(String time_edit) {
                this.time_edit = time_edit;
            }

            public Map<String, String> getPara() {
                return para;
            }

            public void setPara(Map<String, String> para) {
                this.para = para;
            }
        }
    }


}
