package org.osgi.framework;

/** Told when Bundle.start(StartCallback) has started the bundle, or why it could not. */
public interface StartCallback {
    void onSuccess(Bundle bundle);

    void onFail(Bundle bundle, Throwable e);
}
