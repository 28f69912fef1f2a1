/*
 * Holds two stateless string helpers: one reads an InputStream to its end as UTF-8 text, the other
 * turns a password into a 32-character lower-case MD5 hex string.
 */
package com.valmetix.life.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TextTools {

    /** Reads the whole stream as UTF-8 text. */
    public static String getValue(InputStream in) throws IOException {
        // The raw bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
        // across two 1024-byte reads still decodes whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The caller's stream is closed here on success. If read throws, the exception leaves
        // before this line and the stream stays open.
        in.close();
        return out.toString("UTF-8");
    }

    /** The password as the servers take it: MD5, lower-case hex. */
    public static String encryption(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns the signed byte into 0..255, so -1 prints "ff" rather than a
                // sign-extended value. %02x pads 0x0a to "0a", which keeps the result at 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The Java platform requires MD5 and UTF-8 to be available, so this wrapper only turns
            // the checked exceptions into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
