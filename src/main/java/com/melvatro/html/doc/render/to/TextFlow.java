package com.melvatro.html.doc.render.to;

/**
 * Text laid out as a flow of paragraphs. RtfRenderer's addParagraph takes a Paragraph but passes
 * only its flags and indent on, so no member is read yet.
 */
public class TextFlow {

    /**
     * Has no members, so fields added here change nothing until a renderer reads them.
     */
    public static class Paragraph {
    }
}
