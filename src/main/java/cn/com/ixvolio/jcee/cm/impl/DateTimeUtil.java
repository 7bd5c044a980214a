/*
 * Formats a date as "yyyy-MM-dd HH:mm:ss" in the JVM default time zone, with a new
 * SimpleDateFormat on each call so no formatter is shared between threads.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
class DateTimeUtil {

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }
}
