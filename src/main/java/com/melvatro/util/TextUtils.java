package com.melvatro.util;

/**
 * Text helpers shared by the writers.
 */
public class TextUtils {

    /**
     * Formats a number the way PDF content wants it: at most four decimals, no exponent and no
     * trailing zeros.
     */
    public static String formatNumber(double value) {
        long scaled = Math.round(value * 10000);
        if (scaled % 10000 == 0) {
            return Long.toString(scaled / 10000);
        }
        StringBuilder sb = new StringBuilder();
        if (scaled < 0) {
            sb.append('-');
            scaled = -scaled;
        }
        sb.append(scaled / 10000).append('.');
        String fraction = Long.toString(10000 + scaled % 10000).substring(1);
        int end = fraction.length();
        while (fraction.charAt(end - 1) == '0') end--;
        return sb.append(fraction, 0, end).toString();
    }
}
