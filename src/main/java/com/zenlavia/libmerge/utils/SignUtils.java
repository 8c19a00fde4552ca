package com.zenlavia.libmerge.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of files, as the server names them.
 */
public class SignUtils {

    /** The file's MD5 in lower-case hex. */
    public static String getMd5ByFile(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Whether the file's MD5 is md5, in either case; false for a null md5. */
    public static boolean checkMd5(File file, String md5) throws IOException, NoSuchAlgorithmException {
        return md5 != null && getMd5ByFile(file).equalsIgnoreCase(md5);
    }
}
