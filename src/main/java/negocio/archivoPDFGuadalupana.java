/*
 * Renders an invoice or credit note to a PDF file on top of the FPDF port: setVariables copies
 * header, issuer, series and line-item data into fields, setCarpetaActual sets the folder holding
 * the logo images, and creaArchivo writes the pages. The library calls Header on each new page and
 * Footer when a page is closed, and both read the same fields, so setVariables and
 * setCarpetaActual must run before creaArchivo. The hayDetalle flag passes state between
 * creaArchivo and Footer. While it is true, Footer draws only the boxes and the image. Once
 * creaArchivo clears it just before output, the last page's footer also gets the totals, signature
 * line and legal text.
 */
package negocio;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;

import net.sourceforge.javafpdf.Alignment;
import net.sourceforge.javafpdf.Coordinate;
import net.sourceforge.javafpdf.DrawMode;
import net.sourceforge.javafpdf.FPDF;
import net.sourceforge.javafpdf.FontStyle;
import net.sourceforge.javafpdf.Format;
import net.sourceforge.javafpdf.ImageType;
import net.sourceforge.javafpdf.Orientation;
import net.sourceforge.javafpdf.Position;

public class archivoPDFGuadalupana extends FPDF {

    private String emisorNombre;
    private String emisorDatos;
    private String expedicionPais;
    private String expedicionDireccion;

    private String claveClientePemex;
    private int tipoCfd;
    private String serie;
    private String folioSat;
    private String fechaDocumento;

    private String rfcCliente;
    private String numCliente;
    private String nombreCliente;

    private String calleCliente;
    private String colonia;
    private String municipio;
    private String domicilioComplemento;

    /**
     * Widths of the five detail columns (quantity, description, product code, unit price, amount),
     * set only in setVariables; Header, creaArchivo and Footer all build their x positions by
     * summing prefixes of this array starting at x = 10.
     */
    private float[] anchos;

    /**
     * True while detail rows are still being written; Footer prints amounts and legal text only
     * when it is false, which limits them to the final page.
     */
    private boolean hayDetalle;

    private String importeEnLetras;
    /**
     * Line items taken directly from the CFD detail array; creaArchivo iterates it, so it must not
     * be null.
     */
    private cNDetalle[] partidas;
    private String nota;
    private String cadenaOriginal;
    private String selloDigital;
    private String tipoOperacion;
    private String formaPago;

    private double subtotal;
    private double porcentajeIva;
    private double importeIva;
    private double importeTotal;

    private String numAprobacion;
    private int anoAprobacion;
    private String noCertificado;
    private double importeRetencion;
    private double porcentajeRetencion;

    private String pagare;

    private String pCalle;
    private String pNumExterior;
    private String pNumInterior;
    private String pLocalidad;
    private String pEstado;
    private String pPais;
    private String pCodigoPostal;

    private int auxiliar;

    private String leyenda;
    private String tituloDocumento;

    /**
     * Folder that Header and Footer search for logo.png and rfcguadalupana.png; a missing file
     * just skips the image.
     */
    private String carpetaActual;
    private String regimenFiscal;
    private String lugarExpedicion;

    public archivoPDFGuadalupana(Orientation orientation,
            float unidad, Format formato) {
        super(orientation, unidad, formato);
    }

