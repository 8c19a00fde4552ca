/*
 * Searches for plugin records and delivers the resulting PlugInfo list to an
 * OnGetPlugInfoListener. getPlugInfoList posts the request through BaseCmd's firePostCommand with
 * an anonymous listener. That listener logs the raw body, parses it into the nested
 * ResponseStructure and ReturnMsg classes, and picks one outcome: the list, "records is 0", the
 * server's err_detail, or "unknown error". Parse or access errors become another failure text, and
 * transport failures forward the library message. Each listener call is posted to the inherited
 * mHandler as a Runnable.
 */
package com.zenlavia.trust.net;

import android.util.Log;

import com.zenlavia.libjsonparser.GsonStruct;
import com.zenlavia.libjsonparser.JsonPaser;
import com.zenlavia.libnetwork.APHttpListener;
import com.zenlavia.libnetwork.APSimpleHttpListener;
import com.zenlavia.libnetwork.APSimpleHttpResponse;
import com.zenlavia.libnetwork.BaseCmd;
import com.zenlavia.trust.data.PlugInfo;
import com.zenlavia.trust.net.listeners.OnGetPlugInfoListener;
import com.zenlavia.trust.net.requests.GetPlugInfoRequest;

import java.util.List;

public class GetPlugInfoCmd extends BaseCmd {
    public void getPlugInfoList(GetPlugInfoRequest request, final OnGetPlugInfoListener listener) {
        // This outer try covers only building the URL and listener and calling firePostCommand; a
        // throw there is printed and the listener is never called.
        try {
            String Url = com.zenlavia.libnetwork.utils.Utils.serverUrl("https://api.vendor.example/trust/v1/plugin/search.json");

            APHttpListener apSimpleHttpListener = new APSimpleHttpListener() {
                @Override
                public void onSuccess(int state, APSimpleHttpResponse apSimpleHttpResponse, String msg) {
                    // Logs the whole unparsed body under a debug tag before any parsing, so a body
                    // that later fails to parse still appears in the log.
                    Log.d("getpluginfosuc", apSimpleHttpResponse.getResult());
                    try {
                        JsonPaser<ResponseStructure> jsonPaser = new JsonPaser();
                        ResponseStructure responseStructure = jsonPaser.getJsonStructFlex(apSimpleHttpResponse.getResult(), ResponseStructure.class);
                        // Success needs both a SUCCESS code and a positive record count. A null
                        // return_msg on a SUCCESS code throws and ends up in the catch below, which
                        // reports it as a failure.
                        if (ResponseStructure.RETURN_CODE_SUCCESS.equals(responseStructure.getReturn_code()) && responseStructure.getReturn_msg().getRecords_number() > 0) {
                            // The list is delivered as parsed: its length is not compared with
                            // records_number, and if the list field was never set the listener
                            // receives null.
                            final List<PlugInfo> plugInfos = responseStructure.getReturn_msg().getList();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(plugInfos);
                                }
                            });
                        } else {

                            // This check comes first on every non-success path, whatever the
                            // return_code. A body with return_code "FAIL" and return_msg holding
                            // records_number 0 reports "records is 0" and never shows its
                            // err_detail. Because records_number is an int, it reads 0 whenever it
                            // is not set.
                            if (responseStructure.getReturn_msg() != null && responseStructure.getReturn_msg().getRecords_number() == 0) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailure("records is 0");
                                    }
                                });

                            } else if (responseStructure.getErr_detail() != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailure(responseStructure.getErr_detail());
                                    }
                                });

                            } else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailure("unknown error");
                                    }
                                });
                            }


                        }
                    } catch (final Throwable e) {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure("get plug info failure: " + e);
                            }
                        });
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
                    // The log line runs after the post, so it may be written before or after the
                    // listener call, depending on when mHandler runs the Runnable.
                    Log.d("getpluginfoerror", msg);
                }
            };

            firePostCommand(Url, request, apSimpleHttpListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Parsed response with public fields plus accessors; return_msg carries the record count and
     * the PlugInfo list read above.
     */
    static class ResponseStructure extends GsonStruct {
        final static String RETURN_CODE_SUCCESS = "SUCCESS";
        public String err_detail;
        public String return_code;
        public ReturnMsg return_msg;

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

            int records_number;
            List<PlugInfo> list;

            public int getRecords_number() {
                return records_number;
            }

            public void setRecords_number(int records_number) {
                this.records_number = records_number;
            }

            public List<PlugInfo> getList() {
                return list;
            }

            public void setList(List<PlugInfo> list) {
                this.list = list;
            }


        }
    }


}
