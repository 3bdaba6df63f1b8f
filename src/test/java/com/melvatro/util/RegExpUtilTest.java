/*
 * Checks that replace treats "." and "$1" as literal text, and that float formatting drops
 * trailing zeros and prints -3.00001 as -3 and 1e-7 as 0.
 */
package com.melvatro.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RegExpUtilTest {

    @Test
    void replacesEveryLiteralOccurrence() {
        assertEquals("/a$1 gs /a$1 gs /GS10x", RegExpUtil.replace("/G.1 gs /G.1 gs /GS10x", "/G.1", "/a$1"));
        assertEquals("0.25 -3 0", RegExpUtil.formatFloat(0.25f) + " " + RegExpUtil.formatDouble(-3.00001)
                + " " + RegExpUtil.formatFloat(1e-7f));
    }
}
