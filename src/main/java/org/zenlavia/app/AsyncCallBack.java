package org.zenlavia.app;

/** Told when FrameworkInstance.start has started the framework, or why it could not. */
public interface AsyncCallBack {
	void onSuccess(FrameworkInstance frame);

	void onFail(Throwable e);
}
