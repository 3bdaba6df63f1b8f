package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontInfo;
import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfEntity;
import com.melvatro.pdf.parser.obj.PdfReference;

import java.io.IOException;
import java.util.HashMap;

/**
 * A font made from a FontInfo. The objects the font dictionary depends on (font program,
 * descriptor, widths, ToUnicode) are created by writeObjects once all text has been shown, so
 * they cover every glyph used.
 */
public abstract class FontResource extends PdfFont {

    public FontInfo fontInfo;
    /**
     * Becomes true once writeObjects has run.
     */
    public boolean written;

    public FontResource(PdfWriter writer, FontInfo fontInfo) {
        super(writer);
        this.fontInfo = fontInfo;
    }

    /**
     * Subclasses add their objects and then call this, which marks the font as written.
     */
    public void writeObjects(HashMap<PdfEntity, PdfReference> refMap) throws IOException {
        // Only sets the flag, so an override must add its objects and then call super.
        written = true;
    }
}
