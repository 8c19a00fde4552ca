package com.zenlavia.trust.net.requests;

import com.zenlavia.trust.net.PlugBaseRequest;

/** Asks for the extra parameters of one plug-in. */
public class GetExtParasRequest extends PlugBaseRequest {
    private String plug_id;

    public GetExtParasRequest(String plugId) {
        super();
        this.plug_id = plugId;
    }

    public String getPlug_id() {
        return plug_id;
    }
}
