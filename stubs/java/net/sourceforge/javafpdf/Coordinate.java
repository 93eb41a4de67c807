/*
 * STAND-IN (stubs/): replacement for the javafpdf library (net.sourceforge.javafpdf), which no
 * registry serves. Written from the callers in negocio.archivoPDF*; see FPDF.java.
 */
package net.sourceforge.javafpdf;

public class Coordinate {
    private final double x;
    private final double y;

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
