package com.melvatro.html.doc.util;

/**
 * The area of an anchor, link, table or field. RtfRenderer takes it in calls that write nothing in
 * RTF, so no member is read yet.
 */
public class Region {
}
