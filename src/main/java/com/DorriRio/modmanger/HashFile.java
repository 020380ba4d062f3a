/*
 * Computes a file's MD5 digest as 32 lowercase hex digits, which Downloader compares with expected
 * hashes. getHash streams the file through MessageDigest and passes the 16-byte digest to
 * toHexString.
 */
package com.DorriRio.modmanger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashFile {
    /**
     * Maps a value from 0 to 15 to its lowercase hex digit.
     */
    public static char[] hexChar = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f',};

    public static String getHash(String path) throws Exception {
        int BUFFER_SIZE = 1024;
        InputStream is = new FileInputStream(path);
        byte[] buf = new byte[BUFFER_SIZE];
        MessageDigest messageDigest = null;

        messageDigest = MessageDigest.getInstance("md5");
        while (true) {
            int len = is.read(buf);
            // read returns -1 at end of file. Stopping at 0 as well ends the loop then too.
            if (len <= 0) {
                break;
            }
            messageDigest.update(buf, 0, len);
        }
        is.close();
        return toHexString(messageDigest.digest());


    }

    public static String toHexString(byte[] bytes) {

        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift keeps negative bytes correct. Byte 0xAB (-85) gives high
            // nibble 10, which is 'a', and low nibble 11, which is 'b', so the result is "ab".
            ret.append(hexChar[(bytes[i] & 0xf0) >>> 4]);
            ret.append(hexChar[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }
}
