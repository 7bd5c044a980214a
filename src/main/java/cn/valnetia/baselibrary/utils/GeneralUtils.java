/*
 * Null-or-empty checks for any CharSequence; a value made only of spaces counts as not empty,
 * because only length is tested.
 */
package cn.valnetia.baselibrary.utils;

/**
 * 通用判断
 */
public final class GeneralUtils {

    private GeneralUtils() {
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotNullOrEmpty(CharSequence value) {
        return !isNullOrEmpty(value);
    }
}
