package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfStream;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A form XObject with its own resources: content drawn once (appendContent) and shown on any
 * page as "/resourceName Do" after PdfPage.addXObject(null, template.id, template.resourceName).
 */
public class PdfTemplate extends PdfStream {

    public String resourceName;
    public PdfDictionary resources;

    public PdfTemplate(PdfWriter writer, String resourceName, float width, float height) {
        super(writer);
        this.resourceName = resourceName;
        put("Type", new PdfName("XObject"));
        put("Subtype", new PdfName("Form"));
        PdfArray bbox = new PdfArray(writer);
        // BBox starts at the origin, so content is drawn in 0..width, 0..height of the form's own
        // space.
        bbox.add(new PdfInteger(0));
        bbox.add(new PdfInteger(0));
        bbox.add(new PdfReal(width));
        bbox.add(new PdfReal(height));
        put("BBox", bbox);
        // Fonts, images and patterns drawn in the template must be added here, not to the page.
        resources = new PdfDictionary(writer);
        put("Resources", resources);
        this.writer.addObject(this);
    }

    /**
     * The XObject, Pattern and Font entries of the resources, as stored (usually references).
     */
    public Collection<PdfObject> getResourceReferences() {
        ArrayList<PdfObject> result = new ArrayList<>();
        for (String type : new String[]{"XObject", "Pattern", "Font"}) {
            PdfObject entry = resources.get(type);
            // Missing types add nothing, and entries that are not dictionaries are skipped, so an
            // empty template gives an empty list.
            if (entry instanceof PdfDictionary) result.addAll(((PdfDictionary) entry).getValues());
        }
        return result;
    }
}
