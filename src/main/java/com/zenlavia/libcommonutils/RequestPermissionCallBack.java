package com.zenlavia.libcommonutils;

/** Told, per permission, whether it is granted. */
public interface RequestPermissionCallBack {
    void successCallback(String permission);

    void failCallback(String permission);
}
