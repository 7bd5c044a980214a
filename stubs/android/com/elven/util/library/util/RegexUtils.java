// STAND-IN for the elven util library (com.elven.util.library; served by no registry).
package com.elven.util.library.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the elven util library's RegexUtils (not served by any registry).
 */
public final class RegexUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    private RegexUtils() {
    }

    public static boolean isEmail(CharSequence input) {
        return input != null && EMAIL.matcher(input).matches();
    }
}
