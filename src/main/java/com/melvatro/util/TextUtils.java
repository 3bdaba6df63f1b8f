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
        // Rounds to four decimals first. For example, 1.23456 gives 12346, and 2.00001 gives
        // 20000, which prints as "2".
        long scaled = Math.round(value * 10000);
        if (scaled % 10000 == 0) {
            return Long.toString(scaled / 10000);
        }
        StringBuilder sb = new StringBuilder();
        // The sign is written separately because % on a negative long gives a negative remainder.
        // For example, -0.5 gives -5000, which prints as "-0.5".
        if (scaled < 0) {
            sb.append('-');
            scaled = -scaled;
        }
        sb.append(scaled / 10000).append('.');
        // Adding 10000 and dropping the leading '1' pads the fraction to four digits: 0.05 becomes
        // 10500, then "0500".
        String fraction = Long.toString(10000 + scaled % 10000).substring(1);
        int end = fraction.length();
        while (fraction.charAt(end - 1) == '0') end--;
        return sb.append(fraction, 0, end).toString();
    }

    /**
     * Expands a character set given as characters and ranges ("!-~", "a-z0-9") into the characters
     * themselves, each once, in order; a '-' at either end stands for itself.
     */
    public static String encodeCharset(String charset) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charset.length(); i++) {
            char from = charset.charAt(i);
            char to = from;
            // A range needs a character after the '-'. "a-" therefore reads as 'a' and then '-'.
            if (i + 2 < charset.length() && charset.charAt(i + 1) == '-') {
                to = charset.charAt(i + 2);
                i += 2;
            }
            for (char c = from; c <= to && c >= from; c++) {
                // Duplicates are skipped, so each character keeps the position of its first
                // occurrence.
                if (sb.indexOf(String.valueOf(c)) < 0) {
                    sb.append(c);
                }
                if (c == Character.MAX_VALUE) {
                    break;
                }
            }
        }
        return sb.toString();
    }
}
