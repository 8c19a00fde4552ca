package com.zenlavia.trust.net.listeners;

import java.util.Map;

/** Told a plug-in's extra parameters, or why there are none. Called on the main thread. */
public interface OnGetExtParaListener {
    void onSuccess(Map<String, String> paras);

    void onFailure(String msg);
}
