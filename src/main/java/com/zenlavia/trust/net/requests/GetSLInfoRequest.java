package com.zenlavia.trust.net.requests;

import com.zenlavia.trust.net.PlugBaseRequest;

/**
 * Posted to a short link: with an installed copy's version and MD5 (identification), the server may
 * answer with a diff from it.
 */
public class GetSLInfoRequest extends PlugBaseRequest {
    private String version;
    private String identification;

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
