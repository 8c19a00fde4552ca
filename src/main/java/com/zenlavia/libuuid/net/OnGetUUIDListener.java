package com.zenlavia.libuuid.net;

/** Told the device id the server issued (still encrypted), or why there is none. */
public interface OnGetUUIDListener {
    void onSuccess(String uuid);

    void onFailure(String msg);
}
