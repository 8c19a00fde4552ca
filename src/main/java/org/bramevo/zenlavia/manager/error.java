/*
 * Supplies the failure text shown when authorization fails, choosing between two messages held as
 * byte arrays.
 */
package org.bramevo.zenlavia.manager;

import org.cymeza.androidPlugin.util.AuthSetting;

class error{
	/**
	 * Built from byte values with the platform default charset, once per error instance;
	 * ZenlaviaRunManager creates a new instance for each message it shows.
	 */
	private String error = new String(new byte[]{78, 111, 116, 32, 97, 117, 116, 104, 111, 114, 105, 122, 101, 100, 32,
			98, 121, 32, 97, 112, 107, 112, 108, 117, 103, 32, 33, 32, 10, 80, 108, 101, 97, 115, 101, 32, 103, 111, 32,
			116, 111, 32, 116, 104, 101, 32, 97, 112, 107, 112, 108, 117, 103, 32, 119, 101, 98, 115, 105, 116, 101, 32,
			116, 111, 32, 111, 98, 116, 97, 105, 110, 32, 97, 112, 112, 97, 117, 116, 104, 32, 10, 119, 101, 98, 115,
			105, 116, 101, 58, 119, 119, 119, 46, 97, 112, 107, 112, 108, 117, 103, 46, 99, 111, 109, 32, 46});
	
	
	/**
	 * Negative values are signed bytes above 127, so the resulting characters depend on the
	 * default charset, which is UTF-8 on Android.
	 */
	private String business_error = new String(new byte[]{-26, -126, -88, -25, -102, -124, -27, -107, -122, -28, -72,
			-102, -25, -119, -120, -26, -114, -120, -26, -99, -125, -25, -96, -127, -28, -72, -115, -26, -83, -93, -25,
			-95, -82, 46, 10, -24, -81, -73, -24, -127, -108, -25, -77, -69, -27, -107, -122, -27, -118, -95, -24, -114,
			-73, -27, -113, -106, -26, -83, -93, -25, -95, -82, -25, -102, -124, -26, -114, -120, -26, -99, -125, -25,
			-96, -127, 32, -29, -128, -112, 97, 112, 107, 112, 108, 117, 103, 45, 98, 117, 115, 105, 110, 101, 115, 115,
			45, 97, 117, 116, 104, -29, -128, -111, 46, 10, 32, 119, 101, 98, 115, 105, 116, 101, 58, 119, 119, 119, 46,
			97, 112, 107, 112, 108, 117, 103, 46, 99, 111, 109, 46});
	
	/**
	 * 错误信息
	 */
	public String geterror()
	{
		// AuthSetting.Business picks the message, business_error when set and error otherwise;
		// both toasts in ZenlaviaRunManager show this text.
		if(AuthSetting.Business)
			return business_error;
		return error;
	}
}
