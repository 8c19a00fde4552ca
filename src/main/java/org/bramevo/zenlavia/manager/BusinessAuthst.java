/*
 * Holds, as byte arrays, the public key and the strings BusinessAuthManager uses: the JSON field
 * name, the meta-data key and a package prefix. Getters return the arrays themselves, so writing
 * into one changes it for later callers of that instance.
 */
package org.bramevo.zenlavia.manager;

class BusinessAuthst{
	
	private byte[] Business_public = "YOUR_BUSINESS_PUBLIC_KEY".getBytes();
	

	private byte[] packagename = {112,97,99,107,97,103,101,110,97,109,101};
	private byte[] business_auth = {97,112,107,112,108,117,103,45,98,117,115,105,
										  110,101,115,115,45,97,117,116,104};
	private byte[] cn_jj = {99,110,46,106,106};
	/**
	 * Business_public
	 */
	public byte[] getBusiness_public()
	{
		return   Business_public;
	}
	/**
	 * packagename
	 */
	public byte[] packagename()
	{
		return   packagename;
	}
	/**
	 * business_auth
	 */
	public byte[] business_auth()
	{
		return   business_auth;
	}
	/**
	 * cn_jj
	 */
	public byte[] cn_jj()
	{
		return   cn_jj;
	}
}
