package com.melvatro.fonts;

import com.melvatro.cache.CacheItem;
import com.melvatro.cache.FileCache;
import com.melvatro.svg.parser.FontFactory;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * The fonts of one job: (family, bold, italic) to a FontInfo over Debian's DejaVu TrueType files,
 * each file read once through the file cache.
 */
public class FontCache implements FontFactory {

    public static class Config {
        /** The user's configuration properties (melvatro.document.id, melvatro.document.date). */
        public Properties properties = new Properties();
    }

    public static final String FONT_DIRECTORY = "/usr/share/fonts/truetype/dejavu/";

    public FileCache fileCache;
    public Config config = new Config();

    /**
     * Keyed by file path, so family names that resolve to the same file share one FontInfo.
     */
    private final HashMap<String, FontInfo> fonts = new HashMap<>();

    public FontCache(FileCache fileCache) {
        this.fileCache = fileCache;
    }

    /**
     * The face for a CSS family list ("Arial, sans-serif"): its first DejaVu or generic family,
     * sans-serif when none is known.
     */
    public FontInfo getFont(String family, boolean bold, boolean italic) {
        String base = "DejaVuSans";
        if (family != null) {
            for (String name : family.split(",")) {
                // One pair of surrounding quotes is stripped and case folded: "'DejaVu Serif'"
                // becomes "dejavu serif".
                String known = baseName(name.trim().replaceAll("^[\"']|[\"']$", "").toLowerCase(Locale.ROOT));
                if (known != null) {
                    base = known;
                    break;
                }
            }
        }
        // Only the serif files are named Italic; sans and mono use Oblique. Sans bold italic gives
        // DejaVuSans-BoldOblique.ttf.
        String style = (bold ? "Bold" : "") + (italic ? (base.equals("DejaVuSerif") ? "Italic" : "Oblique") : "");
        String location = FONT_DIRECTORY + base + (style.isEmpty() ? "" : "-" + style) + ".ttf";
        // The lock is held while a file is read, so each path is read once even with concurrent
        // callers; other lookups wait meanwhile.
        synchronized (fonts) {
            FontInfo info = fonts.get(location);
            if (info == null) {
                try {
                    info = new FontInfo(readFontFile(location));
                } catch (IOException e) {
                    // Nothing is stored on failure, so the next call tries the file again.
                    throw new UncheckedIOException(e);
                }
                fonts.put(location, info);
            }
            return info;
        }
    }

    private static String baseName(String family) {
        switch (family) {
            case "dejavu sans":
            case "sans-serif":
                return "DejaVuSans";
            case "dejavu serif":
            case "serif":
                return "DejaVuSerif";
            case "dejavu sans mono":
            case "monospace":
                return "DejaVuSansMono";
            default:
                return null;
        }
    }

    private byte[] readFontFile(String location) throws IOException {
        CacheItem item = fileCache.getItem(location, false);
        byte[] data = item.getBytes();
        // Null bytes mean the file cache found no file.
        if (data == null) {
            throw new FileNotFoundException("Font file not found: " + location);
        }
        return data;
    }

    /** Whether a CSS font-weight is bold: "bold", "bolder" or 600 and above. */
    public static boolean isBold(String weight) {
        if (weight == null) return false;
        weight = weight.trim().toLowerCase(Locale.ROOT);
        return weight.equals("bold") || weight.equals("bolder")
                || weight.matches("\\d{1,4}") && Integer.parseInt(weight) >= 600;
    }

    /** Whether a CSS font-style is italic: "italic" or "oblique". */
    public static boolean isItalic(String style) {
        return style != null && style.trim().toLowerCase(Locale.ROOT).matches("italic|oblique");
    }

    /** SVG text metrics (isBold, isItalic); a null size is CSS medium. */
    @Override
    public FontMetrics getFontMetrics(Graphics2D g2, String family, Float size, String style, String weight,
                                      String text, boolean isSVG12) {
        FontInfo info = getFont(family, isBold(weight), isItalic(style));
        return new FontMetricsAdapter(info.derive(size == null ? FontInfo.DEFAULT_SIZE : size, g2));
    }
}
