/*
 * Holds the four page margins in points as public fields, all set together by the one constructor.
 */
package com.melvatro;

/**
 * Page margins in points.
 */
public class PageMargins {

    public float left;
    public float right;
    public float top;
    public float bottom;

    public PageMargins(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
