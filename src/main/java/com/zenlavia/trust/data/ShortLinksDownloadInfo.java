package com.zenlavia.trust.data;

/**
 * What a short link resolves to: the newest version of its plug-in, and a diff from the installed file
 * when the request named one.
 */
public class ShortLinksDownloadInfo {
    private String plug_name;
    private String version;
    /** Upper-case MD5 of the file. */
    private String identification;
    private String uri;
    private String md5;
    private PlugDownloadInfo.Diff diff;

    public String getPlug_name() {
        return plug_name;
    }

    public String getVersion() {
        return version;
    }

    public String getIdentification() {
        return identification;
    }

    public String getUri() {
        return uri;
    }

    public String getMd5() {
        return md5;
    }

    public PlugDownloadInfo.Diff getDiff() {
        return diff;
    }
}
