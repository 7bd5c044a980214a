/*
 * Holds the pen color choices as ARGB integers whose alpha byte is FF, so every color is fully
 * opaque.
 */
package cn.valnetia.signature.library.config;

/**
 * 签名笔可选的颜色，黑色在前。
 */
public final class PenColor {
    private PenColor() {
    }

    public static final int[] colors = {
            0xFF000000, 0xFF424242, 0xFF757575, 0xFF0D47A1, 0xFF1976D2, 0xFF0288D1,
            0xFF1B5E20, 0xFF388E3C, 0xFFB71C1C, 0xFFD32F2F, 0xFF4A148C, 0xFF7B1FA2
    };
}
