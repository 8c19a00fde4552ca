package com.zenlavia.trust.net.listeners;

import com.zenlavia.trust.data.PlugInfo;

import java.util.List;

/** Told the newer versions the server has for the checked plug-ins (none: empty). Called on the main thread. */
public interface OnCheckVersionListener {
    void onSuccess(List<PlugInfo> newerPlugs);

    void onFailure(String msg);
}