    /**
     * Writes all line items, the note, original chain, digital seal and legend, then saves to
     * nombreArchivo; carpetaPortal and servidorFTP are not read here.
     */
    public void creaArchivo(String nombreArchivo,
            String carpetaPortal,
            String servidorFTP) throws IOException {

        // The 74-unit bottom margin makes the library break pages before detail text reaches the
        // lower band where Footer draws its boxes.
        setAutoPageBreak(true, 74f);
        // Registers the {nb} placeholder so the page counter written in Footer shows the total
        // page count once the document is finished.
        aliasNbPages();
        // a partir de aqui se inicia el procesamiento
        addPage();

        Locale prefPaisMX = new Locale("es", "MX");

        // Three separate formatters with es-MX symbols: four decimals for quantity, six for unit
        // price, two for amounts; for example 1234.5 becomes "$1,234.50" under the amount pattern.
        NumberFormat formatoPresentaCantidad = NumberFormat.getInstance(prefPaisMX);
        DecimalFormat myFormatterCantidad = (DecimalFormat) formatoPresentaCantidad;
        myFormatterCantidad.applyPattern("###,###,##0.0000");
        NumberFormat formatoPresentaPrecioUnitario = NumberFormat.getInstance(prefPaisMX);
        DecimalFormat myFormatterPrecioUnitario = (DecimalFormat) formatoPresentaPrecioUnitario;
        myFormatterPrecioUnitario.applyPattern("$###,###,##0.000000");
        NumberFormat formatoPresentaImportePartida = NumberFormat.getInstance(prefPaisMX);
        DecimalFormat myFormatterImportePartida = (DecimalFormat) formatoPresentaImportePartida;
        myFormatterImportePartida.applyPattern("$###,###,##0.00");

        for (int indice = 0; indice < partidas.length; indice++) {
            cNDetalle partida = partidas[indice];
            // Each row first draws five single-line cells left to right with Position.RIGHTOF,
            // leaving the description cell empty so the wrapped concept can be written into it
            // afterwards.
            Cell(anchos[0], 3.5f, myFormatterCantidad.format(partida.getCantidad()) + " " + partida.getUnidadMedida(), Position.RIGHTOF, Alignment.CENTER);
            Cell(anchos[1], 3.5f, "", Position.RIGHTOF, Alignment.CENTER);
            Cell(anchos[2], 3.5f, partida.getCodigo(), Position.RIGHTOF, Alignment.CENTER);
            Cell(anchos[3], 3.5f, myFormatterPrecioUnitario.format(partida.getPrecioUnitario()), Position.RIGHTOF, Alignment.RIGHT);
            Cell(anchos[4], 3.5f, myFormatterImportePartida.format(partida.getImportePartida()), Position.RIGHTOF, Alignment.RIGHT);
            // Moves back to the description column at the same y; the MultiCell then wraps the
            // concept within anchos[1] and moves below it, so the row's height follows the number
            // of description lines.
            setX(10f + anchos[0]);
            MultiCell(anchos[1], 3.5f, partida.getConcepto(), null, Alignment.LEFT, false);
            // A per-item note is printed only when it is non-blank, on its own full-width line
            // (width 0 extends to the right margin) under the row.
            if (!partida.getNotaL().trim().equals("")) {
                Cell(0, 3.5f, partida.getNotaL(), Position.NEXTLINE, Alignment.LEFT);
            }
        }

        Ln(4);
        MultiCell(0, 4f, nota, null, Alignment.LEFT, false);
        Ln(4);

        // The font size stays 7 for the rest of the body, so the chain, seal and legend all print
        // small.
        setFontSize(7f);
        Cell(0, 4f, "CADENA ORIGINAL:", Position.NEXTLINE, Alignment.LEFT);
        MultiCell(0, 3f, cadenaOriginal, null, Alignment.LEFT, false);
        Ln();

        Cell(0, 4f, "SELLO DIGITAL:", Position.NEXTLINE, Alignment.LEFT);
        MultiCell(0, 3f, selloDigital, null, Alignment.LEFT, false);
        Ln(7f);

        // leyenda already has its '|' separators turned into line breaks by setVariables, so each
        // segment prints on its own line.
        MultiCell(0, 3f, leyenda, null, Alignment.LEFT, false);

        // Clearing the flag before output means the footer drawn when output closes the last page
        // includes totals; footers from earlier automatic page breaks ran while it was still true.
        hayDetalle = false;
        output(new File(nombreArchivo));
    }

