package com.zenlavia.trust.data;

/**
 * Where to fetch one plug-in version: the whole file, and a diff from an installed file when the server
 * has one.
 */
public class PlugDownloadInfo {
    private String plug_id;
    private String version;
    private String uri;
    private String md5;
    private Diff diff;

    public String getPlug_id() {
        return plug_id;
    }

    public String getVersion() {
        return version;
    }

    public String getUri() {
        return uri;
    }

    public String getMd5() {
        return md5;
    }

    public Diff getDiff() {
        return diff;
    }

    /** A bsdiff patch from the installed file whose MD5 is base_identification. */
    public static class Diff {
        private String uri;
        private String md5;
        private String base_identification;

        public String getUri() {
            return uri;
        }

        public String getMd5() {
            return md5;
        }

        public String getBase_identification() {
            return base_identification;
        }
    }
}
