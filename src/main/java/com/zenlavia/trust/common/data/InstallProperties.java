package com.zenlavia.trust.common.data;

import org.zenlavia.Bundle.InstallInfo;

/**
 * How a plug-in is to be installed into the framework; turned into the framework's InstallInfo, to
 * which the helpers add the file to install. By default the plug-in is started once installed, so
 * what its activator registers (dispatch processors, RPC objects) can be called at once.
 */
public class InstallProperties {
    private boolean start = true;

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public InstallInfo toInstallInfo() {
        InstallInfo info = new InstallInfo();
        info.setStart(start);
        return info;
    }
}
