package com.melvatro.svg.parser;

import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Builds the SvgElements of an inline svg element, registers them by id in the context, and
 * gives each style-bearing element a TextContainer and each run of character data inside
 * text, tspan and textPath a TextNode. Text inside defs is kept out of the tree.
 */
public class SvgParser {
    static final List<String> CONTAINERS = Arrays.asList("svg", "g", "a", "text", "tspan", "textpath");
    static final List<String> TEXT_ELEMENTS = Arrays.asList("text", "tspan", "textpath");

    public static TextContainer parse(Element svg, SvgContext context) {
        SvgElement root = new SvgElement(svg, null);
        // The root always gets a container, whatever its tag.
        TextContainer container = new TextContainer(root, context, null);
        register(root, context);
        buildChildren(root, container, context);
        return container;
    }

    private static void build(Element el, SvgElement parent, TextContainer parentContainer, SvgContext context) {
        SvgElement se = new SvgElement(el, parent);
        register(se, context);
        TextContainer container = null;
        // Once an ancestor has no container, parentContainer stays null for its whole subtree, so
        // nothing below it is drawn. Elements there are still registered by id so a textPath can
        // reference a path in defs.
        if (CONTAINERS.contains(se.tag) && parentContainer != null) {
            container = new TextContainer(se, context, parentContainer);
            parentContainer.children.add(container);
        }
        // Below defs (and other non-container elements) nothing is drawn: children get no container.
        buildChildren(se, container, context);
    }

    private static void buildChildren(SvgElement se, TextContainer container, SvgContext context) {
        // Character data becomes a run only as a direct child of text, tspan or textPath that has
        // a container. Text in svg or g is dropped.
        boolean text = container != null && TEXT_ELEMENTS.contains(se.tag);
        for (Node child : se.element.childNodes()) {
            if (child instanceof Element) {
                build((Element)child, se, container, context);
            } else if (text && child instanceof org.jsoup.nodes.TextNode) {
                TextNode run = new TextNode(container.style.copy());
                run.parent = container;
                run.setText(((org.jsoup.nodes.TextNode)child).getWholeText());
                container.children.add(run);
            }
        }
    }

    private static void register(SvgElement se, SvgContext context) {
        String id = se.element.id();
        // An empty id is not registered. For duplicate ids, the later element in document order
        // replaces the earlier.
        if (!id.isEmpty())
            context.ids.put(id, se);
    }
}
