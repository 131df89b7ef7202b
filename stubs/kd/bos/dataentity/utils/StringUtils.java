// Stand-in for the host platform's string helpers (commons-lang underneath).
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils {
    public static boolean isBlank(String s) {
        return org.apache.commons.lang.StringUtils.isBlank(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNumeric(String s) {
        return org.apache.commons.lang.StringUtils.isNumeric(s);
    }

    public static String join(Object[] items, String sep) {
        return org.apache.commons.lang.StringUtils.join(items, sep);
    }

    public static String join(Collection<?> items, String sep) {
        return org.apache.commons.lang.StringUtils.join(items, sep);
    }

    public static String[] split(String s, String sep) {
        return org.apache.commons.lang.StringUtils.split(s, sep);
    }

    public static String substringAfter(String s, String sep) {
        return org.apache.commons.lang.StringUtils.substringAfter(s, sep);
    }

    public static String substringBefore(String s, String sep) {
        return org.apache.commons.lang.StringUtils.substringBefore(s, sep);
    }

    public static String getEmpty() {
        return "";
    }
}
