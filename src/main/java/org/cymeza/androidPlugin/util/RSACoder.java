package org.cymeza.androidPlugin.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Base64 and RSA public-key decryption for signed authorisation entries.
 */
public class RSACoder {

	public static final String KEY_ALGORITHM = "RSA";
	public static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

	/**
	 * Base64 text (line breaks and spaces allowed) to bytes.
	 */
	public static byte[] decryptBASE64(String key) throws Exception {
		return Base64.decode(key, Base64.DEFAULT);
	}

	/**
	 * Decrypts data that the private key's owner encrypted, block by block (one block per
	 * modulus length).
	 * 
	 * @param key the public key, Base64 of its X.509 encoding
	 */
	public static byte[] decryptByPublicKey(byte[] data, String key) throws Exception {
		byte[] keyBytes = decryptBASE64(key);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		int block = (publicKey.getModulus().bitLength() + 7) / 8;
		if (data.length % block != 0) {
			throw new IllegalArgumentException("data is not a whole number of " + block + "-byte blocks");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		for (int off = 0; off < data.length; off += block) {
			out.write(cipher.doFinal(data, off, block));
		}
		return out.toByteArray();
	}
}
