package com.melvatro.util;

/**
 * Literal search-and-replace and fixed-point number formatting.
 */
public class RegExpUtil {

    /**
     * Replaces every literal occurrence of find (not a regular expression), so resource names
     * such as "/GS1" can be renamed safely.
     */
    public static String replace(String text, String find, String repl) {
        // An empty find would match between every character, so the text is returned unchanged
        // instead.
        if (text == null || find == null || find.isEmpty()) return text;
        // A null replacement deletes every match.
        return text.replace(find, repl == null ? "" : repl);
    }

    public static String formatFloat(float value) {
        return TextUtils.formatNumber(value);
    }

    public static String formatDouble(double value) {
        return TextUtils.formatNumber(value);
    }
}