    /**
     * Draws the lower frames on every page. Totals, payment text, signature line and legal footer
     * are added only when hayDetalle is false. All positions are absolute, so they do not depend
     * on where the body text ended.
     */
    public void Footer() {
//      Obtiene formato mexicano para los números

        Locale prefPaisMX = new Locale("es", "MX");
        NumberFormat formatoPresentaImportePartida = NumberFormat.getInstance(prefPaisMX);
        DecimalFormat myFormatterImportePartida = (DecimalFormat) formatoPresentaImportePartida;
        myFormatterImportePartida.applyPattern("$###,###,##0.00");

        NumberFormat formatoPresentaPctIva = NumberFormat.getInstance(prefPaisMX);
        DecimalFormat myFormatterPctIva = (DecimalFormat) formatoPresentaPctIva;
        myFormatterPctIva.applyPattern("#0.00");

        // The amount-in-words box starts at y 205 and spans the first three columns; its top
        // matches the 204.8 bottom of the short detail columns drawn by Header.
        RoundedRect(new Coordinate(10f, 205.0f), anchos[0] + anchos[1] + anchos[2], 15.8f, 1.5f, DrawMode.SHAPE);

        // With a withholding there are four 5.5-high rows (22), so the totals box is 22 tall;
        // otherwise three rows (16.5) fit in 17. The retention variant is also shifted left 1 and
        // widened by 1.
        if (importeRetencion != 0) {
            RoundedRect(new Coordinate(10f + anchos[0] + anchos[1] + anchos[2] - 1f, 220.8f), anchos[3] + anchos[4] + 1f, 22f, 1.5f, DrawMode.SHAPE);
        } else {
            RoundedRect(new Coordinate(10f + anchos[0] + anchos[1] + anchos[2], 220.8f), anchos[3] + anchos[4], 17f, 1.5f, DrawMode.SHAPE);
        }

        // Frame for the payment-terms line written at the same 44,222 position further down.
        RoundedRect(new Coordinate(44f, 222f), 100f, 6f, 1.5f, DrawMode.SHAPE);

        String strRFCGuadalupana = carpetaActual + File.separator + "rfcguadalupana.png";
        File rfc = new File(strRFCGuadalupana);

        if (rfc.exists()) {
            ImageIcon imagen = new ImageIcon(strRFCGuadalupana);
            // Keeps the image's aspect ratio at a width of 22 using integer math; for a 600x300
            // icon the height is 300*22/600 = 11.
            int alto = (imagen.getIconHeight() * 22 / imagen.getIconWidth());
            try {
                Image(strRFCGuadalupana, new Coordinate(10f, 222f), 22f, alto, ImageType.PNG, 0);
            } catch (IOException ex) {
                System.out.println("No es posible poner la imagen " + strRFCGuadalupana + "el error fue\n" + ex.getMessage());
            }
        }

        if (!hayDetalle) {
            // Bold style set reused for labels; setFontStyle(null) switches to regular for values
            // and setFontStyle(set) restores bold.
            Set<FontStyle> set = new TreeSet<FontStyle>();
            set.add(FontStyle.BOLD);
            try {
//              AGREGAR MENSAJE DE "EFECTOS FISCALES AL PAGO"
                setFont("Arial", set, 7);
                setXY(44f, 222f);
                Cell(100f, 6f, "\"EFECTOS FISCALES AL PAGO\"      FORMA DE PAGO: EN UNA SOLA EXHIBICION");
                setFontSize(7.5f);
//              AGREGAR A LA IZQUIERDA EL MONTO CON LETRAS
                setXY(10f, 205f);
                Cell(anchos[0] + anchos[1] + anchos[2], 4f, "IMPORTE CON LETRA:", Position.NEXTLINE);
                setFontStyle(null);
                // Amount in words and payment method are uppercased and stacked in the same
                // wrapped cell, so a long amount pushes the method line down.
                MultiCell(anchos[0] + anchos[1] + anchos[2], 3.9f, this.importeEnLetras.toUpperCase() + "\nMÉTODO DE PAGO: " + this.tipoOperacion.toUpperCase());
                setFontStyle(set);
//              AGREGAR IMPORTES A LA DERECHA
                setXY(anchos[0] + anchos[1] + anchos[2] + 11f, 220.8f);
                Cell(anchos[3], 5.5f, "SUB-TOTAL", Position.BELOW, Alignment.RIGHT);
                Cell(anchos[3], 5.5f, myFormatterPctIva.format(porcentajeIva) + "%  I.V.A", Position.BELOW, Alignment.RIGHT);
                if (importeRetencion != 0) {
                    Cell(anchos[3], 5.5f, "RETENCION " + myFormatterPctIva.format(porcentajeRetencion) + "%", Position.BELOW, Alignment.RIGHT);
                }
                Cell(anchos[3], 5.5f, "TOTAL", Position.BELOW, Alignment.RIGHT);
//              AGREGAR LOS VALORES A LA CELDA SIGUIENTE
                setFontStyle(null);
                // Values are written in the amount column starting at the same y as the labels,
                // with the same conditional retention row, so each value sits beside its label.
                setXY(10f + anchos[0] + anchos[1] + anchos[2] + anchos[3], 220.8f);
                Cell(anchos[4], 5.5f, myFormatterImportePartida.format(subtotal), Position.BELOW, Alignment.RIGHT);
                Cell(anchos[4], 5.5f, myFormatterImportePartida.format(importeIva), Position.BELOW, Alignment.RIGHT);
                if (importeRetencion != 0) {
                    Cell(anchos[4], 5.5f, myFormatterImportePartida.format(importeRetencion), Position.BELOW, Alignment.RIGHT);
                }
                Cell(anchos[4], 5.5f, myFormatterImportePartida.format(importeTotal), Position.BELOW, Alignment.RIGHT);
//              AGREGAR LINEA FIRMA
                setXY(62.0f, 243f);
                Line(new Coordinate(62f, 243f),
                        new Coordinate(122f, 243f));
                Cell(60f, 6f, "F I R M A", Alignment.CENTER);
//              Texto Clave cliente PEMEX
                setFont(null, set, 7);
                setXY(anchos[0] + 28f, 255f);
                MultiCell(80f, 4f, claveClientePemex, null, Alignment.CENTER, false);

                setFont(null, null, 6);
                setXY(33f, 260f);
                // pageNo() gives the current page; {nb} is replaced with the total when the
                // document closes, so the last page reads like "PÁGINA: 3/3".
                MultiCell(0, 2.5f, "ESTE DOCUMENTO ES UNA REPRESENTACIÓN IMPRESA DE UN CFD - VERSIÓN: 2.2 - FECHA: " + fechaDocumento + " - AÑO Y NÚMERO DE APROBACIÓN: " + anoAprobacion + " " + numAprobacion + "\n"
                        + "WWW.PROVEEDOR.EXAMPLE  -  CERTIFICADO: " + noCertificado + "  "
                        + "-  WWW.FACTURACION.EXAMPLE" + "\n"
                        + "SISTEMA DE FACTURACIÓN ELECTRÓNICA - FACTURADOR / ESTACIONES\n"
                        + "PÁGINA: " + pageNo() + "/{nb}", null, Alignment.CENTER, false);
            } catch (IOException ex) {
                System.out.println("Ha ocurrido un error al crear el PDF: " + ex.getMessage());
            }
        }
    }

