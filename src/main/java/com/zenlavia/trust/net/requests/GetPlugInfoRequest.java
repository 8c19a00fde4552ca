package com.zenlavia.trust.net.requests;

import com.zenlavia.trust.net.PlugBaseRequest;

/** A plug-in search: every version of the plug-ins whose name contains plug_name. */
public class GetPlugInfoRequest extends PlugBaseRequest {
    private String plug_name;

    public GetPlugInfoRequest(String plugName) {
        super();
        this.plug_name = plugName;
    }

    public String getPlug_name() {
        return plug_name;
    }
}
