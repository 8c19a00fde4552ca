/*
 * Converts the response stream to a string with Utils.inputstreamToString at construction, so
 * getResult just returns that text; an IOException while reading reaches the constructor's caller.
 */
package com.zenlavia.libnetwork;

import com.zenlavia.libnetwork.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class APSimpleHttpResponse implements APHttpResponse<String> {
	private String result = null;	
	public APSimpleHttpResponse(InputStream result) throws IOException{
		this.result = Utils.inputstreamToString(result);
	}
	public String getResult(){
		return result;
		

	}

}
