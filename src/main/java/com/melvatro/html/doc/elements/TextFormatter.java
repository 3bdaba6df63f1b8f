package com.melvatro.html.doc.elements;

/**
 * Turns source text into display text: soft hyphens are dropped and, when collapsing, each run of
 * white space (not no-break spaces) becomes one space, or one line break when line breaks are kept.
 */
public class TextFormatter {

    public static String format(String text, boolean keepLineBreaks, boolean collapseSpaces) {
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Soft hyphens are dropped whether or not spaces collapse.
            if (c == '\u00AD') {
                i++;
            } else if (collapseSpaces && isSpace(c)) {
                boolean lineBreak = false;
                // Consumes the whole run. A run containing any newline becomes one break when line
                // breaks are kept. For example, " \n\t" becomes "\n".
                for (; i < text.length() && isSpace(text.charAt(i)); i++)
                    lineBreak |= text.charAt(i) == '\n';
                sb.append(lineBreak && keepLineBreaks? '\n': ' ');
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static boolean isSpace(char c) {
        // The no-break space is not listed, so it survives collapsing.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }
}
