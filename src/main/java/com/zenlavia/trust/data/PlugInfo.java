package com.zenlavia.trust.data;

import java.util.List;

/**
 * One plug-in version the server offers, as a search or a version check returns it.
 */
public class PlugInfo {
    private String plug_id;
    private String plug_name;
    private String version;
    /** Upper-case MD5s of the files the server can send a diff from, for this plug-in. */
    private List<String> identification;

    public String getPlug_id() {
        return plug_id;
    }

    public String getPlug_name() {
        return plug_name;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getIdentification() {
        return identification;
    }
}
