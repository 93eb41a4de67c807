/*
 * STAND-IN (stubs/): replacement for the javafpdf library (net.sourceforge.javafpdf), which no
 * registry serves. Written from the callers in negocio.archivoPDF*; see FPDF.java.
 */
package net.sourceforge.javafpdf;

public class Borders {
    final boolean left;
    final boolean top;
    final boolean right;
    final boolean bottom;

    public Borders(boolean left, boolean top, boolean right, boolean bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