    /**
     * Draws the page header, called on every new page. It draws the logo and issuer block at the
     * left and the gray-labelled title/folio and date boxes at the top right, then returns to the
     * saved y0 for the customer block. Finally it draws the column header and the empty column
     * frames that the detail rows fill.
     */
    public void Header() {
        String strLogo = carpetaActual + File.separator + "logo.png";
        File logo = new File(strLogo);

        try {
            if (logo.exists()) {
                try {
                    // The logo is placed at a fixed 35 x 27.88 size regardless of the file's
                    // aspect ratio.
                    Image(strLogo, new Coordinate(10f, 10f), 35f, 27.88f, ImageType.PNG, 0);
                } catch (IOException ex) {
                    System.out.println("No es posible poner la imagen " + strLogo + "el error fue\n" + ex.getMessage());
                }
            }

            Set<FontStyle> set = new TreeSet<FontStyle>();
            set.add(FontStyle.BOLD);
            setFont("Arial", set, 14f);
            setX(42f);
            Cell(130f, 6f, "PRODUCTOS PEMEX  \"LA ESTRELLA\"", Position.NEXTLINE, Alignment.CENTER);
            setFont(null, null, 7.5f);
            setX(48f);
            MultiCell(120f, 3.5f, "ESTACION DE SERVICIO No.0000\nCLAVE PEMEX: 0000000000\nRÉGIMEN FISCAL " + this.regimenFiscal, null, Alignment.CENTER, false);
            setX(48f);
            Cell(12f, 4f, "PROP.", Position.RIGHTOF);
            Cell(108f, 4f, "ING. PEDRO SOLIS CAMPOS", Position.NEXTLINE);
            setX(48f);
            Cell(12f, 4f, "R.F.C.", Position.RIGHTOF);
            Cell(108f, 4f, "XAXX-010101-000", Position.NEXTLINE);
            setX(48f);
            Cell(12f, 4f, "C.U.R.P.", Position.RIGHTOF);
            Cell(108f, 4f, "XAXX-010101-HXXXXX00", Position.NEXTLINE);
            setX(48f);
            Cell(12f, 4f, "", Position.RIGHTOF);
            MultiCell(108f, 3.5f, "AV. EJEMPLO 100, COL. MODELO\nCIUDAD EJEMPLO, EDO.   C.P. 00000\nTEL. 00 0-00-00 Y FAX. 00 0-00-00");
            setX(156f);
            Cell(0, 4f, "LUGAR DE EXPEDICÓN: " + this.lugarExpedicion, Position.NEXTLINE, Alignment.RIGHT);
//
//          Imprime la leyenda de Nombre del Documento y sus valores correspondientes
//
            float y0 = getY();
            // Light gray fill used by every DrawMode.BOTH rectangle below: the title and date
            // label bands and the column header bar.
            setFillColor(230, 230, 230);

            setXY(168f, 16f);
            RoundedRect(new Coordinate(168f, 19f), 38f, 5f, 1.5f, DrawMode.BOTH);
            RoundedRect(new Coordinate(168f, 24f), 38f, 8f, 1.5f, DrawMode.SHAPE);

            setFont(null, set, 5f);
            // Cells of width 0 at x 168 extend to the right margin, filling the 38-wide boxes;
            // Position.BELOW stacks them inside the frames drawn just above.
            Cell(0f, 3f, "REG. CAM. DE COM. 014", Position.BELOW, Alignment.CENTER);
            setFontSize(9f);
            Cell(0f, 5f, tituloDocumento + "  No.", Position.BELOW, Alignment.CENTER);
            setFontSize(12f);
            // Red is used only for series and folio; resetting to black matters because text color
            // persists into all later output, including the detail rows.
            setTextColor(255, 0, 0);
            Cell(0f, 8f, serie + " " + folioSat, Position.BELOW, Alignment.CENTER);
            setTextColor(0, 0, 0);
            setFontSize(9f);

            RoundedRect(new Coordinate(168f, 32f), 38f, 5f, 1.5f, DrawMode.BOTH);
            RoundedRect(new Coordinate(168f, 37f), 38f, 7.8f, 1.5f, DrawMode.SHAPE);
            Cell(0f, 5f, "FECHA", Position.BELOW, Alignment.CENTER);
            Cell(0f, 8f, fechaDocumento, Position.NEXTLINE, Alignment.CENTER);

//          Imprime los datos del receptor
            setFont(null, null, 7.5f);
            setXY(10f, y0);
            Cell(20f, 4f, "NOMBRE:", Position.RIGHTOF);
            MultiCell(0, 5f, nombreCliente);
            Cell(20f, 4f, "R.F.C:", Position.RIGHTOF);
            MultiCell(0, 5f, rfcCliente);
            Cell(20f, 4f, "DOMICILIO:", Position.RIGHTOF);
            // Street, colonia, municipio and the locality/state/country/postal line are stacked
            // one per line and uppercased.
            MultiCell(0, 5f, (calleCliente + "\n" + colonia + "\n" + municipio + "\n" + domicilioComplemento).toUpperCase());

            float y1 = getY();
            // The customer frame's height is whatever the wrapped name, RFC and address used, so
            // y1 varies from page to page.
            RoundedRect(new Coordinate(10f, y0), 196f, y1 - y0, 1.5f, DrawMode.SHAPE);

//          Imprime encabezado de columnas de detalle del CFD
            RoundedRect(new Coordinate(10f, y1), 196f, 5f, 1.5f, DrawMode.BOTH);
            // Vertical dividers in the 5-high header bar at each running sum of anchos, matching
            // the column frames below.
            Line(new Coordinate(10f + anchos[0], y1),
                    new Coordinate(10f + anchos[0], y1 + 5f));
            Line(new Coordinate(10f + anchos[0] + anchos[1], y1),
                    new Coordinate(10f + anchos[0] + anchos[1], y1 + 5f));
            Line(new Coordinate(10f + anchos[0] + anchos[1] + anchos[2], y1),
                    new Coordinate(10f + anchos[0] + anchos[1] + anchos[2], y1 + 5f));
            Line(new Coordinate(10f + anchos[0] + anchos[1] + anchos[2] + anchos[3], y1),
                    new Coordinate(10f + anchos[0] + anchos[1] + anchos[2] + anchos[3], y1 + 5f));
            setXY(10f, y1);
            Cell(anchos[0], 5f, "CANTIDAD", Position.RIGHTOF, Alignment.CENTER);
            Cell(anchos[1], 5f, "DESCRIPCION", Position.RIGHTOF, Alignment.CENTER);
            Cell(anchos[2], 5f, "CLAVE PRODUCTO", Position.RIGHTOF, Alignment.CENTER);
            Cell(anchos[3], 5f, "P. UNITARIO", Position.RIGHTOF, Alignment.CENTER);
            Cell(anchos[4], 5f, "IMPORTE", Position.NEXTLINE, Alignment.CENTER);

            float max;
            // Keeps the column frames ending at fixed positions whatever y1 is: when y1 is over
            // 60.8, for example 70.8, max = 155 - 10 = 145 and the frames end at 70.8 + 5 + 145 =
            // 220.8; at or under 60.8 they end at y1 + 160.
            if (y1 > 60.8) {
                max = 155 - (y1 - 60.8f);
            } else {
                max = 155;
            }

            // The first three columns are 16 shorter so they stop where Footer's amount-in-words
            // box begins; the last two run down to the totals box at 220.8.
            Rect(new Coordinate(10f, y1 + 5f), anchos[0], max - 16f, DrawMode.SHAPE);
            Rect(new Coordinate(10f + anchos[0], y1 + 5f), anchos[1], max - 16f, DrawMode.SHAPE);
            Rect(new Coordinate(10f + anchos[0] + anchos[1], y1 + 5f), anchos[2], max - 16f, DrawMode.SHAPE);
            Rect(new Coordinate(10f + anchos[0] + anchos[1] + anchos[2], y1 + 5f), anchos[3], max, DrawMode.SHAPE);
            Rect(new Coordinate(10f + anchos[0] + anchos[1] + anchos[2] + anchos[3], y1 + 5f), anchos[4], max, DrawMode.SHAPE);
            // Small gap after the column header so the first detail row starts just inside the
            // frames.
            Ln(1f);
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Copies all print data into fields, builds composite address and payment strings, and fixes
     * the column widths; it must run before creaArchivo.
     */
    public void setVariables(cNEmisor oNEmisor, CFD cfd, cNSerie oNSerie, String cadenaOriginal, String selloDigital, String noCertificado) {

        String LugarExpedicion = cfd.encabezado.getLugarExpedicion().trim();

        // The place of issue falls back from the CFD header to the series' locality and state.
        if (LugarExpedicion == null || LugarExpedicion.equals("")) {
            LugarExpedicion = (oNSerie.getE_localidad() + ", " + oNSerie.getE_estado()).trim();
        }

        // When the series' locality and state are both empty the joined value trims down to ",",
        // which triggers the second fallback to the issuer's locality and state.
        if (LugarExpedicion == null || LugarExpedicion.equals(",")) {
            LugarExpedicion = (oNEmisor.getLocalidad() + ", " + oNEmisor.getEstado()).trim();
        }

        this.nombreCliente = cfd.encabezado.getNombreCliente();
        this.serie = cfd.encabezado.getSerie();
        this.regimenFiscal = cfd.encabezado.getRegimenFiscal();
        this.numCliente = cfd.encabezado.getNumCliente();
        this.fechaDocumento = cfd.encabezado.getFechaDocumento();
        this.rfcCliente = cfd.encabezado.getRfcCliente();
        // Street, exterior and interior numbers are joined with two spaces; empty parts leave
        // extra spaces but no text.
        this.calleCliente = cfd.encabezado.getCalle() + "  " + cfd.encabezado.getNumExterior() + "  " + cfd.encabezado.getNumInterior();
        this.lugarExpedicion = LugarExpedicion;
        this.folioSat = cfd.encabezado.getFolioSat();
        this.colonia = cfd.encabezado.getColonia();
        this.municipio = cfd.encabezado.getMunicipio();
        this.domicilioComplemento = cfd.encabezado.getLocalidad() + "  " + cfd.encabezado.getEstado() + ", " + cfd.encabezado.getPais() + ", C.P. " + cfd.encabezado.getCodigoPostal();

        this.importeRetencion = cfd.encabezado.getImporteRetencion();
        this.porcentajeRetencion = cfd.encabezado.getPorcentajeRetencion();
        this.subtotal = cfd.encabezado.getImporteSubtotal();
        this.importeEnLetras = cfd.encabezado.getImporteTotalEnLetras();
        this.porcentajeIva = cfd.encabezado.getPorcentajeIva();
        this.importeIva = cfd.encabezado.getImporteIva();
        this.importeTotal = cfd.encabezado.getImporteTotal();
        this.claveClientePemex = cfd.encabezado.getClaveClientePemex();

        this.tipoCfd = oNSerie.getTipocfd();

        this.emisorDatos = cfd.encabezado.getEs() + "  /  RFC " + oNEmisor.getRfc() + "\n"
                + oNEmisor.getCalle() + ",  No. " + oNEmisor.getNumexterior() + " " + oNEmisor.getNuminterior() + "\n"
                + oNEmisor.getColonia() + "\n"
                + oNEmisor.getMunicipio()
                + ", " + oNEmisor.getEstado() + ",  C.P. " + oNEmisor.getCp() + "\nTEL/FAX:  " + oNEmisor.getTelefono() + "  " + oNEmisor.getFax();
        this.emisorNombre = oNEmisor.getNombre();
        this.selloDigital = selloDigital;
        this.cadenaOriginal = cadenaOriginal;
        this.numAprobacion = String.valueOf(oNSerie.getNumaprobacion());
        this.anoAprobacion = oNSerie.getAnoaprobacion();
        this.noCertificado = noCertificado;

        this.nota = cfd.encabezado.getNota();
        this.formaPago = cfd.encabezado.getFormaPago();
        this.tipoOperacion = cfd.encabezado.getTipoOperacion();
        // A non-empty account number is appended to the payment method, which Footer prints after
        // "MÉTODO DE PAGO:".
        if (!cfd.encabezado.getNumCtaPago().isEmpty()) {
            this.tipoOperacion = this.tipoOperacion + " (número de cuenta con terminación " + cfd.encabezado.getNumCtaPago() + ")";
        }

        this.leyenda = cfd.encabezado.getLeyenda().replace("|", "\n");

        this.expedicionDireccion = oNSerie.getE_calle() + " No. " + oNSerie.getE_numexterior() + " " + oNSerie.getE_numinterior() + " " + oNSerie.getE_colonia() + " " + oNSerie.getE_localidad() + "\n"
                + oNSerie.getE_municipio() + ", " + oNSerie.getE_estado() + ", " + oNSerie.getE_pais() + ", C.P. " + oNSerie.getE_cp();
        this.expedicionPais = oNSerie.getE_pais();
        // Series type 1 prints as an invoice; any other value prints as a credit note.
        this.tituloDocumento = oNSerie.getTipocfd() == 1 ? "FACTURA" : "NOTA DE CREDITO";

        // The widths add up to 195.9, fitting inside the 196-wide frames Header draws from x 10.
        this.anchos = new float[5];
        this.anchos[0] = 25f;
        this.anchos[1] = 92f;
        this.anchos[2] = 28f;
        this.anchos[3] = 25f;
        this.anchos[4] = 25.9f;

        // Set true here so footers drawn during page breaks in creaArchivo leave out the totals
        // until the flag is cleared.
        this.hayDetalle = true;
        this.partidas = cfd.detalle;

        this.pagare = "";
        this.pCalle = cfd.encabezado.getCalle();
        this.pNumExterior = cfd.encabezado.getNumExterior();
        this.pNumInterior = cfd.encabezado.getNumInterior();
        this.pLocalidad = cfd.encabezado.getLocalidad();
        this.pEstado = cfd.encabezado.getEstado();
        this.pPais = cfd.encabezado.getPais();
        this.pCodigoPostal = cfd.encabezado.getCodigoPostal();

        this.auxiliar = 42;
    }

    /**
     * Must be called before creaArchivo so Header and Footer can find their image files; a null
     * folder yields paths that do not exist, and the images are skipped.
     */
    void setCarpetaActual(String carpetaActual) {
        this.carpetaActual = carpetaActual;
    }

}
