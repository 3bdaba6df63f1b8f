package com.melvatro.html.doc.elements;

import com.melvatro.css.CssConstants;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the document tree: an element (tag id, attributes, children) or a text node
 * (tag HtmlTags.TEXT, its text kept as parsed).
 */
public class ElementNode {

    protected int tag;
    protected String name;
    protected ElementNode parent;
    /**
     * Kept in document order; addChild only appends.
     */
    protected ArrayList<ElementNode> children = new ArrayList<ElementNode>();
    /**
     * A LinkedHashMap keeps the attributes in source order.
     */
    protected LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    protected String text;
    protected Style style;

    public ElementNode(int tag, String name, Style style) {
        this.tag = tag;
        this.name = name;
        this.style = style;
    }

    /** A text node. */
    public ElementNode(String text) {
        // A text node has no style of its own, so getStyle falls back to its parent's style.
        this(HtmlTags.TEXT, "#text", null);
        this.text = text;
    }

    public int getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public boolean isText() {
        return tag == HtmlTags.TEXT;
    }

    public ElementNode getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public ElementNode getChild(int index) {
        return children.get(index);
    }

    public void addChild(ElementNode child) {
        // The child is not removed from an earlier parent's children, so it must not already
        // belong to another node.
        child.parent = this;
        children.add(child);
    }

    /** A text node's text, or the text of all descendant text nodes of an element. */
    public String getText() {
        // A text node returns its own text, even when empty. An element has null text and joins
        // its children's text with nothing in between.
        if (text != null) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (ElementNode child : children) {
            sb.append(child.getText());
        }
        return sb.toString();
    }

    /** The attribute's value (names in lower case), or null. */
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** The node's style; a text node has its parent's. */
    public Style getStyle() {
        // Walks up to the nearest ancestor with a style. This is null at a root that has none.
        if (style == null && parent != null) {
            return parent.getStyle();
        }
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** One of CssConstants.DISPLAY_*; text is inline. */
    public int getDisplayMode() {
        // A missing display property counts as inline.
        if (isText() || getStyle() == null) {
            return CssConstants.DISPLAY_INLINE;
        }
        return CssConstants.getDisplayMode(getStyle().getProperty("display", "inline"));
    }
}
