package com.melvatro.html.doc.render;

import com.melvatro.html.doc.util.LayoutBox;

/**
 * A form control placed on the page: its name and box.
 */
public class RenderControl {
    public String name;
    public LayoutBox box;

    public RenderControl(String name, LayoutBox box) {
        this.name = name;
        this.box = box;
    }
}
