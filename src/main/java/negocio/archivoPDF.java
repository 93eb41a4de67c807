/*
 * Lays out the printed version of a CFD invoice as a PDF on top of FPDF. setVariables copies the
 * emisor, serie and CFD data into fields, fixes the column widths and resets the pagaré state, and
 * setCarpetaActual names the folder that holds the images; both must run before creaArchivo.
 * creaArchivo may fill a pagaré template, sets the page-break margin, writes the item rows and
 * closing texts, then writes the file. FPDF calls Header and Footer for each page, and they read
 * the same fields. ajusteAltura moves the footer and the column lines down, and haydetalle limits
 * the totals to the last footer.
 */
package negocio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

/**
 * Subclass of FPDF whose overridden Header and Footer draw the fixed frame of each page, while
 * creaArchivo writes the flowing body.
 */
public class archivoPDF extends FPDF {

    private String nombreEmisor; //Nombre del emisor
    private String datosEmisor; //Datos del emisor
    private String paisExpedicion; //Pais de expedicion
    private String direccionExpedicion; //Direccion de expedicion
    private String textoClavePemex; //Clave Pemex
    private int tipoCfd; //Tipo de CFD
    private String serie; //Serie del encabezado del CFD
    private String folioSat; //Folio del encabezado del CFD
    private String fechaDocumento; //Fecha del documento del encabezado del CFD
    private String rfcCliente; //RFC del cliente del encabezado del CFD
    private String numCliente; //NumCliente del encabezado del CFD
    private String nombreCliente;
    private String direccionCliente; //Calle y numeros del cliente del encabezado del CFD
    private String coloniaCliente; //Colonia de CFD
    private String municipioCliente; //Municipio del cliente del CFD
    private String ubicacionCliente; //Localidad + Estado + Pais + Codigo Postal del cliente del CFD
    /**
     * Widths of the five detail columns, set in setVariables; they add up to 195.8, the width of
     * the frame lines drawn in Header and Footer.
     */
    private float[] columnWidths;
    /**
     * True while pages are being filled, so Footer leaves out the totals; creaArchivo clears it
     * just before output so only the last footer prints them.
     */
    private boolean haydetalle;
    private String importeEnLetras;
    private cNDetalle[] partidas; //Partidas del detalle del CFD
    private String nota;
    private String cadenaOriginal; //Cadena original del CFD
    private String selloDigital; //Sello Digital del CFD
    private String tipoOperacion; //Tipo de Operacion del pago
    private String formaPago; //Forma de Pago
    private double importeSubtotal; //Subtotal del CFD
    private double porcentajeIva; //Porcentaje de IVA
    private double importeIva; //Importe de IVA
    private double importeTotal; //Importe Total del CFD
    private int anoAprobacion; //Año de Aprobacion del CFD
    private int numAprobacion; //Numero de aprobacion del CFD
    private String noCertificado; //Numero de certificado
    private double importeRetencion; //Importe de la retencion
    private double porcentajeRetencion; //Porcentaje de retencion
    private String pagare; //Texto del pagare
    private String pagareCalle; //Calle del cliente del CFD
    private String pagareNoExterior; //#Exterior del cliente del CFD
    private String pagareNoInterior; //#Interior del cliente del CFD
    private String pagareLocalidad; //Localidad del cliente del CFD
    private String pagareEstado; //Estado del cliente del CFD
    private String pagarePais; //Pais del cliente del CFD
    private String pagareCodigoPostal; //Codigo postal del cliente del CFD
    private int ajusteAltura; //Desplazamiento vertical del pie segun haya o no pagare
    /**
     * Closing text printed after the sello, with each "|" of the source turned into a line break.
     */
    private String leyenda;
    private int auxdias; //Dias para el vencimiento del pagare
    private String referencia;
    /**
     * Folder searched for logo.png, logo1.png and rfc.png; set through setCarpetaActual.
     */
    private String carpetaActual;
    /**
     * Version shown in the footer, chosen in setVariables from the year of fechaDocumento.
     */
    private String versionCfd;
    private String regimenFiscal;
    private String lugarExpedicion;
    private String leyendaEmisor;
    private int decimales; //Con 3 los importes del pie se muestran con tres decimales

    //Funcion principal que se usa para el armado del archivo PDF
    public archivoPDF(Orientation orientation, float unidad, Format formato) {
        // Hands orientation, unit and page format straight to FPDF; no field is set here, so
        // setVariables must run before any page is added.
        super(orientation, unidad, formato);
    }

