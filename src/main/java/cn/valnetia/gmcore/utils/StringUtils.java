/*
 * Converts bytes to an uppercase hex string of two characters per byte, and returns null for null.
 */
package cn.valnetia.gmcore.utils;

public final class StringUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks undo sign extension: byte 0xA5 is −91, (b >> 4) & 0x0F gives 10 ('A') and
            // b & 0x0F gives 5, so the output is "A5".
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }
}
