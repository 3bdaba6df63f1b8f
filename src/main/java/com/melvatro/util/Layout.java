package com.melvatro.util;

/**
 * The layout helper a document and its render target may share (DocumentContext.setLayout,
 * RenderContext.setHelper). The render pipeline keeps it as a handle only.
 */
public class Layout {
}
