package com.zenlavia.trust.data;

/**
 * The progress of one plug-in download, keyed by its URL: state is "start", "progress", "success",
 * "failuer", "retry", "cancel" or "stop".
 */
public class PlugDownloadState {
    private String pulgId;
    private String plug_name;
    private String version;
    private String md5;
    private String url;
    private String filePath;
    private String state;
    private float percent;
    private long byteWritted;
    private long totalByte;

    public String getPulgId() {
        return pulgId;
    }

    public void setPulgId(String pulgId) {
        this.pulgId = pulgId;
    }

    public String getPlug_name() {
        return plug_name;
    }

    public void setPlug_name(String plug_name) {
        this.plug_name = plug_name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public long getByteWritted() {
        return byteWritted;
    }

    public void setByteWritted(long byteWritted) {
        this.byteWritted = byteWritted;
    }

    public long getTotalByte() {
        return totalByte;
    }

    public void setTotalByte(long totalByte) {
        this.totalByte = totalByte;
    }
}
