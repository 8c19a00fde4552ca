/*
 * Report of one plugin download. Each constructor copies what its source object offers, and the
 * result text and download address are always set from the arguments. A null source leaves the
 * copied fields null and file_size at 0. The error code, error message and prior version are
 * filled only through their setters.
 */
package com.zenlavia.trust.net.requests;

import com.zenlavia.trust.data.PlugDownloadInfo;
import com.zenlavia.trust.data.PlugDownloadState;
import com.zenlavia.trust.data.ShortLinksDownloadInfo;
import com.zenlavia.trust.net.PlugBaseRequest;

public class SendDownloadInfoRequest extends PlugBaseRequest {
    /* 插件ID */
    private String plug_id;
    /* 下载版本号 */
    private String version;
    /* 下载结果 */
    private String result;
    /* 下载错误码 */
    private String error_code;
    /* 下载错误提示 */
    private String error_msg;
    /* long：下载文件的长度 */
    private long file_size;
    /* 下载文件的 Md5 */
    private String md5;
    /* 下载地址 */
    private String uri;
    /* 之前的版本号 */
    private String prior_version;


    /**
     * Only this source supplies file_size, taken from its total byte count.
     */
    public SendDownloadInfoRequest(PlugDownloadState state,String result, String url) {
        if(state!=null) {
            this.plug_id = state.getPulgId();
            this.version = state.getVersion();
            this.md5 = state.getMd5();
            this.file_size = state.getTotalByte();
        }
        this.result = result;
        this.uri = url;
    }
    /**
     * Leaves file_size at 0, since this source supplies no size here.
     */
    public SendDownloadInfoRequest(PlugDownloadInfo state,String result, String url) {
        if(state!=null) {
            this.plug_id = state.getPlug_id();
            this.version = state.getVersion();
            this.md5 = state.getMd5();
        }
        this.result = result;
        this.uri = url;
    }

    /**
     * Fills only version and md5; plug_id stays null unless it is set afterwards.
     */
    public SendDownloadInfoRequest(ShortLinksDownloadInfo state,String result, String url) {
        if(state!=null) {
            this.version = state.getVersion();
            this.md5 = state.getMd5();
        }
        this.result = result;
        this.uri = url;
    }

    public String getPlug_id() {
        return plug_id;
    }

    public void setPlug_id(String plug_id) {
        this.plug_id = plug_id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getPrior_version() {
        return prior_version;
    }

    public void setPrior_version(String prior_version) {
        this.prior_version = prior_version;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
