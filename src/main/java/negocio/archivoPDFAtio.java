/*
 * Renders a tax document (invoice, credit note or charge note) as a PDF using the FPDF library's
 * page callbacks. setVariables must run first: it copies issuer, series and document data into
 * fields and fixes the five detail column widths. setCarpetaActual must also be called before
 * creaArchivo, because it gives the folder where Header and Footer look for their PNG images.
 * creaArchivo adds the first page, which triggers Header, then writes the line items, note,
 * original string, seal and legend, and saves the file. Drawing errors are appended to a monthly
 * text log through enviarLog rather than thrown.
 */
package negocio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import net.sourceforge.javafpdf.Alignment;
import net.sourceforge.javafpdf.Coordinate;
import net.sourceforge.javafpdf.FPDF;
import net.sourceforge.javafpdf.FontStyle;
import net.sourceforge.javafpdf.Format;
import net.sourceforge.javafpdf.ImageType;
import net.sourceforge.javafpdf.Orientation;
import net.sourceforge.javafpdf.Position;

/**
 * Subclassing FPDF lets the library call Header and Footer on each page, so every value they print
 * is kept in fields filled by setVariables.
 */
public class archivoPDFAtio extends FPDF {

    private String nombreEmisor;
    private String datosEmisor;
    private String paisExpedicion;
    private String direccionExpedicion;
    private String claveClientePemex;
    /**
     * Series document type read from oNSerie; Header maps 5 and 8 to the note titles and any other
     * value to the invoice title.
     */
    private int tipoCfd;
    private String serie;
    private String folioSat;
    /**
     * Expected as date, the letter T, then time; Header splits on T and enviarLog uses the first
     * seven characters.
     */
    private String fechaDocumento;
    private String rfcCliente;
    private String numCliente;
    private String nombreCliente;
    private String calleCliente;
    private String coloniaCliente;
    private String municipioCliente;
    private String localidadCliente;
    /**
     * Widths of the Cantidad, Unidad, Descripción, P. Unitario and Importe columns, set to 20, 12,
     * 100, 32 and 31.9, which sum to 195.9, the full row width used by every header line. Each
     * column's x position is 10 plus the widths to its left.
     */
    private float[] anchos;
    /**
     * True while line items are being written; Footer prints the amount in words, payment data and
     * totals only when this is false.
     */
    private boolean haydetalle;
    private String importeEnLetras;
    private cNDetalle[] partidas;
    private String nota;
    private String cadenaOriginal;
    private String selloDigital;
    private String metodoPago;
    private String formaPago;
    private double subtotal;
    private double porcentajeIva;
    private double importeIva;
    private double total;
    private int anoAprobacion;
    private int numAprobacion;
    private String noCertificado;
    private double importeRetencion;
    private double porcentajeRetencion;
    private String pagare;
    private String regimenFiscal;
    private String lugarExpedicion;
    private String numInterior;
    private String localidad;
    private String estado;
    private String pais;
    private String codigoPostal;
    private int auxiliar;
    private String leyenda;
    /**
     * Folder containing top_factura_atio.png, marca_agua_atio.png and rfc_atio.png.
     */
    private String carpetaActual;


    public archivoPDFAtio(Orientation orientation, float unidad, Format formato) {
        super(orientation, unidad, formato);
    }


