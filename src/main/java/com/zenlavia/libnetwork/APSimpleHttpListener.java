/*
 * Adapts raw listener callbacks into ones that receive the body as a string. The final raw
 * onSuccess treats the result as an InputStream, wraps it in APSimpleHttpResponse and forwards it
 * to the abstract string-typed onSuccess, so subclasses implement only the two abstract methods.
 */
package com.zenlavia.libnetwork;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class APSimpleHttpListener  implements APHttpListener{


    public abstract void onSuccess(int statusCode, APSimpleHttpResponse response, String message);
    public abstract void onFailure(int statusCode, APSimpleHttpResponse response, String message);

	@Override
	public final void onSuccess(int statusCode, APHttpResponse response, String message) {
		try {
			onSuccess(statusCode, new APSimpleHttpResponse((InputStream)response.getResult()), message);
		} catch (IOException e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			onFailure(0, null, sw.toString());
		}
	}

	@Override
	public final void onFailure(int statusCode, APHttpResponse response, String message) {
		// Failures never carry a response to the subclass, whatever the raw one was.
		onFailure(statusCode, null, message);
	}



}
