/*
 * Names the padding modes by integer code and adds or strips PKCS#5-style padding for the 16-byte
 * SM4 block. get maps any code except 1 to NoPadding.
 */
package cn.valnetia.gmcore.data;

import java.util.Arrays;

public enum PaddingType {
    NoPadding(0),
    PKCS5Padding(1);

    private int mType = 0;

    PaddingType(int t) {
        mType = t;
    }

    public final int value() {
        return mType;
    }

    public final String toString() {
        return String.valueOf(mType);
    }

    public static PaddingType get(int value) {
        switch (value) {
            case 1:
                return PKCS5Padding;
            default:
                return NoPadding;
        }
    }

    public static byte[] PKCS5Pad(byte[] data) {
        if (null == data) {
            return null;
        }

        // Always adds 1 to 16 bytes. For example, 20 bytes grow to 32 with twelve bytes of value
        // 12, 16 bytes grow to 32 with sixteen bytes of value 16, and an empty array becomes
        // sixteen bytes of value 16.
        int newLen = Algorithm.SM4_BLOCK_LENGTH * (data.length / Algorithm.SM4_BLOCK_LENGTH + 1);
        byte[] newData = new byte[newLen];

        if (data.length > 0) {
            System.arraycopy(data, 0, newData, 0, data.length);
        }

        byte sub = (byte) (newLen - data.length);
        Arrays.fill(newData, data.length, newLen, sub);

        return newData;
    }

    public static byte[] PKCS5Unpad(byte[] data) {
        if (null == data || data.length == 0 || data.length % Algorithm.SM4_BLOCK_LENGTH != 0) {
            return null;
        }

        // Only the last byte decides how much is cut. Because a byte is signed, values 0x80 and
        // above read as negative and fail the range check. For example, a 32-byte input ending in
        // 12 returns its first 20 bytes.
        int sub = data[data.length - 1];

        if (sub <= 0 || sub > Algorithm.SM4_BLOCK_LENGTH) {
            return null;
        }

        return Arrays.copyOfRange(data, 0, data.length - sub);
    }
}
