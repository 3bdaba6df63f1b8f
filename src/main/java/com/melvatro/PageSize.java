/*
 * Width and height in points; A4 is one shared static instance, 595 wide and 842 high.
 */
package com.melvatro;

/**
 * A page size in points.
 */
public class PageSize {

    public static final PageSize A4 = new PageSize(595, 842);

    public float width;
    public float height;

    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
