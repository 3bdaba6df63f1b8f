import com.melvatro.MELVATRO;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.render.to.RtfRenderTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Converts one HTML file to a PDF file: HtmlToPdf in.html out.pdf; an output name ending in .rtf
 * gives RTF instead, and one ending in .wmf.rtf RTF with images as Windows metafiles.
 */
public class HtmlToPdf {
    /**
     * args[0] is the HTML file to read and args[1] the file to write; fewer than two arguments
     * throw before anything is written.
     */
    public static void main(String[] args) throws Exception {
        MELVATRO melvatro = new MELVATRO();
        melvatro.setHtmlWidth(800);
        // A name ending in ".wmf.rtf" also ends in ".rtf", so this one test covers both RTF forms.
        if (args[1].endsWith(".rtf")) {
            String format = args[1].endsWith(".wmf.rtf") ? "rtfwmf" : "rtf";
            melvatro.setOutputTarget(new RtfRenderTarget(0, "rtf", format, new Vector<StatusMessage>()));
        }
        // The stream is closed even when rendering throws, which can leave a partial file behind.
        try (OutputStream out = new FileOutputStream(args[1])) {
            melvatro.render(new URL[] {new File(args[0]).toURI().toURL()}, out);
        }
    }
}
