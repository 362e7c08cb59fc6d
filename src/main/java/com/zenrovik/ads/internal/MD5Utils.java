/*
 * Computes MD5 hex digests of a file's contents or of a string's bytes. Both methods turn the
 * digest into a positive BigInteger, print it in base 16 and left-pad it to 32 characters through
 * wrapTo32.
 */
package com.zenrovik.ads.internal;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Utils {

    private final static int BUFFER_SIZE = 4 * 1024;

    private MD5Utils() {
    }

    public static String getFileMD5String(File file) {
        String md5String = null;
        // Directories and missing paths return null without hashing; file must be non-null because
        // it is dereferenced outside the try.
        if (file.isFile()) {
            FileInputStream inputStream = null;
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                inputStream = new FileInputStream(file);

                while ((len = inputStream.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }

                // Signum 1 keeps the 16 digest bytes unsigned. toString(16) drops leading zeros,
                // so a digest starting with byte 0x00 prints at most 30 digits.
                BigInteger bigInt = new BigInteger(1, digest.digest());
                md5String = bigInt.toString(16);

                md5String = wrapTo32(md5String);
            } catch (Throwable throwable) {
                Log.printStackTrace(throwable);
            } finally {
                IOUtils.closeStream(inputStream);
            }
        }
        return md5String;
    }

    public static String getStringMD5(String string) {
        // On failure the input string itself is returned, and a null input returns null. getBytes
        // uses the platform default charset, so non-ASCII text can hash differently under another
        // charset.
        String md5String = string;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(string.getBytes());
            BigInteger bigInt = new BigInteger(1, messageDigest.digest());
            md5String = bigInt.toString(16);

            md5String = wrapTo32(md5String);
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
        }
        return md5String;
    }

    // left-pads the hex string with zeros up to 32 characters
    private static String wrapTo32(String md5String) {
        if (md5String != null) {
            if (md5String.length() < 32) {
                // Adds one zero per call, so a 30-digit value recurses twice to reach 32.
                md5String = "0" + md5String;
                md5String = wrapTo32(md5String);
            }
        }
        return md5String;
    }
}