    /**
     * Requires setVariables to have run, since partidas, columnWidths and pagare are used without
     * checks. tipocfd is only used here to decide whether the pagaré is printed when setting the
     * footer offset.
     */
    public void creaArchivo(String nombreArchivo, String carpetaPortal, String servidorFTP, int tipocfd) throws IOException {
        File carpetaPortalFile = new File(carpetaPortal);
        // The template is looked up one folder above carpetaPortal, not inside it.
        File archivoPagare = new File(carpetaPortalFile.getParent() + File.separator + "pagare.txt");
        if (archivoPagare.exists()) {
            FileInputStream fin = new FileInputStream(archivoPagare);
            BufferedReader myInput = new BufferedReader(new InputStreamReader(fin));
            String thisLine;
            while ((thisLine = myInput.readLine()) != null) {
                // Appends each template line with a newline onto pagare, which setVariables reset
                // to an empty string.
                this.pagare = this.pagare + thisLine + "\n";
            }
            myInput.close();
            fin.close();
            this.pagare = this.pagare.replace("#NUMERO", this.numCliente);
            this.pagare = this.pagare.replace("#NOMBRE", this.nombreCliente);
            this.pagare = this.pagare.replace("#CALLE", this.pagareCalle);
            this.pagare = this.pagare.replace("#NOEXTERIOR", this.pagareNoExterior);
            this.pagare = this.pagare.replace("#NOINTERIOR", this.pagareNoInterior);
            this.pagare = this.pagare.replace("#COLONIA", this.coloniaCliente);
            this.pagare = this.pagare.replace("#LOCALIDAD", this.pagareLocalidad);
            this.pagare = this.pagare.replace("#REFERENCIA", this.referencia);
            this.pagare = this.pagare.replace("#MUNICIPIO", this.municipioCliente);
            this.pagare = this.pagare.replace("#ESTADO", this.pagareEstado);
            this.pagare = this.pagare.replace("#PAIS", this.pagarePais);
            this.pagare = this.pagare.replace("#CODIGOPOSTAL", this.pagareCodigoPostal);
            this.pagare = this.pagare.replace("#RFC", this.rfcCliente);
            this.pagare = this.pagare.replace("#SERIE", this.serie);
            this.pagare = this.pagare.replace("#FOLIO", this.folioSat);
            this.pagare = this.pagare.replace("#FECHA", this.fechaDocumento.replace("T", " "));
            // The total goes in as Java's plain double text, for example 1500.0 becomes "1500.0",
            // without the currency format used elsewhere.
            this.pagare = this.pagare.replace("#IMPORTETOTAL", this.importeTotal + "");
            this.pagare = this.pagare.replace("#IMPORTEENLETRAS", this.importeEnLetras);

            int anio = 0, dia = 0, mes = 0;
            try {

                // Takes year, month and day from fixed positions, so fechaDocumento must start as
                // four-digit year, dash, two-digit month, dash, two-digit day; one is subtracted
                // from the month because Calendar months start at 0.
                anio = Integer.parseInt(this.fechaDocumento.substring(0, 4));
                mes = Integer.parseInt(this.fechaDocumento.substring(5, 7)) - 1;
                dia = Integer.parseInt(this.fechaDocumento.substring(8, 10));

            } catch (Exception e) {
                // On a short or non-numeric date the due date is counted from today instead.
                System.out.println("Excepcion: " + e.getMessage());
                anio = Calendar.getInstance().get(Calendar.YEAR);
                mes = Calendar.getInstance().get(Calendar.MONTH);
                dia = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            }

            final String DATE_FORMAT = "dd-MM-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            Calendar c1 = Calendar.getInstance();
            // Calendar.add rolls over month and year ends, so day 20 of a 30-day month plus 15
            // days lands on day 5 of the next month.
            c1.set(anio, mes, dia);
            c1.add(Calendar.DATE, this.auxdias);

            this.pagare = this.pagare.replace("#VENCIMIENTO", sdf.format(c1.getTime()));
            // With a printable pagaré the offset is 0, which leaves room for it at the bottom;
            // otherwise it is 44. Without a template file setVariables' value of 42 stays.
            this.ajusteAltura = pagare.length() > 0 && auxdias > 0 && tipocfd == 1 ? 0 : 44;
        }
        // The bottom margin shrinks as the footer moves down: 102 - 0 = 102 with a pagaré, 102 -
        // 44 = 58 or 102 - 42 = 60 without one. This must come before addPage because Header
        // already draws the column lines down to 190 + ajusteAltura.
        setAutoPageBreak(true, 102 - this.ajusteAltura);
        // Registers the {nb} alias that Footer prints; FPDF swaps it for the page count when the
        // document is written.
        aliasNbPages();  // Numero de paginas en el archivo
        addPage();  // Agregamos una pagina
        // Mexican Spanish locale: comma for thousands and point for decimals, so the quantity
        // pattern turns 1234.5 into "1,234.5000".
        Locale prefPaisMX = new Locale("es", "MX");
        DecimalFormat myFormatterCantidad = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
        myFormatterCantidad.applyPattern("###,###,##0.0000");
        DecimalFormat myFormatterPrecioUnitario = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
        myFormatterPrecioUnitario.applyPattern("$###,###,##0.000000");
        DecimalFormat myFormatterImportePartida = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
        myFormatterImportePartida.applyPattern("$###,###,##0.00");
        Ln(0.5f);
        for (int i = 0; i < partidas.length; i++) {
            cNDetalle d = partidas[i];
            // Cantidad, unidad, an empty description cell, precio and importe are written on one
            // row; each Cell moves the cursor right.
            Cell(columnWidths[0], 3.5f, myFormatterCantidad.format(d.getCantidad()), Position.RIGHTOF, Alignment.RIGHT);
            Cell(columnWidths[1], 3.5f, d.getUnidadMedida(), Position.RIGHTOF, Alignment.CENTER);
            Cell(columnWidths[2], 3.5f, "", Position.RIGHTOF, Alignment.RIGHT);
            Cell(columnWidths[3], 3.5f, myFormatterPrecioUnitario.format(d.getPrecioUnitario()), Position.RIGHTOF, Alignment.RIGHT);
            Cell(columnWidths[4], 3.5f, myFormatterImportePartida.format(d.getImportePartida()), Position.RIGHTOF, Alignment.RIGHT);
            // Goes back to the description column, 10 + 20 + 25 = 55, assuming the default left
            // margin of 10, so the wrapped text fills the blank cell left above.
            setX(10 + columnWidths[0] + columnWidths[1]);
            // MultiCell wraps within 100 units and leaves the cursor below the last wrapped line,
            // so the next item starts under the tallest cell of this row.
            MultiCell(columnWidths[2], 3.5f, d.getCodigo() + "      " + d.getConcepto(), null, Alignment.LEFT, false);
            //Si tiene nota en la linea imprimirla en una nueva linea
            if (!d.getNotaL().trim().equals("")) {
                // Width 0 makes the cell run to the right margin, putting the item note on a full
                // line of its own.
                Cell(0, 3.5f, d.getNotaL(), Position.NEXTLINE, Alignment.LEFT);
            }
        }
        Ln(4.0f);


        MultiCell(0.0f, 4.0f, nota, null, Alignment.LEFT, false);
        Ln(4.0f);
        setFontSize(7.0f);
        Cell(0.0f, 4.00f, "Cadena Original:", Position.NEXTLINE, Alignment.LEFT);
        // Cadena original and sello are long unbroken strings, so MultiCell with width 0 wraps
        // them across the whole page at 7-point text.
        MultiCell(0, 3f, cadenaOriginal, null, Alignment.LEFT, false);
        Ln();
        Cell(0.0f, 4.00f, "Sello Digital:", Position.NEXTLINE, Alignment.LEFT);
        MultiCell(0, 3f, selloDigital, null, Alignment.LEFT, false);
        Ln(7);
        MultiCell(0f, 3.0f, leyenda, null, Alignment.LEFT, false);

        // Must be cleared before output, because writing the file closes the last page and calls
        // Footer, which then adds the totals.
        haydetalle = false;
        output(new File(nombreArchivo));

        // With a non-empty FTP server name a second copy of the PDF is written into an "upload"
        // folder next to carpetaPortal.
        if (servidorFTP.length() > 0) {
            File carpetaRaiz = carpetaPortalFile.getParentFile();
            File carpetaUpload = new File(carpetaRaiz.getPath() + File.separatorChar + "upload");
            if (!carpetaUpload.exists()) {
                // mkdir creates only that one folder, so its parent must already exist.
                carpetaUpload.mkdir();
            }
            File archivo = new File(nombreArchivo);
            // Keeps only the file name, so the copy lands in upload under the same name as the
            // first file.
            output(new File(carpetaUpload.getPath() + File.separatorChar + archivo.getName()));
        }
    }

