/*
 * Wraps CommonUtils helpers for device identifiers, permission checks, time formatting, Base64
 * decoding and RSA operations, and adds two file helpers that read and write the stored uuid as a
 * whole-file string.
 */
package com.zenlavia.libuuid.utils;

import android.content.Context;

import com.zenlavia.libcommonutils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Utils {
	
	public static String getMac() {
		return CommonUtils.getMac();
	}

	public static byte[] decodeBase64(String data) {
		return CommonUtils.decodeBase64(data);
	}
	
	/**
	 * Returns null when the file is absent; otherwise it reads the entire file into an array sized
	 * from the file length and decodes the bytes with the platform default charset.
	 */
	public static String readFileToString(Context context,String path) throws IOException {
		File installation = new File(path);
		if(!installation.exists()){
			return null;
		}
		try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes);
		}
	}
	
	public static void writeStringToFile(Context context,String path,String uuid) throws IOException {
		File installation = new File(path);
		// Parent directories are created only when the file does not exist yet, and
		// FileOutputStream then replaces any existing content rather than appending to it.
		if (!installation.exists()){
			installation.getParentFile().mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(installation)) {
			// Encodes with the platform default charset, which matches the decoding done in
			// readFileToString.
			out.write(uuid.getBytes());
		}
	}
	
	public static String getAndroidId(Context ctx) {
		return CommonUtils.getAndroidId(ctx);
	}
	
	public static String getDiviceId(Context ctx) {
		return CommonUtils.getDiviceId(ctx);

	}

	public static boolean checkSelfPermission(Context ctx,
			String permission) {
		return CommonUtils.checkSelfPermission(ctx,permission);
	}

	public static String getTime(String formart) {
		return CommonUtils.getTime(formart);
	}
	
	public static String sign(String signString,String public_key) throws Exception {
		return CommonUtils.sign(signString,public_key);
	}

	public static byte[] decryptByRSAPublicKey(byte[] decode,String public_key) throws Exception {
		return CommonUtils.decryptByRSAPublicKey(decode,public_key);
	}

}
