/*
 * STAND-IN (stubs/): replacement for the javafpdf library (net.sourceforge.javafpdf), which no
 * registry serves. Written from the callers in negocio.archivoPDF*; see FPDF.java.
 */
package net.sourceforge.javafpdf;

/** Page size in points. */
public class Format {
    public static final Format LETTER = new Format(612f, 792f);

    final float ancho;
    final float alto;

    public Format(float ancho, float alto) {
        this.ancho = ancho;
        this.alto = alto;
    }
}
