/*
 * Checks mobile-number and email strings against patterns compiled once; null input gives false
 * rather than an exception.
 */
package cn.valnetia.baselibrary.utils;

import java.util.regex.Pattern;

/**
 * 格式校验
 */
public final class PatternMatchUtils {
    /**
     * A 1, then a digit from 3 to 9, then nine more digits, so exactly 11 digits; a number
     * starting with 12 fails.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    private PatternMatchUtils() {
    }

    /** 中国大陆手机号：1 开头 11 位 */
    public static boolean isMobile(String value) {
        return value != null && MOBILE.matcher(value).matches();
    }

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }
}
