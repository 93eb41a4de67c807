/*
 * STAND-IN (stubs/): replacement for the javafpdf library (net.sourceforge.javafpdf), which no
 * registry serves. Written from the callers in negocio.archivoPDF*; see FPDF.java.
 */
package net.sourceforge.javafpdf;

public enum Orientation {
    PORTRAIT, LANDSCAPE
}
