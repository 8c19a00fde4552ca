/*
 * Base for commands that send a POST: firePostCommand builds a new client, keeps it in httpClient
 * and starts the request. An exception thrown while doing so goes to the listener as status 0 with
 * the stack trace text.
 */
package com.zenlavia.libnetwork;

import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BaseCmd {
	protected Handler mHandler = new Handler(Looper.getMainLooper());
	protected APHttpClient httpClient;

	protected void firePostCommand(String url, APHttpRequest request,
			APHttpListener listener) {
		try {
			httpClient = new APURLContHttpClient();
			httpClient.doPost(url, request, listener);
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			listener.onFailure(0, null, sw.toString());
		}
	}
}
