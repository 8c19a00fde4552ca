/*
 * Sends every request as a form-encoded POST over HttpURLConnection; doGet just delegates to
 * doPost. doPost opens and configures the connection on the calling thread, then passes the body
 * write, the response check and the listener call to a task given to ThreadPool.execute. The
 * connection lives in a field shared by that task and getHeadFeils, so a second doPost on the same
 * instance replaces it.
 */
package com.zenlavia.libnetwork;

import android.os.Handler;
import android.os.Looper;

import com.zenlavia.libnetwork.utils.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class APURLContHttpClient implements APHttpClient {
	
	/**
	 * Ten seconds in milliseconds, applied only as the connect timeout.
	 */
	private final int DEFULT_TIME_OUT = 10*1000;
	private int timeout = DEFULT_TIME_OUT; // 定义超时
	private Handler mHandler = new Handler(Looper.getMainLooper());
	public APURLContHttpClient() throws IOException {
    }
	private HttpURLConnection httpURLConnection;

	public void doGet(String url,  APHttpRequest request, APHttpListener listener) {
		// A GET is sent as a POST with the same form body.
		doPost( url, request, listener);
	}

	@SuppressWarnings({ "resource", "unchecked" })
	public void doPost(final String url,  APHttpRequest request, final APHttpListener listener) {
		try {
			 this.httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
			 
			final  Map<String, String> params = request.getParams();
			
        	 final StringBuffer sb=new StringBuffer();
			 Iterator iterator=params.entrySet().iterator();
			 Map.Entry<String, String> entry;
			 while (iterator.hasNext()) {
			 	entry=(Map.Entry<String, String>) iterator.next();
			 	// Each key and value is URL-encoded as UTF-8 and followed by '&', e.g. a→1 and
			 	// b→"x y" give "a=1&b=x+y&" in map order.
			 	sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")+"="+URLEncoder.encode(entry.getValue(), "UTF-8")+"&");
			 }
		  
			// Drops the trailing '&'; an empty map makes substring(0, -1) throw, and the outer
			// catch reports it to the listener.
			final String sParams=sb.substring(0, sb.length()-1);
			 
			System.err.println("sparam:"+sParams);
			this.httpURLConnection.setRequestMethod("POST");
			this.httpURLConnection.setDoOutput(true);  
			this.httpURLConnection.setUseCaches(false);     
			this.httpURLConnection.setRequestProperty(
				         "Content-Type", "application/x-www-form-urlencoded"); //设置请求体的类型是文本类型   
			// Byte length in the default charset, the same charset the PrintWriter below writes
			// with.
			this.httpURLConnection.setRequestProperty(
				         "Content-Length", String.valueOf(sParams.getBytes().length)); //设置请求体的长度    
			this.httpURLConnection.setConnectTimeout(timeout); // 设置连接超时的时间 
			// Everything above ran on the caller's thread, so its errors reach the listener before
			// doPost returns; the network I/O below runs in the pool.
			ThreadPool.execute(new Runnable(){
				@Override
				public void run() {
					
					try {
						PrintWriter printWriter  = new PrintWriter(httpURLConnection.getOutputStream());  
						printWriter.print(sParams);  
						printWriter.flush();
						// Closing the writer ends the request body before the response code is
						// read.
						printWriter.close();
						
						if(httpURLConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
							// Hands over the live connection stream; APSimpleHttpListener reads it
							// inside onSuccess, before the finally block disconnects.
							APHttpResponse respons =new APHttpResponse<InputStream>(){

								@Override
								public InputStream getResult() {
									try {
										return httpURLConnection.getInputStream();
									} catch (IOException e) {
										// A stream that cannot be opened is reported as a failure
										// and null is returned.
										exceptionCallback(e,listener);
									}
									return null;
								}
							
							};
							listener.onSuccess(HttpURLConnection.HTTP_OK, respons, "success");
						}else{
							// Any status other than 200, including other 2xx codes, is a failure
							// with that code and no response.
							listener.onFailure(httpURLConnection.getResponseCode(), null, "failure");
						}
					} catch (Exception e) {
						exceptionCallback(e,listener);
					} finally {
						// Runs only after the listener returns, so any stream from getResult must
						// be consumed inside the callback.
						httpURLConnection.disconnect();
					}
				}
				
			});
		
		}catch(Exception e){
			exceptionCallback(e,listener);
		}
	}
	
	/**
	 * Header fields of the connection opened by the latest doPost, or null before any.
	 */
	public Map<String, List<String>> getHeadFeils(){
		if(httpURLConnection!=null)
			return httpURLConnection.getHeaderFields();
		else
			return null;
		
	}
	
	
	public int getTimeout() {
		return timeout;
	}



	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	/**
	 * Reports the exception as status 0, no response, and its stack trace text as the message.
	 */
	private void exceptionCallback(final Exception e,final APHttpListener listener) {
		e.printStackTrace();
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		listener.onFailure(0, null, sw.toString());
		
	}
	
	

}
