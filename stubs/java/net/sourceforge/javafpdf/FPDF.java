/*
 * STAND-IN (stubs/): replacement for the javafpdf library (net.sourceforge.javafpdf), which no
 * registry serves. It was written from its callers alone (the negocio.archivoPDF* classes; see
 * ../shared/fpdf-callers.md) and hands the drawing on to Apache PDFBox. Only the members those
 * callers use exist. User units are set by the constructor (mm in every caller); the origin is the
 * top left corner of the page; text is WinAnsi (Helvetica for every family).
 */
package net.sourceforge.javafpdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class FPDF {

    /** One drawing step, replayed on the page's content stream when the document is written. */
    private interface Paso {
        void dibujar(PDDocument doc, PDPageContentStream cs) throws IOException;
    }

    private final float k;
    private final float anchoPt;
    private final float altoPt;
    private final float w;
    private final float h;
    private final List<List<Paso>> paginas = new ArrayList<>();
    private float x, y, lasth;
    private float lMargin = 10, tMargin = 10, rMargin = 10, bMargin = 20;
    private final float cMargin = 1;
    private boolean autoPageBreak = true;
    private boolean enEncabezadoOPie = false;
    private boolean cerrado = false;
    private String aliasPaginas = null;
    private PDType1Font fuente = fuente(null);
    private Set<FontStyle> estilo = null;
    private boolean fuenteFijada = false;
    private float tamano = 12;
    private float[] colorTexto = {0, 0, 0};
    private float[] colorLinea = {0, 0, 0};
    private float[] colorRelleno = {0, 0, 0};

    public FPDF(Orientation orientation, float unit, Format format) {
        this.k = unit;
        boolean horizontal = orientation == Orientation.LANDSCAPE;
        this.anchoPt = horizontal ? format.alto : format.ancho;
        this.altoPt = horizontal ? format.ancho : format.alto;
        this.w = anchoPt / k;
        this.h = altoPt / k;
    }

    public void Header() {
    }

    public void Footer() {
    }

    // ---------------------------------------------------------------- pages

    public void addPage() {
        if (!paginas.isEmpty()) {
            pieDePagina();
        }
        paginas.add(new ArrayList<>());
        x = lMargin;
        y = tMargin;
        boolean habiaFuente = fuenteFijada;
        float tamanoAntes = tamano;
        Set<FontStyle> estiloAntes = estilo;
        enEncabezadoOPie = true;
        Header();
        enEncabezadoOPie = false;
        // This stub restores only the font style and size after Header(). FPDF also restores the
        // draw, fill and text colours and the line width that the header changed.
        if (habiaFuente) { // as FPDF: the font set before the page is restored after the header
            setFontStyle(estiloAntes);
            tamano = tamanoAntes;
        }
    }

    private void pieDePagina() {
        enEncabezadoOPie = true;
        Footer();
        enEncabezadoOPie = false;
    }

    public int pageNo() {
        return paginas.size();
    }

    public void aliasNbPages() {
        aliasPaginas = "{nb}";
    }

    public void setAutoPageBreak(boolean auto, float margin) {
        autoPageBreak = auto;
        bMargin = margin;
    }

    public void setMargins(float left, float top, float right) {
        lMargin = left;
        tMargin = top;
        rMargin = right;
    }

    public void output(File archivo) throws IOException {
        if (!cerrado) {
            if (paginas.isEmpty()) {
                addPage();
            }
            pieDePagina();
            cerrado = true;
        }
        try (PDDocument doc = new PDDocument()) {
            for (List<Paso> pasos : paginas) {
                PDPage pagina = new PDPage(new PDRectangle(anchoPt, altoPt));
                doc.addPage(pagina);
                try (PDPageContentStream cs = new PDPageContentStream(doc, pagina)) {
                    for (Paso paso : pasos) {
                        paso.dibujar(doc, cs);
                    }
                }
            }
            doc.save(archivo);
        }
    }

    // ---------------------------------------------------------------- cursor

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = (x >= 0) ? x : w + x;
    }

    public void setY(float y) {
        this.x = lMargin;
        this.y = (y >= 0) ? y : h + y;
    }

    public void setXY(float x, float y) {
        setY(y);
        setX(x);
    }

    public void Ln() {
        Ln(lasth);
    }

    public void Ln(float alto) {
        x = lMargin;
        y += alto;
    }

    // ---------------------------------------------------------------- fonts and colours

    private static PDType1Font fuente(Set<FontStyle> estilo) {
        boolean negrita = estilo != null && estilo.contains(FontStyle.BOLD);
        boolean cursiva = estilo != null && estilo.contains(FontStyle.ITALIC);
        Standard14Fonts.FontName nombre = negrita
                ? (cursiva ? Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE : Standard14Fonts.FontName.HELVETICA_BOLD)
                : (cursiva ? Standard14Fonts.FontName.HELVETICA_OBLIQUE : Standard14Fonts.FontName.HELVETICA);
        return new PDType1Font(nombre);
    }

    public void setFont(String family, Set<FontStyle> style, float size) throws IOException {
        fuenteFijada = true;
        setFontStyle(style);
        setFontSize(size);
    }

    public void setFontStyle(Set<FontStyle> style) {
        estilo = style;
        fuente = fuente(style);
    }

    public void setFontSize(float size) {
        tamano = size;
    }

    public void setTextColor(int r, int g, int b) {
        colorTexto = new float[]{r / 255f, g / 255f, b / 255f};
    }

    public void setDrawColor(int r, int g, int b) {
        colorLinea = new float[]{r / 255f, g / 255f, b / 255f};
    }

    public void setFillColor(int r, int g, int b) {
        colorRelleno = new float[]{r / 255f, g / 255f, b / 255f};
    }

    /** Text as the font can write it: characters outside WinAnsi become '?', line breaks spaces. */
    private String limpiar(String texto) {
        if (texto == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : texto.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').toCharArray()) {
            try {
                fuente.encode(String.valueOf(c));
                sb.append(c);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private float ancho(String texto, PDType1Font f, float size) {
        try {
            return f.getStringWidth(texto) * size / 1000f / k;
        } catch (IOException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- cells

    public void Cell(float w, float h, String txt) {
        Cell(w, h, txt, null, Position.RIGHTOF, Alignment.LEFT, false, 0);
    }

    public void Cell(float w, float h, String txt, Alignment align) {
        Cell(w, h, txt, null, Position.RIGHTOF, align, false, 0);
    }

    public void Cell(float w, float h, String txt, Position ln) {
        Cell(w, h, txt, null, ln, Alignment.LEFT, false, 0);
    }

    public void Cell(float w, float h, String txt, Position ln, Alignment align) {
        Cell(w, h, txt, null, ln, align, false, 0);
    }

    public void Cell(float w, float h, String txt, Borders border, Position ln, Alignment align, boolean fill, int link) {
        // In this stub the link argument is ignored, so the cell never becomes a clickable link as
        // it does in FPDF when a link is given.
        celda(w, h, txt, border, ln, align, fill, false);
    }

    public void CellFitScale(float w, float h, String txt, Borders border, Position ln, Alignment align, boolean fill, int link) {
        CellFit(w, h, txt, border, ln, align, fill, link, ScaleMode.HORIZONTAL, false);
    }

    /** A cell whose text is narrowed to its width when it is wider (or always, with force). */
    public void CellFit(float w, float h, String txt, Borders border, Position ln, Alignment align, boolean fill, int link,
            ScaleMode scale, boolean force) {
        // In this stub scale and force are ignored, and text is only narrowed, by horizontal
        // scaling, when it is too wide. The FPDF fit-to-cell routine can use character spacing
        // instead, and with force it also stretches text that is narrower than the cell.
        celda(w, h, txt, border, ln, align, fill, true);
    }

    private void celda(float wc, float hc, String txt, Borders border, Position ln, Alignment align, boolean fill,
            boolean ajustar) {
        if (autoPageBreak && !enEncabezadoOPie && y + hc > h - bMargin && !paginas.isEmpty()) {
            float xActual = x;
            addPage();
            x = xActual;
        }
        if (wc == 0) {
            wc = w - rMargin - x;
        }
        final float x0 = x, y0 = y, cw = wc, ch = hc;
        final float[] linea = colorLinea, relleno = colorRelleno, color = colorTexto;
        if (fill || border != null) {
            pagina().add((doc, cs) -> {
                if (fill) {
                    cs.setNonStrokingColor(relleno[0], relleno[1], relleno[2]);
                    cs.addRect(px(x0), py(y0 + ch), cw * k, ch * k);
                    cs.fill();
                }
                if (border != null) {
                    cs.setStrokingColor(linea[0], linea[1], linea[2]);
                    if (border.left) linea(cs, x0, y0, x0, y0 + ch);
                    if (border.top) linea(cs, x0, y0, x0 + cw, y0);
                    if (border.right) linea(cs, x0 + cw, y0, x0 + cw, y0 + ch);
                    if (border.bottom) linea(cs, x0, y0 + ch, x0 + cw, y0 + ch);
                }
            });
        }
        String texto = limpiar(txt);
        if (!texto.isEmpty()) {
            final PDType1Font f = fuente;
            final float size = tamano;
            float anchoTexto = ancho(texto, f, size);
            float escala = 1;
            if (ajustar && anchoTexto > cw - 2 * cMargin && anchoTexto > 0) {
                escala = (cw - 2 * cMargin) / anchoTexto;
                anchoTexto = cw - 2 * cMargin;
            }
            float dx = cMargin;
            if (align == Alignment.RIGHT) {
                dx = cw - cMargin - anchoTexto;
            } else if (align == Alignment.CENTER) {
                dx = (cw - anchoTexto) / 2;
            }
            final float tx = x0 + dx, ty = y0 + 0.5f * ch + 0.3f * size / k, s = escala;
            pagina().add((doc, cs) -> {
                cs.beginText();
                cs.setFont(f, size);
                cs.setNonStrokingColor(color[0], color[1], color[2]);
                cs.setHorizontalScaling(100 * s);
                cs.newLineAtOffset(px(tx), py(ty));
                cs.showText(aliasPaginas == null ? texto : texto.replace(aliasPaginas, String.valueOf(paginas.size())));
                cs.endText();
            });
        }
        lasth = hc;
        if (ln == Position.NEXTLINE) {
            x = lMargin;
            y += hc;
        } else if (ln == Position.BELOW) {
            y += hc;
        } else {
            x += wc;
        }
    }

    public void MultiCell(float w, float h, String txt) throws IOException {
        MultiCell(w, h, txt, null, Alignment.JUSTIFIED, false);
    }

    /** Wraps the text into the width, honouring line breaks, from the current x; ends at the left margin. */
    public void MultiCell(float w, float h, String txt, Borders border, Alignment align, boolean fill) throws IOException {
        if (w == 0) {
            w = this.w - rMargin - x;
        }
        float maximo = w - 2 * cMargin;
        List<String> lineas = new ArrayList<>();
        for (String parrafo : (txt == null ? "" : txt).replace("\r", "").split("\n", -1)) {
            String actual = "";
            for (String palabra : parrafo.split(" ", -1)) {
                String prueba = actual.isEmpty() ? palabra : actual + " " + palabra;
                if (ancho(limpiar(prueba), fuente, tamano) <= maximo) {
                    actual = prueba;
                    continue;
                }
                if (!actual.isEmpty()) {
                    lineas.add(actual);
                }
                actual = palabra;
                while (actual.length() > 1 && ancho(limpiar(actual), fuente, tamano) > maximo) {
                    int corte = actual.length() - 1;
                    while (corte > 1 && ancho(limpiar(actual.substring(0, corte)), fuente, tamano) > maximo) {
                        corte--;
                    }
                    lineas.add(actual.substring(0, corte));
                    actual = actual.substring(corte);
                }
            }
            lineas.add(actual);
        }
        // This stub draws justified text left-aligned, whereas FPDF spreads the words of each full
        // line to both edges.
        Alignment alineacion = (align == Alignment.JUSTIFIED) ? Alignment.LEFT : align;
        for (int i = 0; i < lineas.size(); i++) {
            Borders b = (border == null) ? null
                    : new Borders(border.left, border.top && i == 0, border.right, border.bottom && i == lineas.size() - 1);
            celda(w, h, lineas.get(i), b, Position.BELOW, alineacion, fill, false);
        }
        x = lMargin;
    }

    // ---------------------------------------------------------------- drawing

    public void Image(String file, Coordinate topLeft, float w, float h, ImageType type, int link) throws IOException {
        // This stub checks only that the file exists and ignores the type and link arguments. The
        // image is decoded when output() replays the page, so a damaged file fails there, not at
        // this call as in FPDF.
        if (!new File(file).isFile()) {
            throw new IOException("No existe la imagen " + file);
        }
        final float x0 = (float) topLeft.getX(), y0 = (float) topLeft.getY(), wi = w, hi = h;
        pagina().add((doc, cs) -> {
            PDImageXObject imagen = PDImageXObject.createFromFile(file, doc);
            float ancho = wi, alto = hi;
            if (ancho == 0 && alto == 0) {
                ancho = imagen.getWidth() / k;
                alto = imagen.getHeight() / k;
            } else if (ancho == 0) {
                ancho = alto * imagen.getWidth() / imagen.getHeight();
            } else if (alto == 0) {
                alto = ancho * imagen.getHeight() / imagen.getWidth();
            }
            cs.drawImage(imagen, px(x0), py(y0 + alto), ancho * k, alto * k);
        });
    }

    public void Line(Coordinate desde, Coordinate hasta) {
        final float[] color = colorLinea;
        pagina().add((doc, cs) -> {
            cs.setStrokingColor(color[0], color[1], color[2]);
            linea(cs, (float) desde.getX(), (float) desde.getY(), (float) hasta.getX(), (float) hasta.getY());
        });
    }

    public void Rect(Coordinate esquina, float w, float h, DrawMode modo) {
        RoundedRect(esquina, w, h, 0, modo);
    }

    public void RoundedRect(Coordinate esquina, float w, float h, float r, DrawMode modo) {
        final float[] linea = colorLinea, relleno = colorRelleno;
        final float x0 = (float) esquina.getX(), y0 = (float) esquina.getY();
        pagina().add((doc, cs) -> {
            cs.setStrokingColor(linea[0], linea[1], linea[2]);
            cs.setNonStrokingColor(relleno[0], relleno[1], relleno[2]);
            float c = 0.5523f * r; // bezier control distance for a quarter circle
            cs.moveTo(px(x0 + r), py(y0));
            cs.lineTo(px(x0 + w - r), py(y0));
            cs.curveTo(px(x0 + w - r + c), py(y0), px(x0 + w), py(y0 + r - c), px(x0 + w), py(y0 + r));
            cs.lineTo(px(x0 + w), py(y0 + h - r));
            cs.curveTo(px(x0 + w), py(y0 + h - r + c), px(x0 + w - r + c), py(y0 + h), px(x0 + w - r), py(y0 + h));
            cs.lineTo(px(x0 + r), py(y0 + h));
            cs.curveTo(px(x0 + r - c), py(y0 + h), px(x0), py(y0 + h - r + c), px(x0), py(y0 + h - r));
            cs.lineTo(px(x0), py(y0 + r));
            cs.curveTo(px(x0), py(y0 + r - c), px(x0 + r - c), py(y0), px(x0 + r), py(y0));
            cs.closePath();
            // In this stub every mode other than BOTH only strokes the outline, whereas FPDF also
            // has a fill-only style that fills without a border.
            if (modo == DrawMode.BOTH) {
                cs.fillAndStroke();
            } else {
                cs.stroke();
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private List<Paso> pagina() {
        if (paginas.isEmpty()) {
            addPage();
        }
        return paginas.get(paginas.size() - 1);
    }

    private void linea(PDPageContentStream cs, float x1, float y1, float x2, float y2) throws IOException {
        cs.moveTo(px(x1), py(y1));
        cs.lineTo(px(x2), py(y2));
        cs.stroke();
    }

    private float px(float xu) {
        return xu * k;
    }

    private float py(float yu) {
        return altoPt - yu * k;
    }
}
