/*
 * Holds a public key and two name strings as byte arrays; packagename has the same values as in
 * BusinessAuthst, and each getter returns its array itself rather than a copy.
 */
package org.bramevo.zenlavia.manager;

class st{
	
	private byte[] pub = "YOUR_ZENLAVIA_PUBLIC_KEY".getBytes();
							
	private byte[] packagename = {112,97,99,107,97,103,101,110,97,109,101};
	private byte[] zenlavia_auth = {97,112,107,112,108,117,103,45,97,117,
								    116,104};

    public byte[] getpub()
    {
    	return  pub;
    }
	/**
	 * packagename
	 */
	public byte[] packagename()
	{
		return   packagename;
	}
	/**
	 * zenlavia_auth
	 */
	public byte[] zenlavia_auth()
	{
		return   zenlavia_auth;
	}
	
}