    /**
     * Called by FPDF each time a page is closed, including the last one during output. Positions
     * are fixed and shifted by ajusteAltura, so the totals block moves down by 44 when there is no
     * pagaré.
     */
    @Override
    public void Footer() {
        Locale prefPaisMX = new Locale("es", "MX");

        DecimalFormat myFormatterImportePartida = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
        // decimales of 3 prints totals with three decimals, for example "$1,500.000"; any other
        // value gives "$1,500.00".
        if (decimales == 3) {
            myFormatterImportePartida.applyPattern("$###,###,##0.000");
        } else {
            myFormatterImportePartida.applyPattern("$###,###,##0.00");
        }

        DecimalFormat myFormatterPctIva = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
        myFormatterPctIva.applyPattern("#0.00");

        try {
            Set<FontStyle> set = new TreeSet<>();
            set.add(FontStyle.BOLD);
            if (!haydetalle) {
                setFontSize(7.7f);
                // Starts the amount in words at 178 + ajusteAltura, for example 222 when no pagaré
                // is printed and the offset is 44.
                this.setY(178 + ajusteAltura);
                MultiCell(0.0f, 4.0f, "Importe en letras:\n" + this.importeEnLetras);

                setXY(59.0f, 193 + ajusteAltura);
                // Placed right of the rfc image inside the footer frame, 80 units wide, with the
                // emisor text on the line after the payment lines.
                MultiCell(80, 4, "Método de Pago:  " + tipoOperacion + "\nForma de Pago:  " + formaPago + "\n" + this.leyendaEmisor);
                // Totals column starts at 142; labels take 25.4 and values the next 25.4, ending
                // at 192.8.
                setXY(142f, 192 + ajusteAltura);
                setFont(null, set, 9);
                //Con retencion hay un renglon mas, por eso las celdas son mas bajas
                float alturaCelda = this.importeRetencion != 0 ? 4f : 5f;
                // Each label cell stays on the row and its value cell ends with NEXTLINE, so every
                // row must reset X to 142 before the next label.
                Cell(columnWidths[3], alturaCelda, "SUBTOTAL", null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                setFont(null, null, 8.5f);
                Cell(columnWidths[4], alturaCelda, myFormatterImportePartida.format(importeSubtotal), null, Position.NEXTLINE, Alignment.RIGHT, false, 0);
                setX(142f);
                setFont(null, set, 9);
                Cell(columnWidths[3], alturaCelda, "I.V.A. " + myFormatterPctIva.format(porcentajeIva) + "%", null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                setFont(null, null, 8.5f);
                Cell(columnWidths[4], alturaCelda, myFormatterImportePartida.format(importeIva), null, Position.NEXTLINE, Alignment.RIGHT, false, 0);
                // The retention row appears only for a non-zero amount; its percentage uses the
                // same two-decimal format as the IVA rate.
                if (this.importeRetencion != 0) {
                    setX(142f);
                    setFont(null, set, 9);
                    Cell(columnWidths[3], alturaCelda, "RETENCION " + myFormatterPctIva.format(porcentajeRetencion) + "%", null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                    setFont(null, null, 8.5f);
                    Cell(columnWidths[4], alturaCelda, myFormatterImportePartida.format(importeRetencion), null, Position.NEXTLINE, Alignment.RIGHT, false, 0);
                }
                setX(142f);
                setFont(null, set, 9);
                Cell(columnWidths[3], alturaCelda, "TOTAL", null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                setFont(null, null, 8.5f);
                Cell(columnWidths[4], alturaCelda, myFormatterImportePartida.format(importeTotal), null, Position.NEXTLINE, Alignment.RIGHT, false, 0);
            }

            //Recuadro del pie e imagen rfc
            setXY(10, 190 + ajusteAltura);
            Line(new Coordinate(getX(), getY()), new Coordinate(getX() + 48, getY()));
            Line(new Coordinate(getX() + 48, getY()), new Coordinate(getX() + 48, getY() + 19));
            Line(new Coordinate(getX() + 48, getY() + 19), new Coordinate(getX() + 195.9, getY() + 19));
            Line(new Coordinate(getX() + 195.9, getY()), new Coordinate(getX() + 195.9, getY() + 19));

            String strRFC = this.carpetaActual + File.separator + "rfc.png";
            File rfc = new File(strRFC);
            if (rfc.exists()) {
                //Calculo el aspect ratio
                ImageIcon imagen = new ImageIcon(strRFC);
                // Keeps the aspect ratio for a 45-unit width using integer math, so a 300 by 200
                // image gets a height of 200 * 45 / 300 = 30, and fractions are dropped.
                int alto = imagen.getIconHeight() * 45 / imagen.getIconWidth();
                try {
                    Image(strRFC, new Coordinate(10.0f, 193 + ajusteAltura), 45.0f, alto, ImageType.PNG, 0);
                } catch (IOException ex) {
                    // A failed image only prints a message, and the rest of the footer is still
                    // drawn.
                    System.out.println("No es posible poner la imagen " + strRFC + " el error fue\n" + ex.getMessage());
                }
            }

            //Info CFD
            setFont(null, null, 7);
            // Skips down past the frame and image before the centered text block.
            Ln(30);
            // pageNo gives the current page and "{nb}" is swapped for the total by the alias set
            // in creaArchivo.
            MultiCell(0.0f, 2.5f, "Este documento es una representación impresa de un CFD - Versión: " + versionCfd + " - Fecha: " + this.fechaDocumento + "- Año y Número de aprobación: " + this.anoAprobacion + " " + this.numAprobacion + "\n" + "www.proveedor-cfd.example  -  Certificado: " + this.noCertificado + "  -  www.facturacion-cfd.example\nSistema de facturación electrónica - CfdSuite / Estaciones\n" + "Página: " + pageNo() + "/{nb}", null, Alignment.CENTER, false);

            //Pagare
            Ln(2);
            // The pagaré prints only when the template was loaded, auxdias is positive and the
            // serie's type is 1; this uses the field tipoCfd, not the creaArchivo argument.
            if (!this.pagare.equals("") && auxdias > 0 && tipoCfd == 1) {
                setFont(null, set, 7);
                Cell(0.0f, 4f, "PAGARE", null, Position.NEXTLINE, Alignment.CENTER, true, 0);
                // The rounded box is a fixed 38 units tall and is drawn over the text that
                // follows, so a long template can run past it.
                RoundedRect(new Coordinate(10, this.getY()), 195.9f, 38, 1.5f, DrawMode.SHAPE);
                setFontSize(6.0f);
                Ln(0.5f);
                MultiCell(0.0f, 2.7f, this.pagare);
                setFont(null, null, 7);
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    //Cabecera del archivo PDF
    @Override
    public void Header() {
        String strLogo = this.carpetaActual + File.separator + "logo.png";
        String strLogo1 = this.carpetaActual + File.separator + "logo1.png";
        int lineHeight;
        File logo = new File(strLogo);
        File logo1 = new File(strLogo1);
        try {
            // Logo
            Set<FontStyle> set = new TreeSet<>();
            set.add(FontStyle.BOLD);
            setFont("Arial", set, 9);

            // logo.png goes at the top left with a fixed size of 35 by 27.88, whatever its real
            // proportions.
            if (logo.exists()) {

                try {
                    Image(strLogo, new Coordinate(10f, 10f), 35f, 27.88f, ImageType.PNG, 0);
                } catch (IOException ex) {
                    System.out.println("No es posible poner la imagen " + strLogo + "el error fue\n" + ex.getMessage());
                }

            }

            // A second logo at the right narrows the emisor text to 130 units starting at 43,
            // ending at 173 where the logo begins; without it the text spans 150 from 45.
            if (logo1.exists()) {
                //Calculo el aspect ratio
                ImageIcon imagen = new ImageIcon(strLogo1);
                // Same integer aspect-ratio math as the rfc image in Footer, here for a width of
                // 30.
                int alto = imagen.getIconHeight() * 30 / imagen.getIconWidth();
                try {
                    Image(strLogo1, new Coordinate(173f, 10f), 30f, alto, ImageType.PNG, 0);
                } catch (IOException ex) {
                    System.out.println("No es posible poner la imagen " + strLogo1 + "el error fue\n" + ex.getMessage());
                }

                setX(43f);
                MultiCell(130f, 7, nombreEmisor, null, Alignment.CENTER, false);
                setFontSize(7.5f);

                setX(43f);
                setFontStyle(null);
                MultiCell(130f, 3.5f, datosEmisor, null, Alignment.CENTER, false);
                // The gap before the document line is 6 here, 4 in the single-logo branch, and 2
                // when the expedition address adds lines.
                lineHeight = 6;
                // An empty country in the serie means there is no separate expedition address, so
                // that block is skipped.
                if (!paisExpedicion.equals("")) {
                    setX(43f);
                    setFontStyle(set);
                    Cell(130f, 3.5f, "DIRECCIÓN DE EXPEDICIÓN", Position.BELOW, Alignment.CENTER);
                    setFontStyle(null);
                    MultiCell(130.0f, 3.5f, direccionExpedicion, null, Alignment.CENTER, false);
                    lineHeight = 2;
                }
                setX(43f);
                setFontStyle(set);
                Cell(130f, 3.5f, "RÉGIMEN FISCAL:", Position.BELOW, Alignment.CENTER);
                setFontStyle(null);
                MultiCell(130f, 3.5f, regimenFiscal, null, Alignment.CENTER, false);
            } else {
                setX(45f);
                MultiCell(150f, 7, nombreEmisor, null, Alignment.CENTER, false);
                setFontStyle(null);
                setFontSize(7.5f);
                setX(45f);
                MultiCell(150f, 3.5f, datosEmisor, null, Alignment.CENTER, false);
                lineHeight = 4;
                if (!paisExpedicion.equals("")) {
                    setX(45f);
                    setFontStyle(set);
                    Cell(150f, 3.5f, "DIRECCIÓN DE EXPEDICIÓN", Position.BELOW, Alignment.CENTER);
                    setFontStyle(null);
                    MultiCell(150.0f, 3.5f, direccionExpedicion, null, Alignment.CENTER, false);
                    lineHeight = 2;
                }
                setX(45f);
                setFontStyle(set);
                Cell(150f, 3.5f, "RÉGIMEN FISCAL:", Position.BELOW, Alignment.CENTER);
                setFontStyle(null);
                MultiCell(150f, 3.5f, regimenFiscal, null, Alignment.CENTER, false);
            }
            Ln(lineHeight);

            // textoClavePemex is a single space when there is no key, so this 60-wide cell still
            // holds the row's place.
            Cell(60, 6, this.textoClavePemex, Position.RIGHTOF, Alignment.LEFT);
            setFontStyle(set);
            setFontSize(9);
            // Type 5 and 8 get their own titles; every other type prints as a factura.
            switch (tipoCfd) {
                case 5:
                    Cell(75, 6, "NOTA DE CRÉDITO No.    ", Position.RIGHTOF, Alignment.RIGHT);
                    break;
                case 8:
                    Cell(75, 6, "NOTA DE CARGO No.    ", Position.RIGHTOF, Alignment.RIGHT);
                    break;
                default:
                    Cell(75, 6, "FACTURA No.    ", Position.RIGHTOF, Alignment.RIGHT);
                    break;
            }


            setFontSize(10);
            // Draws a 60.8 by 12 box at the cursor, 60 + 75 to the right of the row start, split
            // in two by the line at 6; the folio goes in the top half.
            Line(new Coordinate(getX(), getY()), new Coordinate(getX() + 60.8, getY()));
            Line(new Coordinate(getX() + 60.8, getY()), new Coordinate(getX() + 60.8, getY() + 12));
            Line(new Coordinate(getX(), getY()), new Coordinate(getX(), getY() + 12));
            Line(new Coordinate(getX(), getY() + 12), new Coordinate(getX() + 60.8, getY() + 12));
            Line(new Coordinate(getX(), getY() + 6), new Coordinate(getX() + 60.8, getY() + 6));
            Cell(0.0f, 6, serie + " " + folioSat, null, Position.NEXTLINE, Alignment.CENTER, false, 0);
            // Goes back to x 70 so the 75-wide label ends at 145, where the box starts, and the
            // place of issue fills its lower half.
            setX(70.0f);
            setFontSize(9);
            Cell(75, 6, "LUGAR DE EXPEDICION", Position.RIGHTOF, Alignment.RIGHT);
            setFontStyle(null);
            setFontSize(7.5f);
            // CellFitScale shrinks the text when it is wider than the cell, so a long place name
            // stays inside the box.
            CellFitScale(0.0f, 6.0f, lugarExpedicion, null, Position.NEXTLINE, Alignment.CENTER, false, 0);
            Ln(2);
            setFontStyle(set);
            // fechaDocumento must contain a "T" between date and time, since the second part is
            // read without a check.
            String[] partesFecha = this.fechaDocumento.split("T");
            String fecha = partesFecha[0];
            String hora = partesFecha[1];
            Cell(98.0f, 6.0f, "FECHA:     " + fecha + "     HORA:     " + hora, null, Position.RIGHTOF, Alignment.LEFT, false, 0);
            Cell(0.0f, 6.0f, "R.F.C.:     " + rfcCliente, null, Position.NEXTLINE, Alignment.LEFT, false, 0);

//Datos del cliente
            Line(new Coordinate(getX(), getY()), new Coordinate(getX(), getY() + 5));
            Line(new Coordinate(getX() + 195.9, getY()), new Coordinate(getX() + 195.9, getY() + 5));
            Line(new Coordinate(getX(), getY()), new Coordinate(getX() + 195.9, getY()));
            //Etiqueta CLIENTE: a un lado del # de cliente
            Cell(0.0f, 5.0f, "CLIENTE: " + numCliente, null, Position.NEXTLINE, Alignment.LEFT, false, 0);
            setFontStyle(null);
            // Saves where the client block starts, because the height of the MultiCell depends on
            // how the address lines wrap; the side and bottom lines are drawn only after it ends.
            float X0 = getX(), Y0 = getY();
            // The leading spaces indent the name and address under the text that follows the
            // "CLIENTE:" label.
            MultiCell(0.0f, 3.5f, "                  " + nombreCliente + "\n                  " + direccionCliente + "\n                  " + coloniaCliente + "\n                  " + municipioCliente + "\n                  " + ubicacionCliente, null, Alignment.LEFT, false);

            Line(new Coordinate(X0, Y0), new Coordinate(X0, getY()));
            Line(new Coordinate(X0 + 195.9, Y0), new Coordinate(X0 + 195.9, getY()));
            Line(new Coordinate(X0, getY()), new Coordinate(X0 + 195.9, getY()));


            Ln(1);
            Line(new Coordinate(getX(), getY()), new Coordinate(getX() + 195.8, getY()));
            Line(new Coordinate(getX(), getY() + 5), new Coordinate(getX() + 195.8, getY() + 5));

            // Encabezado del detalle
            float dx = 0;
            // Draws a left border for each column at the running offsets 0, 20, 45, 145 and 170.4;
            // the line after the loop closes the right side at 195.8.
            for (int i = 0; i < columnWidths.length; i++) {
                Line(new Coordinate(getX() + dx, getY()), new Coordinate(getX() + dx, getY() + 5));
                dx += columnWidths[i];
            }
            Line(new Coordinate(getX() + dx, getY()), new Coordinate(getX() + dx, getY() + 5));
            Cell(columnWidths[0], 5f, "Cantidad", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(columnWidths[1], 5f, "Unidad de medida", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(columnWidths[2], 5f, "Descripción", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(columnWidths[3], 5f, "P. Unitario", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(columnWidths[4], 5f, "Importe", null, Position.NEXTLINE, Alignment.CENTER, false, 0);


            // Outer side lines run from below the headings down to 190 + ajusteAltura, the top of
            // the footer frame.
            Line(new Coordinate(10, getY()), new Coordinate(10, 190 + ajusteAltura));
            Line(new Coordinate(205.8, getY()), new Coordinate(205.8, 190 + ajusteAltura));


        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    //Variables que se pasan al PDF
    public void setVariables(cNEmisor oNEmisor, CFD cfd, cNSerie oNSerie, String cadenaOriginal, String selloDigital, String noCertificado) {

        // Place of issue comes first from the encabezado, then from the serie's municipio and
        // estado, then from the emisor's.
        String LugarExpedicion = cfd.encabezado.getLugarExpedicion().trim();
        if (LugarExpedicion == null || LugarExpedicion.equals("")) {
            LugarExpedicion = (oNSerie.getE_municipio() + ", " + oNSerie.getE_estado()).trim();
        }
        // When both serie parts are empty the joined text ", " trims to ",", which sends the
        // lookup on to the emisor.
        if (LugarExpedicion == null || LugarExpedicion.equals(",")) {
            LugarExpedicion = (oNEmisor.getMunicipio() + ", " + oNEmisor.getEstado()).trim();
        }


        //Encabezado 
        this.nombreCliente = cfd.encabezado.getNombreCliente();
        this.serie = cfd.encabezado.getSerie();
        this.numCliente = cfd.encabezado.getNumCliente();
        this.fechaDocumento = cfd.encabezado.getFechaDocumento();
        this.rfcCliente = cfd.encabezado.getRfcCliente();
        this.direccionCliente = cfd.encabezado.getCalle() + "  " + cfd.encabezado.getNumExterior() + "  " + cfd.encabezado.getNumInterior();
        this.lugarExpedicion = LugarExpedicion;
        this.folioSat = cfd.encabezado.getFolioSat();
        this.coloniaCliente = cfd.encabezado.getColonia();
        this.municipioCliente = cfd.encabezado.getMunicipio();
        this.ubicacionCliente = cfd.encabezado.getLocalidad() + "  " + cfd.encabezado.getEstado() + ", " + cfd.encabezado.getPais() + ", C.P. " + cfd.encabezado.getCodigoPostal();

        //Emisor
        this.nombreEmisor = oNEmisor.getNombre();
        // A non-empty station code is shown before the RFC, followed by a slash.
        String estacion = cfd.encabezado.getEs();
        if (!estacion.equals("")) {
            estacion += "  /  ";
        }
        this.datosEmisor = estacion + "RFC " + oNEmisor.getRfc() + "\n" + oNEmisor.getCalle();
        if (!oNEmisor.getNumexterior().equals("") || !oNEmisor.getNuminterior().equals("")) {
            this.datosEmisor += ", No. " + oNEmisor.getNumexterior() + " " + oNEmisor.getNuminterior();
        }
        this.datosEmisor += "\n";
        if (!oNEmisor.getColonia().equals("")) {
            this.datosEmisor += "COL. " + oNEmisor.getColonia() + "\n";
        }
        this.datosEmisor += oNEmisor.getMunicipio() + ", " + oNEmisor.getEstado() + "\n  C.P. " + oNEmisor.getCp() + ", " + oNEmisor.getPais() + "\nTEL/FAX:  " + oNEmisor.getTelefono() + "  " + oNEmisor.getFax();
        this.importeRetencion = cfd.encabezado.getImporteRetencion();
        this.regimenFiscal = cfd.encabezado.getRegimenFiscal();
        this.porcentajeRetencion = cfd.encabezado.getPorcentajeRetencion();
        this.importeSubtotal = cfd.encabezado.getImporteSubtotal();
        this.importeEnLetras = cfd.encabezado.getImporteTotalEnLetras();
        this.porcentajeIva = cfd.encabezado.getPorcentajeIva();
        this.selloDigital = selloDigital;
        this.cadenaOriginal = cadenaOriginal;
        this.numAprobacion = oNSerie.getNumaprobacion();
        this.anoAprobacion = oNSerie.getAnoaprobacion();
        this.noCertificado = noCertificado;
        this.importeIva = cfd.encabezado.getImporteIva();
        this.importeTotal = cfd.encabezado.getImporteTotal();
        this.nota = cfd.encabezado.getNota();
        // A single space keeps Header's cell non-empty when there is no key.
        this.textoClavePemex = (cfd.encabezado.getClaveClientePemex().equals("") ? " " : "CLAVE PEMEX: " + cfd.encabezado.getClaveClientePemex());
        this.formaPago = cfd.encabezado.getFormaPago();
        this.tipoCfd = oNSerie.getTipocfd();
        this.tipoOperacion = cfd.encabezado.getTipoOperacion();
        // The account ending is added to the payment method only when present.
        if (!cfd.encabezado.getNumCtaPago().isEmpty()) {
            this.tipoOperacion += " (número de cuenta con terminación " + cfd.encabezado.getNumCtaPago() + ")";
        }
        this.leyenda = cfd.encabezado.getLeyenda().replace("|", "\n");
        direccionExpedicion = oNSerie.getE_calle();
        if (!oNSerie.getE_numexterior().equals("") || !oNSerie.getE_numinterior().equals("")) {
            direccionExpedicion += " No. " + oNSerie.getE_numexterior() + " " + oNSerie.getE_numinterior();
        }
        if (!oNSerie.getE_colonia().equals("")) {
            direccionExpedicion += " COL. " + oNSerie.getE_colonia();
        }
        direccionExpedicion += " " + oNSerie.getE_localidad() + "\n" + oNSerie.getE_municipio() + ", " + oNSerie.getE_estado() + ", " + oNSerie.getE_pais() + ", C.P. " + oNSerie.getE_cp();
        this.paisExpedicion = oNSerie.getE_pais();

        //Anchos de columnas
        //el arreglo tiene 5 columnas
        columnWidths = new float[5];
        columnWidths[0] = 20.0f;
        columnWidths[1] = 25.0f;
        columnWidths[2] = 100.0f;
        columnWidths[3] = 25.4f;
        columnWidths[4] = 25.4f;
        // Set so every footer before the final output leaves out the totals.
        haydetalle = true;

        this.partidas = cfd.detalle;
        // Reset so a template read in creaArchivo is appended to an empty string.
        this.pagare = "";

        this.pagareCalle = cfd.encabezado.getCalle();
        this.pagareNoExterior = cfd.encabezado.getNumExterior();
        this.pagareNoInterior = cfd.encabezado.getNumInterior();
        this.pagareLocalidad = cfd.encabezado.getLocalidad();
        this.pagareEstado = cfd.encabezado.getEstado();
        this.pagarePais = cfd.encabezado.getPais();
        this.pagareCodigoPostal = cfd.encabezado.getCodigoPostal();
        // Default offset used when no pagaré template exists; creaArchivo replaces it with 0 or 44
        // when it finds one.
        this.ajusteAltura = 42;
        try {
            // A missing or non-numeric value gives 0 days, which also turns off printing of the
            // pagaré.
            this.auxdias = cfd.encabezado.getAuxdias() != null ? Integer.parseInt(cfd.encabezado.getAuxdias()) : 0;
        } catch (Exception e) {
            this.auxdias = 0;
        }
        this.referencia = cfd.encabezado.getReferencia();

        int anio = 0;
        try {
            anio = Integer.parseInt(this.fechaDocumento.substring(0, 4));

        } catch (Exception e) {
            System.out.println("Excepcion: " + e.getMessage());
            anio = Calendar.getInstance().get(Calendar.YEAR);
        }
        // Years up to the threshold print version 2.0, later ones 2.2; if the date can't be
        // parsed, the current year decides.
        this.versionCfd = (anio <= 2011) ? "2.0" : "2.2";
        this.leyendaEmisor = oNEmisor.getLeyenda();
        this.decimales = cfd.encabezado.getDecimales();

    }

    /**
     * Folder for logo.png, logo1.png and rfc.png; it must be set before the first page, since
     * Header builds paths from it.
     */
    void setCarpetaActual(String carpetaActual) {
        this.carpetaActual = carpetaActual;
    }
}
