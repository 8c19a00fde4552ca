/*
 * Encrypts 150 bytes with the private half of a fresh 1024-bit RSA pair and Base64-encodes the
 * result. It then checks that RSACoder.decryptBASE64 followed by RSACoder.decryptByPublicKey gives
 * back the same bytes with the matching public key, and throws with an unrelated one.
 */
package org.cymeza.androidPlugin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

/** The test makes its own throw-away key pair; no product key is involved. */
public class RSACoderTest {

	/**
	 * Each slice of at most maxBlock bytes becomes one 128-byte block under a 1024-bit key, so 150
	 * bytes in slices of 117 and 33 give 256 bytes of ciphertext, concatenated in order.
	 */
	private static byte[] encryptWithPrivate(KeyPair kp, byte[] plain, int maxBlock) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, kp.getPrivate());
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int off = 0; off < plain.length; off += maxBlock) {
			out.write(c.doFinal(plain, off, Math.min(maxBlock, plain.length - off)));
		}
		return out.toByteArray();
	}

	@Test
	public void decryptsTwoBlocksFromBase64WithThePublicKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		byte[] plain = new byte[150]; // more than one 117-byte PKCS#1 block
		for (int i = 0; i < plain.length; i++) plain[i] = (byte) ('a' + i % 26);
		// The MIME encoder inserts line breaks into the text, so decryptBASE64 has to accept them.
		String msg = Base64.getMimeEncoder().encodeToString(encryptWithPrivate(kp, plain, 117));
		String pub = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());

		assertArrayEquals(plain, RSACoder.decryptByPublicKey(RSACoder.decryptBASE64(msg), pub));

		KeyPair other = g.generateKeyPair();
		try {
			RSACoder.decryptByPublicKey(RSACoder.decryptBASE64(msg),
					Base64.getEncoder().encodeToString(other.getPublic().getEncoded()));
			fail("another key must not decrypt");
		} catch (Exception expected) {
		}
	}
}