    /**
     * Draws the fixed bottom area. The totals block appears only when haydetalle is false.
     * creaArchivo sets it false just before output, and the library's closing step calls Footer
     * for the final page, so the totals land on that page.
     */
    @Override
    public void Footer() {

        Locale prefPaisMX = new Locale("es","MX");
        // The "$" in the pattern is a literal and grouping uses the es-MX symbols, so 1234.5
        // prints as "$1,234.50".
        DecimalFormat myFormatterImporte = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        myFormatterImporte.applyPattern("$###,###,##0.00");
        DecimalFormat myFormatterPctIva = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        myFormatterPctIva.applyPattern("#0.00");

        setDrawColor(51,102,153);   // Color azul

        try {
            if(!haydetalle) {
                setXY(10,220);
                Set<FontStyle> set = new TreeSet<FontStyle>();
                set.add(FontStyle.BOLD);
                setFont("Arial", null, 7.7F);
                MultiCell(0, 4, "Importe en letras:\n"+importeEnLetras);
                setXY(59,235);
                MultiCell(80, 4, "Método de Pago:  "+this.metodoPago+"\nForma de Pago:  "+this.formaPago);

                // x = 10+20+12+100 = 142, so the labels fill the P. Unitario column and the
                // amounts fill the Importe column directly to their right.
                setXY(10+anchos[0]+anchos[1]+anchos[2],234);
                setFont("Arial", set, 9F);
                Cell(anchos[3], 5, "SUBTOTAL", Alignment.RIGHT);
                setFont(null, null, 8.5F);
                // Position.NEXTLINE returns the cursor to the left margin, which is why setX is
                // repeated before each following label.
                Cell(anchos[4], 5, myFormatterImporte.format(subtotal), Position.NEXTLINE, Alignment.RIGHT);

                setX(10+anchos[0]+anchos[1]+anchos[2]);
                setFont(null, set, 9F);
                Cell(anchos[3], 5, "I.V.A. "+myFormatterPctIva.format(porcentajeIva)+"%", Alignment.RIGHT);
                setFont(null, null, 8.5F);
                Cell(anchos[4], 5, myFormatterImporte.format(importeIva), Position.NEXTLINE, Alignment.RIGHT);
                setFont(null, set, 9F);
                setX(10+anchos[0]+anchos[1]+anchos[2]);
                Cell(anchos[3], 5, "TOTAL", Alignment.RIGHT);
                setFont(null, null, 8.5F);
                Cell(anchos[4], 5, myFormatterImporte.format(total), Position.NEXTLINE, Alignment.RIGHT);
            }

            // These three lines outline the area under the amount in words: across from x 10 to 58
            // at y 232, down to 251, then across to the right edge at 205.9.
            Line(new Coordinate(10, 232), new Coordinate(58, 232));
            Line(new Coordinate(58, 232), new Coordinate(58, 251));
            Line(new Coordinate(58, 251), new Coordinate(205.9f, 251));

            String rfcAtio = carpetaActual + File.separator + "rfc_atio.png";
            File rfc = new File(rfcAtio);
            if(rfc.exists()) {
                ImageIcon imagen = new ImageIcon(rfcAtio);
                // Integer arithmetic scales the height to a 45-unit width while keeping the aspect
                // ratio; a 300×100 pixel image gives 100*45/300 = 15.
                int alto = (imagen.getIconHeight() * 45) /  imagen.getIconWidth();
                try {
                    Image(rfcAtio, new Coordinate(10, 235), 45, alto, ImageType.PNG, 0);
                }
                catch(IOException ex) {
                    enviarLog("No es posible poner la imagen " + rfcAtio + ": el error fue\n" + ex.getMessage());
                }
            }
            else {
                enviarLog("No se ha encontrado el archivo: " + rfcAtio);
            }

            setFont(null, null, 7F);
            setY(258.5f);
            MultiCell(0,3.5f,"Régimen fiscal: "+ regimenFiscal+"\nLugar de expedición: "+this.lugarExpedicion,null, Alignment.CENTER , false);

                    // {nb} is the alias registered by aliasNbPages in creaArchivo, so the library
                    // replaces it with the total page count when the document is closed.
                    MultiCell(0,2.5f,"Este documento es una representación impresa de un CFD - Versión: 2.2 - Fecha: "+fechaDocumento
                            +"- Año y Número de aprobación: "
                            +anoAprobacion+" "+ numAprobacion+ "\n"
                            + "www.emisor-cfd.example  -  Certificado: "
                            + noCertificado+"  -  www.facturacion-cfd.example"
                            +"\nSistema de facturación electrónica - FacturaPro / GestorPlus\nPágina: "
                            + this.pageNo()+"/{nb}" ,null, Alignment.CENTER, false );

        }
        catch (IOException ex) {
            // Errors from cells or lines end the footer early but are only logged, so the file is
            // still produced.
            enviarLog("Error al crear el footer del PDF: " + ex.getMessage());
        }
    }


