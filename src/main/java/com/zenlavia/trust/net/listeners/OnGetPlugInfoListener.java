package com.zenlavia.trust.net.listeners;

import com.zenlavia.trust.data.PlugInfo;

import java.util.List;

/** Told the plug-ins a search found, or why there are none. Called on the main thread. */
public interface OnGetPlugInfoListener {
    void onSuccess(List<PlugInfo> plugInfos);

    void onFailure(String msg);
}
