package util;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 with padding, handed on to java.util.Base64.
 */
public final class Base64 {
    private Base64() {
    }  // no instances

    /** The UTF-8 bytes of s, on one line. */
    public static String encodeString(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Broken into lines of 76 characters with "\n". */
    public static String encodeLines(byte[] in) {
        return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(in);
    }

    public static char[] encode(byte[] in) {
        return java.util.Base64.getEncoder().encodeToString(in).toCharArray();
    }
}
