/*
 * Parses date text with a caller pattern in the device time zone and returns whole seconds;
 * milliseconds are truncated, and unparsable text becomes IllegalArgumentException.
 */
package com.obnolin.electricitymeternfc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    /**
     * 按pattern解析日期，返回Unix时间戳（秒）
     */
    public static long commonChangeUnixDate(String pattern, String date) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(date).getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
