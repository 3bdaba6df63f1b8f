package com.melvatro.svg.parser;

import java.util.HashMap;

/** Drawing state of one SVG document. */
public class SvgContext {
    /** Size that "em" font sizes refer to; null means 16. */
    public Float baseFontSize;
    /** Elements by their id, for references such as a textPath's href. */
    public HashMap<String, SvgElement> ids = new HashMap<String, SvgElement>();
}
