package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Content held as text (type 11); written as an unfiltered stream of its ISO-8859-1 bytes.
 */
public class PdfTextObject extends PdfResolvedObject {

    public String text;

    public PdfTextObject(PdfWriter writer, String text) {
        super(writer);
        this.text = text;
    }

    public int getType() {
        return 11;
    }

    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        byte[] body = latin1(text == null ? "" : text);
        if (enc != null) {
            body = enc.encrypt(body, number, generation);
        }
        Map<String, PdfObject> dict = new LinkedHashMap<>();
        dict.put("Length", new PdfInteger(body.length));
        PdfDictionaryBase.writeEntries(out, dict, null, 0, 0);
        out.write(latin1("\nstream\n"));
        out.write(body);
        out.write(latin1("\nendstream"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfTextObject && String.valueOf(((PdfTextObject) o).text).equals(String.valueOf(text));
    }

    @Override
    public int hashCode() {
        return String.valueOf(text).hashCode();
    }
}
