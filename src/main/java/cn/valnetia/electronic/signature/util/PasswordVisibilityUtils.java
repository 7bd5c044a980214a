/*
 * Switches an EditText between plain and masked display, and scans strings for emoji-range code
 * points or for characters from the SPECIAL set; all members are static.
 */
package cn.valnetia.electronic.signature.util;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * 密码显示/隐藏切换，以及输入内容中表情符号与特殊字符的检查
 */
public final class PasswordVisibilityUtils {

    /** 特殊符号（半角与全角）；括号、连字符与间隔号不在其中，企业名称里会用到 */
    private static final Pattern SPECIAL = Pattern.compile(
            "[~`!@#$%^&*+=|{}\\[\\]:;'\"<>/?\\\\！￥…—【】；：‘’“”。，、？《》]");

    private PasswordVisibilityUtils() {
    }

    /**
     * 切换明文/密文显示，光标保持在末尾
     */
    public static void setPasswordVisible(EditText editText, boolean visible) {
        if (editText == null) {
            return;
        }
        editText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        editText.setSelection(editText.getText().length());
    }

    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        // Steps by code point, so a two-char supplementary character such as U+1F600 is tested
        // once and i advances by 2.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // Flags code points from U+1F000 up, the 2600–27BF and 2B00–2BFF blocks, variation
            // selector-16 (FE0F) and the zero-width joiner (200D).
            if (cp >= 0x1F000 || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF)
                    || cp == 0xFE0F || cp == 0x200D) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    public static boolean containsSpecialCharacter(String text) {
        return text != null && SPECIAL.matcher(text).find();
    }
}
