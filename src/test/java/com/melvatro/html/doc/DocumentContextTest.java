/*
 * Checks how DocumentContext gets its settings, expands charset specs and finds its title. At
 * construction, settings named melvatro.* come from system properties; configure(Properties) is
 * then applied over them, with rules that differ from setting to setting, as the first test
 * traces. The charset test expands ranges and drops repeats, and the title test reads the head's
 * title unless a title that is not blank has been set.
 */
package com.melvatro.html.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.Element;

import java.util.Properties;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class DocumentContextTest {

    private static DocumentContext context() {
        return new DocumentContext(new FontCache(new FileCache((short) 0)));
    }

    @Test
    void systemPropertiesGiveDefaultsThatConfigureOverrides() {
        // The upper-case "TRUE" still turns the option on, so the flag is read without regard to
        // case.
        System.setProperty("melvatro.force.rtl", "TRUE");
        System.setProperty("melvatro.ids.as.destinations", "false");
        System.setProperty("melvatro.background.as.patterns", "false");
        // The finally block clears the properties so that contexts built later, including the one
        // at the end, see the defaults.
        try {
            DocumentContext dc = context();
            assertTrue(dc.isForceRtl());
            assertFalse(dc.isIdsAsDestinations());
            Properties properties = new Properties();
            properties.setProperty("melvatro.generate.tooltips", "true");
            properties.setProperty("melvatro.background.as.patterns", "true");
            dc.configure(properties);
            // force.rtl is reset when absent, ids keep the system value, patterns cannot come back on
            assertFalse(dc.isForceRtl());
            assertFalse(dc.isIdsAsDestinations());
            assertFalse(dc.backgroundPatterns);
            assertTrue(dc.isGenerateTooltips());
            properties.setProperty("melvatro.ids.as.destinations", "true");
            properties.setProperty("melvatro.keep.trailing.blank.pages", "true");
            dc.configure(properties);
            assertTrue(dc.isIdsAsDestinations());
            // getConfigProperty returns the raw string from the Properties object given to
            // configure.
            assertEquals("true", dc.getConfigProperty("melvatro.keep.trailing.blank.pages"));
        } finally {
            System.clearProperty("melvatro.force.rtl");
            System.clearProperty("melvatro.ids.as.destinations");
            System.clearProperty("melvatro.background.as.patterns");
        }
        DocumentContext dc = context();
        // With no system properties, ids as destinations and background patterns default to on,
        // and force RTL defaults to off.
        assertTrue(dc.isIdsAsDestinations() && dc.backgroundPatterns && !dc.isForceRtl());
    }

    @Test
    void charsetRangesAreExpanded() {
        DocumentContext dc = context();
        // A null spec gives the 94 printable ASCII characters '!' (0x21) through '~' (0x7E).
        dc.setCharset("latin", null);
        assertEquals(94, dc.getEncodedCharset().length());
        assertTrue(dc.getEncodedCharset().startsWith("!\"#$") && dc.getEncodedCharset().endsWith("}~"));
        // The leading '-' is taken as a literal, "a-c" expands to abc, and the repeated b adds
        // nothing, which gives "-abc".
        dc.setCharset("latin", "-a-cb");
        assertEquals("-abc", dc.getEncodedCharset());
    }

    @Test
    void titleComesFromHeadUnlessSet() {
        DocumentContext dc = context();
        // With no root element set, there is no title.
        assertNull(dc.getTitle());
        // Jsoup keeps the title's content as plain text, so the tags come back as literal
        // characters.
        dc.setRootElement(Element.build(Jsoup.parse("<title>From <b>head</b></title><p>x").child(0)));
        dc.setTitle("  ");
        // Setting a blank title does not hide the title from the head.
        assertEquals("From <b>head</b>", dc.getTitle());
        dc.setTitle("Set");
        assertEquals("Set", dc.getTitle());
        DocumentContext untitled = context();
        untitled.setRootElement(Element.build(Jsoup.parse("<p>no title</p>").child(0)));
        // With no title element and no title set, the result stays null.
        assertNull(untitled.getTitle());
    }
}
