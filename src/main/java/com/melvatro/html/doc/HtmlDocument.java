package com.melvatro.html.doc;

import java.util.HashMap;
import java.util.Locale;

/**
 * Document-level look-ups shared by the renderers: CSS colour values.
 */
public class HtmlDocument {
    /**
     * Lowercase names to 0xRRGGBB values, filled once at class load.
     */
    private static final HashMap<String, Integer> NAMED = new HashMap<String, Integer>();

    static {
        String[] names = {"black", "silver", "gray", "grey", "white", "maroon", "red", "purple", "fuchsia", "green",
                "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange", "darkgray", "lightgray",
                "darkblue", "darkred", "darkgreen", "brown", "pink", "cyan", "magenta"};
        int[] values = {0x000000, 0xc0c0c0, 0x808080, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
                0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff, 0xffa500, 0xa9a9a9,
                0xd3d3d3, 0x00008b, 0x8b0000, 0x006400, 0xa52a2a, 0xffc0cb, 0x00ffff, 0xff00ff};
        // Names and values pair by index, so both arrays must keep the same length and order.
        for (int i = 0; i < names.length; i++) NAMED.put(names[i], values[i]);
    }

    /**
     * Parses a CSS colour: a name, #rgb, #rrggbb or rgb(r, g, b); null for "transparent", empty
     * or unknown values.
     */
    public static Color colorLookup(String value) {
        if (value == null) return null;
        // Trimmed and lowercased with the root locale, so " Red " and "#FFF" match.
        String v = value.trim().toLowerCase(Locale.ROOT);
        try {
            if (v.startsWith("#")) {
                String hex = v.substring(1);
                if (hex.length() == 3) {
                    // Short form doubles each digit: "abc" becomes "aabbcc".
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                // Any other length, such as "#abcd", gives null.
                if (hex.length() != 6) return null;
                return rgb(Integer.parseInt(hex, 16));
            }
            if (v.startsWith("rgb")) {
                // A missing parenthesis or fewer than three parts throws, which the catch turns
                // into null; parts past the third are ignored.
                String[] parts = v.substring(v.indexOf('(') + 1, v.indexOf(')')).split(",");
                int[] c = new int[3];
                for (int i = 0; i < 3; i++) {
                    String p = parts[i].trim();
                    // Percentages scale by 2.55 (50% gives 128) and every value is then clamped to
                    // 0 to 255.
                    c[i] = p.endsWith("%") ? Math.round(Float.parseFloat(p.substring(0, p.length() - 1)) * 2.55f)
                            : Math.round(Float.parseFloat(p));
                    c[i] = Math.max(0, Math.min(255, c[i]));
                }
                return new Color(c[0], c[1], c[2]);
            }
        } catch (RuntimeException e) {
            return null;
        }
        // "transparent", empty and unknown names are not in the table, so they give null.
        Integer named = NAMED.get(v);
        return named == null ? null : rgb(named);
    }

    private static Color rgb(int v) {
        return new Color((v >> 16) & 255, (v >> 8) & 255, v & 255);
    }
}
