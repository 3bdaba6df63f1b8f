package com.melvatro.html.doc.elements;

import com.melvatro.html.parser.HtmlTags;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * An element of the document tree, built from jsoup's parse.
 */
public class Element extends ElementNode {

    /**
     * Used when the node has no style or its style sets no font-size.
     */
    public static final float DEFAULT_FONT_SIZE = 16;

    /** The jsoup element this one was built from (inline svg is drawn from it). */
    public org.jsoup.nodes.Element source;

    public Element(int tag, String name) {
        super(tag, name, null);
    }

    /**
     * Builds the tree of a jsoup element: elements with their attributes, text and the data of
     * style/script elements as text nodes; comments are left out.
     */
    public static Element build(org.jsoup.nodes.Element source) {
        // jsoup's normalName is lower case, so tag lookup and the stored name ignore the source
        // case.
        String tagName = source.normalName();
        Element element = new Element(HtmlTags.getTag(tagName), tagName);
        element.source = source;
        for (Attribute attribute : source.attributes()) {
            // Keys are lower-cased, so getAttribute must be asked with lower-case names.
            element.attributes.put(attribute.getKey().toLowerCase(), attribute.getValue());
        }
        // Comments and any other node kinds match no branch and are dropped.
        for (Node node : source.childNodes()) {
            if (node instanceof org.jsoup.nodes.Element) {
                element.addChild(build((org.jsoup.nodes.Element) node));
            } else if (node instanceof TextNode) {
                element.addChild(new ElementNode(((TextNode) node).getWholeText()));
            } else if (node instanceof DataNode) {
                // Style and script data is kept raw as a text node, so getText on the parent
                // includes it.
                element.addChild(new ElementNode(((DataNode) node).getWholeData()));
            }
        }
        return element;
    }

    /** The first child element with the tag, or null. */
    public Element getChildElement(int childTag) {
        for (ElementNode child : children) {
            if (child.getTag() == childTag) {
                return (Element) child;
            }
        }
        return null;
    }

    /** The computed font size in px (StyleResolver stores it absolute). */
    public float getFontSize() {
        if (getStyle() == null) {
            return DEFAULT_FONT_SIZE;
        }
        return getStyle().getFloatProperty("font-size", DEFAULT_FONT_SIZE);
    }

    /**
     * The number of pages the element's content starts: one, plus one per child that breaks the
     * page before it (for the root: one per source).
     */
    public int getPageCount() {
        // Starts at one because the content always opens a page. Three children with
        // page-break-before always give 4.
        int count = 1;
        for (ElementNode child : children) {
            if (child.style != null && "always".equals(child.style.getProperty("page-break-before", null))) {
                count++;
            }
        }
        return count;
    }
}