    /**
     * Runs on each new page. It draws the banner and watermark images, the document title with
     * series and folio, the date/RFC row, the boxed client address and the detail column headings.
     * It then draws the vertical frame lines down to the footer.
     */
    @Override
    public void Header() {

        String nombreTopFactura = carpetaActual +File.separator+"top_factura_atio.png";
        String marcaAguaAtio = carpetaActual +File.separator+"marca_agua_atio.png";
        File topFacturaFile = new File(nombreTopFactura);
        File marcaAguaFile = new File(marcaAguaAtio);

        String etiquetaContrato = "";
        String etiquetaPedido = "";
        String titulo = "";

        try {
            Set<FontStyle> set = new TreeSet<FontStyle>();
            set.add(FontStyle.BOLD);
            setFont("Arial", set, 10);

            if(topFacturaFile.exists()) {
                ImageIcon imagen = new ImageIcon(nombreTopFactura);
                // Height is scaled so the banner spans the full 195.9 width; a 1000×150 pixel
                // image gives 29.385 units.
                float alto = (imagen.getIconHeight() * 195.9f) / imagen.getIconWidth();  //Siempre consevando la proporción del ancho....
                try {
                    Image(nombreTopFactura, new Coordinate(10, 10), 195.9f, alto, ImageType.PNG, 0);
                }
                catch(IOException ex) {
                    enviarLog("Error al poner la imagen " + nombreTopFactura + ex.getMessage());
                }
            }
            else {
                enviarLog("No existe el archivo " + nombreTopFactura);
            }

            if(marcaAguaFile.exists()) {
                ImageIcon imagen = new ImageIcon(marcaAguaAtio);
                // Same proportional scaling for the watermark at a 120-unit width, placed around
                // the middle of the page.
                float alto = (imagen.getIconHeight() * 120.0f) / imagen.getIconWidth();  //Siempre consevando la proporción del ancho....
                try {
                    Image(marcaAguaAtio, new Coordinate(40, 150), 120, alto, ImageType.PNG, 0);
                }
                catch(IOException ex) {
                    enviarLog("Error al poner la imagen " + marcaAguaAtio + ex.getMessage());
                }
            }
            else {
                enviarLog("No existe el archivo " + marcaAguaAtio);
            }

            // Marcamos el tipo de documento y el folio con su serie (la serie y el folio en rojo)
            setXY(165, 22);
            setTextColor(51, 102, 153);   // Color azul

            // Credit (5) and charge (8) notes reference the customer's order and our invoice,
            // while every other type uses order and contract labels.
            switch(tipoCfd) {
                case 5: titulo = "NOTA DE CRÉDITO"; etiquetaPedido = "SU ORDEN No.:"; etiquetaContrato = "NUESTRA FACTURA No.:"; break;
                case 8: titulo = "NOTA DE CARGO"; etiquetaPedido = "SU ORDEN No.:"; etiquetaContrato = "NUESTRA FACTURA No.:";break;
                default: titulo = "FACTURA"; etiquetaPedido = "PEDIDO:"; etiquetaContrato = "CONTRATO:";
            }

            // Position.BELOW keeps the same x, so the series and folio print directly under the
            // title in the same 35-wide box.
            Cell(35, 9, titulo, Position.BELOW, Alignment.CENTER);


            setTextColor(255, 0, 0);//rojo
            setFontSize(12);
            // Red, larger text for series and folio; the colour is reset to black right after so
            // the later text is not affected.
            Cell(35, 9, serie+" "+folioSat, Position.NEXTLINE, Alignment.CENTER);

            setTextColor(0, 0, 0);// negro

            Ln(14);




                // Color de las líneas...:
                setDrawColor(51,102,153);   // Color azul
                setFontSize(7.5f);

                // Manejo de la fecha y tiempo:
                String[] partesFecha = fechaDocumento.split("T");
                // Requires a T in fechaDocumento; without one, indexing partesFecha[1] throws
                // ArrayIndexOutOfBoundsException before any row is drawn.
                String fecha = partesFecha[0];
                String hora = partesFecha[1];

                // Top and bottom of a 6-high row, then dividers at offsets 0, 53, 88, 136 and
                // 195.9, the last being 53+35+48+59.9.
                Line(new Coordinate(getX(),getY()), new Coordinate(getX()+195.9, getY()));
                Line(new Coordinate(getX(),getY()+6), new Coordinate(getX()+195.9, getY()+6));

                Line(new Coordinate(getX(),getY()), new Coordinate(getX(), getY()+6));
                Line(new Coordinate(getX()+53,getY()), new Coordinate(getX()+53, getY()+6));
                Line(new Coordinate(getX()+53+35,getY()), new Coordinate(getX()+53+35, getY()+6));
                Line(new Coordinate(getX()+53+35+48,getY()), new Coordinate(getX()+53+35+48, getY()+6));
                Line(new Coordinate(getX()+53+35+48+59.9,getY()), new Coordinate(getX()+53+35+48+59.9, getY()+6));

                // The cells only write text; the borders come from the lines drawn above, so cell
                // widths and divider offsets must be changed together.
                Cell(53, 6, "FECHA: "+fecha + "   HORA:  "+hora, Position.RIGHTOF);
                Cell(36, 6, "R.F.C.:     "+rfcCliente, Position.RIGHTOF);
                Cell(48, 6, etiquetaPedido, Position.RIGHTOF);
                Cell(59.9f, 6, etiquetaContrato, Position.NEXTLINE);

            setTextColor(0, 0, 0);// negro

            Line(new Coordinate(getX(), getY()), new Coordinate(getX()+195.9, getY()));
            Line(new Coordinate(getX(),getY()), new Coordinate(getX(), getY()+5));
            Line(new Coordinate(getX()+195.9,getY()), new Coordinate(getX()+195.9, getY()+5));

            Cell(0, 5, "CLIENTE: "+numCliente, Position.NEXTLINE);
            setFont(null, null, 7.5F);
            String cliente = "                  "+nombreCliente+"\n"
                             +"                  "+calleCliente+"\n"
                             +"                  "+coloniaCliente+"\n"
                             +"                  "+municipioCliente+"\n"
                             +"                  "+localidadCliente;
            // The start y is saved before MultiCell because the address height depends on how many
            // lines wrap, and the side borders must span from here to the resulting y.
            float y1 = getY();
            MultiCell(0,3.5f,cliente);

            // El Rectángulo para los datos del cliente:
            Line(new Coordinate(getX(), y1), new Coordinate(getX(), getY()));   // Borde izquiero
            Line(new Coordinate(getX()+195.9, y1), new Coordinate(getX()+195.9, getY()));    // Borde derecho
            Line(new Coordinate(getX(), getY()), new Coordinate(getX()+195.9, getY()));        // Borde inferior

            Ln(1);
            Line(new Coordinate(getX(), getY()), new Coordinate(getX()+195.9, getY()));
            Line(new Coordinate(getX(),getY()+5), new Coordinate(getX()+195.9, getY()+5));

            Line(new Coordinate(getX(),getY()), new Coordinate(getX(), getY()+5));
            // Heading dividers reuse the anchos prefix sums, keeping them aligned with the detail
            // cells written by creaArchivo and the totals in Footer.
            Line(new Coordinate(getX()+anchos[0],getY()), new Coordinate(getX()+anchos[0], getY()+5));
            Line(new Coordinate(getX()+anchos[0]+anchos[1],getY()), new Coordinate(getX()+anchos[0]+anchos[1], getY()+5));
            Line(new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2],getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2], getY()+5));
            Line(new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3],getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3], getY()+5));
            Line(new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3]+anchos[4],getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3]+anchos[4], getY()+5));

            Cell(anchos[0], 5, "Cantidad", Alignment.CENTER);
            Cell(anchos[1], 5, "Unidad", Alignment.CENTER);
            Cell(anchos[2], 5, "Descripción", Alignment.CENTER);
            Cell(anchos[3], 5, "P. Unitario", Alignment.CENTER);
            Cell(anchos[4], 5, "Importe", Position.NEXTLINE, Alignment.CENTER);

            setTextColor(0, 0, 0);// negro


            // Líneas equivalentes a las "los lados" del footer, pero están aquí porque en este punto conocemos la altura final del detalle..
            Line(new Coordinate(10, getY()), new Coordinate(10, 232));
            Line(new Coordinate(205.9f, getY()), new Coordinate(205.9f, 251));
        
        }
        catch (IOException ex) {
            enviarLog("Error al crear el header: " + ex.getMessage());
        }
    }


    /**
     * Builds the whole document and writes it to nombreArchivo; setVariables and setCarpetaActual
     * must already have been called. carpetaPortal and servidorFTP are not read here.
     */
    public void creaArchivo(String nombreArchivo, String carpetaPortal, String servidorFTP) throws IOException {

        // Breaks pages 60 units above the bottom so detail rows never overlap the footer area;
        // each automatic break calls Footer and Header again.
        setAutoPageBreak(true,60);
        // Must come before content that uses {nb}, so Footer's page counter can be resolved.
        aliasNbPages();
        // The first page triggers Header, which reads fechaDocumento, anchos and carpetaActual.
        addPage();
        Ln(0.5f);

        Locale prefPaisMX = new Locale("es","MX");
        DecimalFormat myFormatterCantidad = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        // Quantities use four decimals and unit prices six, so 3 prints as "3.0000" and 12.5 as
        // "$12.500000".
        myFormatterCantidad.applyPattern("###,###,##0.0000");

        DecimalFormat myFormatterPrecioUnitario = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        myFormatterPrecioUnitario.applyPattern("$###,###,##0.000000");

        DecimalFormat myFormatterImportePartida = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        myFormatterImportePartida.applyPattern("$###,###,##0.00");
        
        cNDetalle partida;
        
        // Una línea por partida; el concepto se escribe después en su columna
        for(int indice = 0; indice < partidas.length; indice++) {
            partida = partidas[indice];
            // The five cells share one row with the description left blank; the concept is written
            // afterwards because it may wrap onto several lines.
            Cell(anchos[0], 3.5f, myFormatterCantidad.format(partida.getCantidad()), Alignment.CENTER);
            Cell(anchos[1], 3.5f, partida.getUnidadMedida(), Alignment.CENTER);
            Cell(anchos[2], 3.5f, "");
            Cell(anchos[3], 3.5f, myFormatterPrecioUnitario.format(partida.getPrecioUnitario()), Alignment.RIGHT);
            Cell(anchos[4], 3.5f, myFormatterImportePartida.format(partida.getImportePartida()), Alignment.RIGHT);
            // Returns to x = 10+20+12 = 42, the start of the Descripción column, so MultiCell
            // wraps the concept inside its 100-wide column and leaves the cursor below the tallest
            // part of the row.
            setX(10+anchos[0]+anchos[1]);
            MultiCell(anchos[2], 3.5f, partida.getConcepto());
            // getNotaL must not be null; a non-empty item note spans the full width under its row.
            if( ! partida.getNotaL().equals("")) {
                MultiCell(0,3.5f,partida.getNotaL());
            }
        }

        // Finalmente la NOTA
        Ln(4);
        // The header-level note is printed after the detail rather than in the header.
        MultiCell(0, 4, nota,null, Alignment.LEFT ,false );

        // Finalmente la CADENA ORIGINAL y el SELLO DIGITAL:
        Ln(4);

        setFont("Arial", null, 7F);
        Cell(0, 4, "Cadena Original:", Position.NEXTLINE);
        // Original string and seal are long unbroken texts, so MultiCell at height 3 wraps them
        // across the full width.
        MultiCell(0,3,cadenaOriginal,null, Alignment.LEFT ,false );

        Ln();
        Cell(0, 4, "Sello Digital:", Position.NEXTLINE);
        MultiCell(0,3,selloDigital,null, Alignment.LEFT ,false );

        Ln(7);
        MultiCell(0, 4, leyenda,null, Alignment.LEFT ,false );


        // Las páginas siguientes ya llevan los totales en el footer
        haydetalle = false;

        output(new File(nombreArchivo));


    }



    /**
     * Copies every printed value out of the issuer, document and series objects so Header and
     * Footer can draw without them. Nested accessors such as cfd.encabezado must be non-null.
     */
    public void setVariables(cNEmisor oNEmisor, CFD cfd, cNSerie oNSerie, String cadenaOriginal, String selloDigital, String noCertificado) {

        nombreEmisor = oNEmisor.getNombre();
        // Built as a multi-line block: name/RFC line, street and numbers, colony,
        // municipality/state/ZIP, and phone/fax.
        datosEmisor = cfd.encabezado.getEs()+"  /  RFC "+oNEmisor.getRfc()+"\n"
                      +oNEmisor.getCalle()+",  No. "+oNEmisor.getNumexterior() + " " + oNEmisor.getNuminterior()+"\n"
                      +oNEmisor.getColonia()+"\n"
                      +oNEmisor.getMunicipio()+", "+oNEmisor.getEstado()+",  C.P. "+oNEmisor.getCp()
                      +"\nTEL/FAX:  "+oNEmisor.getTelefono()+"  "+oNEmisor.getFax();

        paisExpedicion = oNSerie.getE_pais();
        direccionExpedicion = oNSerie.getE_calle() + " No. "+ oNSerie.getE_numexterior() + " " + oNSerie.getE_numinterior() + " "+ oNSerie.getE_colonia() + " " + oNSerie.getE_localidad()
                            +"\n"+ oNSerie.getE_municipio() + ", " + oNSerie.getE_estado() +", "+ oNSerie.getE_pais() + ", C.P. " + oNSerie.getE_cp();

        claveClientePemex = cfd.encabezado.getClaveClientePemex();
        tipoCfd = oNSerie.getTipocfd();
        serie = cfd.encabezado.getSerie();
        folioSat = cfd.encabezado.getFolioSat();
        fechaDocumento = cfd.encabezado.getFechaDocumento();
        rfcCliente = cfd.encabezado.getRfcCliente();
        numCliente = cfd.encabezado.getNumCliente();
        nombreCliente = cfd.encabezado.getNombreCliente();
        // Street, exterior and interior numbers are joined with double spaces; empty parts leave
        // extra spaces but no placeholder text.
        calleCliente = cfd.encabezado.getCalle()+"  "+ cfd.encabezado.getNumExterior()+"  "+cfd.encabezado.getNumInterior();
        coloniaCliente = cfd.encabezado.getColonia();
        municipioCliente = cfd.encabezado.getMunicipio();
        localidadCliente = cfd.encabezado.getLocalidad()+"  "+ cfd.encabezado.getEstado()+", "+cfd.encabezado.getPais()+", C.P. "+cfd.encabezado.getCodigoPostal();

        // These widths are shared by the column headings, the detail rows and the footer totals;
        // changing one moves all three.
        anchos = new float[5];
        anchos[0] = 20;
        anchos[1] = 12;
        anchos[2] = 100;
        anchos[3] = 32;
        anchos[4] = 31.9f;

        // Reset to true on each call so the footer totals stay off until creaArchivo finishes the
        // detail.
        haydetalle = true;
        importeEnLetras = cfd.encabezado.getImporteTotalEnLetras();
        partidas = cfd.detalle;
        nota = cfd.encabezado.getNota();    // es a nivel encabezado pero aparece después del detalle en la plantilla...
        this.cadenaOriginal = cadenaOriginal;
        this.selloDigital = selloDigital;
        metodoPago = cfd.encabezado.getTipoOperacion();
        // With an account number, the payment method becomes, for example, "Transferencia (número
        // de cuenta con terminación 1234)"; an empty one leaves it unchanged.
        if(! cfd.encabezado.getNumCtaPago().isEmpty()) {
            metodoPago = metodoPago +" (número de cuenta con terminación "+ cfd.encabezado.getNumCtaPago()+")";
        }
        formaPago = cfd.encabezado.getFormaPago();

        subtotal = cfd.encabezado.getImporteSubtotal();
        porcentajeIva = cfd.encabezado.getPorcentajeIva();
        importeIva = cfd.encabezado.getImporteIva();
        total = cfd.encabezado.getImporteTotal();
        anoAprobacion = oNSerie.getAnoaprobacion();
        numAprobacion = oNSerie.getNumaprobacion();
        this.noCertificado = noCertificado;
        importeRetencion = cfd.encabezado.getImporteRetencion();
        porcentajeRetencion = cfd.encabezado.getPorcentajeRetencion();
        pagare = "";
        regimenFiscal = cfd.encabezado.getRegimenFiscal();
        // Aux
        numInterior = cfd.encabezado.getNumInterior();
        localidad = cfd.encabezado.getLocalidad();
        estado = cfd.encabezado.getEstado();
        pais = cfd.encabezado.getPais();
        codigoPostal = cfd.encabezado.getCodigoPostal();
        auxiliar = 42;

        // Pipe characters in the stored legend become line breaks when the legend is printed.
        leyenda = cfd.encabezado.getLeyenda().replace("|", "\n");
        // Falls back in two steps. An empty expedition place is replaced by the series locality
        // and state. If both of those are empty, that gives ", ", trimmed to ",", which selects
        // the issuer's locality and state instead.
        String LugarExpedicion = cfd.encabezado.getLugarExpedicion().trim();
        if(LugarExpedicion == null || LugarExpedicion.equals("")) {
            LugarExpedicion = (oNSerie.getE_localidad() + ", " + oNSerie.getE_estado()).trim();
        }
        if(LugarExpedicion == null || LugarExpedicion.equals(",")) {
            LugarExpedicion = (oNEmisor.getLocalidad() + ", " + oNEmisor.getEstado()).trim();
        }
        lugarExpedicion = LugarExpedicion;
    }



    /**
     * Appends one timestamped line to logs/log_yyyyMM.txt, where the month comes from
     * fechaDocumento, so messages are grouped by document month rather than current date. Needs
     * fechaDocumento set and at least seven characters long.
     */
    private void enviarLog(String mensaje) {

        FileWriter fstream = null;
        try {
            File carpeta = new File("logs");
            if(! carpeta.exists()) {
                carpeta.mkdirs();
            }
            // The second FileWriter argument appends, so repeated runs add to the same monthly
            // file; "yyyy-MM" becomes "yyyyMM".
            fstream = new FileWriter("logs" + File.separatorChar + "log_" + fechaDocumento.substring(0,7).replace("-", "") + ".txt", true);
            BufferedWriter out = new BufferedWriter(fstream);

            Calendar cal = Calendar.getInstance();
            int minuto = cal.get(Calendar.MINUTE);
            int segundo = cal.get(Calendar.SECOND);
            // The hour is not padded but minutes and seconds are, so 9 h 5 min 7 s prints as
            // 9:05:07.
            String hora = cal.get(Calendar.HOUR_OF_DAY) + ":" + (minuto < 10 ? "0" + minuto : minuto) + ":" + (segundo < 10 ? "0" + segundo : segundo);
            out.write("[" + hora + "] - " + mensaje + "\r\n");

            //Close the output stream
            out.close();
        } catch (IOException ex) {
            // Failures writing the log go to java.util.logging and are not rethrown, so a logging
            // problem never stops PDF generation.
            Logger.getLogger(archivoPDFAtio.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (fstream != null) {
                    fstream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(archivoPDFAtio.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Set before creaArchivo, because addPage calls Header at once and Header builds its image
     * paths from this value.
     */
    public void setCarpetaActual(String carpetaActual) {
        this.carpetaActual = carpetaActual;
    }
}
