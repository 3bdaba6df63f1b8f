package com.melvatro.cache;

/**
 * A cached resource named as a form field's value. RtfRenderer takes it in addField, which writes
 * nothing in RTF, so no member is read yet.
 */
public class CacheEntry {
}
