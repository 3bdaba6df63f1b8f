import com.melvatro.MELVATRO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

/** Converts one HTML file to a PDF file: HtmlToPdf in.html out.pdf */
public class HtmlToPdf {
    public static void main(String[] args) throws Exception {
        MELVATRO melvatro = new MELVATRO();
        melvatro.setHtmlWidth(800);
        try (OutputStream out = new FileOutputStream(args[1])) {
            melvatro.render(new URL[] {new File(args[0]).toURI().toURL()}, out);
        }
    }
}
