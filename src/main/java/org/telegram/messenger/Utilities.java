/*
 * Provides a shared serial background queue and an MD5 helper that returns the digest as 32
 * lowercase hex characters.
 */
package org.telegram.messenger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utilities {
    public static final DispatchQueue stageQueue = new DispatchQueue("stageQueue");

    /**
     * Lowercase hex MD5 of the UTF-8 text.
     */
    public static String MD5(String text) {
        try {
            StringBuilder builder = new StringBuilder(32);
            for (byte value : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff turns a negative byte such as -1 into 255. That prints as "ff"
                // rather than a sign-extended value.
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
