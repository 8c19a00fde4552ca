package com.zenlavia.trust.net.requests;

import com.zenlavia.trust.net.PlugBaseRequest;

/**
 * Asks where to download one plug-in version; identification, the MD5 of an installed copy, lets the
 * server offer a diff from it.
 */
public class DownloadPlugRequest extends PlugBaseRequest {
    private String plug_id;
    private String version;
    private String identification;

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

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }
}
