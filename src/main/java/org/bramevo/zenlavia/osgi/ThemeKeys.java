/*
 * Holds the public key bytes ThemeAuthManager uses to decrypt the grant, and the two JSON field
 * names it reads. The getters return the stored arrays themselves.
 */
package org.bramevo.zenlavia.osgi;

class ThemeKeys {

	// 主题授权公钥
	private byte[] pub = "PUBLIC_KEY_PLACEHOLDER".getBytes();
	// 授权信息中包名字段
	private byte[] packagename ={112, 97, 99, 107, 97, 103, 101, 110, 97, 109, 101};
	// 授权信息中是否授权主题的字段
	private byte[] theme ={116, 104, 101, 109, 101};
	
	
	public ThemeKeys()
	{
		
	}
	public byte[] getpub()
	{
		return pub;
	}
	/**package name key*/
	public byte[] packagename()
	{
		return packagename;
	}
	/**theme key*/
	public byte[] theme()
	{
		return theme;
	}
}
