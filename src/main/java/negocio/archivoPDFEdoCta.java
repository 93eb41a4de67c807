/*
 * Renders a fuel account statement, or a credit or debit note depending on the series type, as a
 * PDF drawn with FPDF. The caller runs setCarpetaActual and setVariables first, then creaArchivo.
 * Header and Footer read those fields whenever FPDF opens or closes a page. creaArchivo groups the
 * detail rows by station key and prints each group with bold subtotals, then the grand totals, the
 * collection summary, the payment method, the balance, the original string and the digital seal.
 * It writes the file and, when an FTP server name is given, writes a second copy into an "upload"
 * folder.
 */
package negocio;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;

import net.sourceforge.javafpdf.Alignment;
import net.sourceforge.javafpdf.Coordinate;
import net.sourceforge.javafpdf.FPDF;
import net.sourceforge.javafpdf.FontStyle;
import net.sourceforge.javafpdf.Format;
import net.sourceforge.javafpdf.ImageType;
import net.sourceforge.javafpdf.Orientation;
import net.sourceforge.javafpdf.Position;
import net.sourceforge.javafpdf.ScaleMode;


/**
 * FPDF subclass that holds every value of one document in fields. The page callbacks Header and
 * Footer read those fields, so setVariables must have filled them before the first addPage.
 */
class  archivoPDFEdoCta extends FPDF
{
    /**
     * Full table width, equal to the sum of the twelve column widths in anchos
     * (20+18+28+28.5+24.4+27+5×19+18.5 = 259.4). With the 10-unit left edge this puts the right
     * frame at x = 269.4.
     */
    private static float anchoMaximoDeCeldas = 259.4f;

    /**
     * Folder searched for logo1.png and rfc.png by Header and Footer.
     */
    private String carpetaActual;

    private String nombreEmisor, datosEmisor, paisExpedicion, direccionExpedicion;
    private int tipoCfd;
    private String serie, folioSat, fechaDocumento, rfcCliente, numCliente,nombreCliente, calleCliente,
    coloniaCliente,  municipioCliente,localidadCliente, leyenda;
    /**
     * Column widths of the detail table, shared by the headings in Header and the rows in
     * creaArchivo so that they line up.
     */
    private float anchos[];
    /**
     * Detail rows of the document. The station grouping helpers scan this array on every call.
     */
    private cNDetalle partidas[];
    private String version;
    private int anoAprobacion, numAprobacion;
    private String noCertificado, importeEnLetras;
    /**
     * Collection summary as a flat array, read in records of five fields each.
     */
    private String resumen[];
    private String saldo, cadenaOriginal, selloDigital;
    private String tipoOperacion;
    private String regimenFiscal;
    private String lugarExpedicion;

    /**
     * Passes orientation, unit and page format straight to FPDF. Fields stay unset until
     * setVariables runs.
     */
    archivoPDFEdoCta(Orientation orientation, float unit, Format format)
    {
        super(orientation, unit, format);
    }

    /**
     * Must be set before addPage, since Header builds image paths from it and a null folder yields
     * a path that does not exist.
     */
    void setCarpetaActual(String carpetaActual)
    {
        this.carpetaActual = carpetaActual;
    }

    /**
     * Copies and pre-formats emitter, series and document data into fields. Every later drawing
     * step reads these fields instead of the source objects.
     */
    void setVariables(cNEmisor oNEmisor, CFD cfd, cNSerie oNSerie, String cadenaOriginal, String selloDigital, String noCertificado)
    {
        this.nombreEmisor = oNEmisor.getNombre();

        // Line breaks in this block become separate lines when Header prints it with MultiCell.
        this.datosEmisor = "RFC " + oNEmisor.getRfc() + "\n"
              + oNEmisor.getCalle() + ", " + " No. " + oNEmisor.getNumexterior() + " " + oNEmisor.getNuminterior()
              + " " + oNEmisor.getColonia() + "\n"
              + oNEmisor.getMunicipio() + ", " + oNEmisor.getEstado() + ", "
              + " C.P. " + oNEmisor.getCp() + "\n"
              + "TEL/FAX:  " + oNEmisor.getTelefono() + "  " + oNEmisor.getFax();

        // Header skips the expedition address block when this country value is empty.
        this.paisExpedicion = oNSerie.getE_pais();
        this.direccionExpedicion = oNSerie.getE_calle() + " No. " + oNSerie.getE_numexterior() + " " +
                                   oNSerie.getE_numinterior() + " COL. " + oNSerie.getE_colonia() + " " +
                                   oNSerie.getE_localidad() + "\n" +
                                   oNSerie.getE_municipio() + ", " + oNSerie.getE_estado() + ", " +
                                   oNSerie.getE_pais() + ", C.P. " + oNSerie.getE_cp();

        this.tipoCfd = oNSerie.getTipocfd();
        this.serie = cfd.encabezado.getSerie();
        this.folioSat = cfd.encabezado.getFolioSat();
        this.fechaDocumento = cfd.encabezado.getFechaDocumento();
        this.rfcCliente = cfd.encabezado.getRfcCliente();
        this.numCliente = cfd.encabezado.getNumCliente();
        this.nombreCliente = cfd.encabezado.getNombreCliente();
        this.calleCliente = cfd.encabezado.getCalle() + "  " + cfd.encabezado.getNumExterior() +
                "  " + cfd.encabezado.getNumInterior();
        this.coloniaCliente = cfd.encabezado.getColonia();
        this.municipioCliente = cfd.encabezado.getMunicipio();
        this.localidadCliente =  cfd.encabezado.getLocalidad() + "  " + cfd.encabezado.getEstado() + ", " +
                cfd.encabezado.getPais() + ", C.P. " + cfd.encabezado.getCodigoPostal();
        // Pipes in the legend become line breaks so that MultiCell prints one legend line per
        // segment.
        this.leyenda = cfd.encabezado.getLeyenda().replace("|", "\n");

        // Twelve widths, one per detail column from TARJETA to TIP. OPE. Changing one shifts every
        // later column in both the headings and the rows.
        this.anchos = new float[12];
        this.anchos[0] = 20f;
        this.anchos[1] = 18f;
        this.anchos[2] = 28f;
        this.anchos[3] = 28.5f;
        this.anchos[4] = 24.4f;
        this.anchos[5] = 27.0f;
        this.anchos[6] = 19.0f;
        this.anchos[7] = 19.0f;
        this.anchos[8] = 19.0f;
        this.anchos[9] = 19.0f;
        this.anchos[10] = 19.0f;
        this.anchos[11] = 18.5f;

        this.partidas = cfd.detalle;

        // Takes the year from the first four characters of the document date to pick the CFD
        // version shown in the footer. If parsing fails, the current year is used. A date starting
        // "2011" gives "2.0", and any later year gives "2.2".
        int anio;
        try
        {
            anio = Integer.parseInt(this.fechaDocumento.substring(0,4));
        }
        catch (Exception e)
        {
            System.out.println("Excepcion: " + e.getMessage());
            Calendar cal = Calendar.getInstance();
            anio = cal.get(Calendar.YEAR);
        }
        this.version = (anio<=2011)? "2.0" : "2.2";

        this.anoAprobacion = oNSerie.getAnoaprobacion();
        this.numAprobacion = oNSerie.getNumaprobacion();
        this.noCertificado = noCertificado;

        this.importeEnLetras = cfd.encabezado.getImporteTotalEnLetras();
        // The -1 limit keeps trailing empty fields, so a record whose last columns are blank still
        // fills its five slots. For example, "a|b|c||" splits into five elements rather than
        // three.
        this.resumen = cfd.encabezado.getResumenDeCobranza().split("\\|", -1);
        this.saldo = cfd.encabezado.getSaldo();

        this.cadenaOriginal = cadenaOriginal;
        this.selloDigital = selloDigital;

        this.tipoOperacion = cfd.encabezado.getTipoOperacion();
        // The account suffix is appended only when an account number is present. Otherwise the
        // method text stays as given.
        if (!cfd.encabezado.getNumCtaPago().isEmpty())
            this.tipoOperacion += " (número de cuenta con terminación " +cfd.encabezado.getNumCtaPago() +")";
        this.regimenFiscal = cfd.encabezado.getRegimenFiscal();

        // Place of issue falls back in order: the document's own value, then the series locality
        // and state, then the emitter locality and state. When both series parts are empty, the
        // concatenation ", " trims to ",", and that is the value that triggers the emitter
        // fallback.
        String LugarExpedicion = cfd.encabezado.getLugarExpedicion().trim();
        if (LugarExpedicion==null ||LugarExpedicion.equals(""))
            LugarExpedicion = (oNSerie.getE_localidad() + ", " + oNSerie.getE_estado()).trim();
        if (LugarExpedicion==null ||LugarExpedicion.equals(","))
            LugarExpedicion = (oNEmisor.getLocalidad()+ ", " + oNEmisor.getEstado()).trim();

        this.lugarExpedicion = LugarExpedicion;

    }

    /**
     * Lays out the body after setVariables has filled the fields, then writes the PDF to
     * nombreArchivo. carpetaPortal is used only to locate the upload folder for the optional
     * second copy.
     */
    void creaArchivo(final String nombreArchivo, final String carpetaPortal, final String servidorFTP) throws IOException
    {
        // The 30-unit bottom margin makes automatic breaks happen before rows reach the footer
        // image and text area.
        setAutoPageBreak(true, 30.0f);
        // Registers the total-pages alias, so the "{nb}" in the footer text is replaced with the
        // final page count.
        aliasNbPages();
         // Opening the page runs Header, which draws the document heading and the column titles
         // before the first row.
         addPage();

        // One representative row per distinct station key, in order of first appearance. Each one
        // opens a station group below.
        ArrayList row_estacion = seleccionaDistinto();
        String t0, t1, t2;
        String temp[];

        // Row height shared by station lines, detail rows, subtotals and summary lines.
        float alturaFila = 3.5f;

        Iterator it = row_estacion.iterator();
        cNDetalle partida;
        double suma_cantidad;
        double suma_importe;
        double suma_iva;
        double suma_total;
        // Grand totals add up the per-station sums, which are still multiplied by 100. They are
        // divided only at print time.
        double suma_total_general = 0;
        double suma_importe_general = 0;
        double suma_cantidad_general = 0;
        double suma_iva_general = 0;
        Locale prefPaisMX = new Locale("es","MX");
        // Mexican Spanish number format with two fixed decimals. For example, 1234.5 prints as
        // "1,234.50" and 0 as "0.00".
        DecimalFormat myFormatterImportePartida = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        myFormatterImportePartida.applyPattern("###,###,##0.00");

        // Starts empty and gains BOLD at the first station subtotal, then stays bold. The grand
        // total and the TOTALES summary rows reuse it, so with no stations those rows print in
        // regular style.
        Set<FontStyle> set = new TreeSet<FontStyle>();

        while (it.hasNext())
        {
            partida = (cNDetalle) it.next();
            String estacion = partida.getClaveestacion();
            // The station key holds up to three pipe-separated parts: a code, a name and a SIIC
            // value. Missing parts print as empty text.
            temp = estacion.split("\\|");
            t0 = (temp.length>0)? temp[0] : "";
            t1 = (temp.length>1)? temp[1] : "";
            t2 = (temp.length>2)? temp[2] : "";
            Cell(anchos[0], alturaFila, t0, null, Position.RIGHTOF, Alignment.LEFT, false, 0);
            // The station name spans the vehicle, plates and date columns (18 + 28 + 28.5 = 74.5).
            Cell(anchos[1] + anchos[2] + anchos[3], alturaFila, t1, null, Position.RIGHTOF, Alignment.LEFT, false, 0); 
                       
            Cell(anchos[4], alturaFila, "IVA " + partida.getPct_iva() + "%", null, Position.RIGHTOF, Alignment.LEFT, false, 0);
            Cell(anchos[5] + anchos[6], alturaFila, "SIIC: " + t2, null, Position.RIGHTOF, Alignment.LEFT, false, 0);
            Cell(anchos[7]+anchos[8], alturaFila, "RFC: " + partida.getRfc(), null, Position.RIGHTOF, Alignment.LEFT, false, 0);
            Ln();

            // Collects every row of this station, keeping their order in partidas.
            ArrayList result_2 = seleccionaPartidasPorEstacion(estacion);
            Iterator it2 = result_2.iterator();
            suma_cantidad = 0;
            suma_importe = 0;
            suma_iva = 0;
            suma_total = 0;
            while (it2.hasNext())
            {
                cNDetalle row_detalle = (cNDetalle) it2.next();

                // The card field carries card, vehicle and plates separated by pipes, and these
                // fill the first three columns.
                temp = row_detalle.getNumtarjeta().split("\\|");
                t0 = (temp.length>0)? temp[0] : "";
                t1 = (temp.length>1)? temp[1] : "";
                t2 = (temp.length>2)? temp[2] : "";

                Cell(anchos[0], alturaFila, t0, null, Position.RIGHTOF, Alignment.CENTER, false, 0);
                Cell(anchos[1], alturaFila, t1, null, Position.RIGHTOF, Alignment.CENTER, false, 0);
                // CellFit squeezes long plates text horizontally so it stays within its 28-unit
                // column.
                CellFit(anchos[2], alturaFila, t2, null, Position.RIGHTOF, Alignment.CENTER, false, 0, ScaleMode.HORIZONTAL, false);
                Cell(anchos[3], alturaFila, row_detalle.getFechahora(), null, Position.RIGHTOF, Alignment.CENTER, false, 0);
                Cell(anchos[4], alturaFila, row_detalle.getFoliooperacion(), null, Position.RIGHTOF, Alignment.CENTER, false, 0);
                Cell(anchos[5], alturaFila, "(" + row_detalle.getCodigo() + ")" + row_detalle.getConcepto(), null, Position.RIGHTOF, Alignment.LEFT, false, 0);
                Cell(anchos[6], alturaFila, myFormatterImportePartida.format(row_detalle.getPrecioUnitario()) , null, Position.RIGHTOF, Alignment.RIGHT, false, 0); 
                Cell(anchos[7], alturaFila, myFormatterImportePartida.format(row_detalle.getCantidad()), null, Position.RIGHTOF, Alignment.RIGHT, false, 0); 
                Cell(anchos[8], alturaFila, myFormatterImportePartida.format(row_detalle.getImportePartida()), null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                Cell(anchos[9], alturaFila, myFormatterImportePartida.format(row_detalle.getIva()), null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                Cell(anchos[10], alturaFila, myFormatterImportePartida.format(row_detalle.getImporteTotal()), null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                Cell(anchos[11], alturaFila, "Tarjeta", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
                Ln();


                // Las sumas se acumulan multiplicadas por 100 y se dividen al imprimir
                suma_cantidad += row_detalle.getCantidad() * 100;
                suma_importe += row_detalle.getImportePartida() * 100;
                suma_iva += row_detalle.getIva() * 100;
                suma_total += row_detalle.getImporteTotal() * 100;
            }
            // Per-station sums are still multiplied by 100 here, so the grand totals use the same
            // scale.
            suma_cantidad_general += suma_cantidad;
            suma_importe_general += suma_importe;
            suma_iva_general += suma_iva;
            suma_total_general += suma_total;
            
            // Subtotal rows are bold. Adding BOLD again on later stations leaves the set
            // unchanged.
            set.add(FontStyle.BOLD);
            setFont("Arial", set, 7.5f);            
            // The quantity subtotal spans columns 0 to 7 (183.9 units) and is right-aligned, so it
            // ends under the CANTIDAD column. The next three cells fall under IMPORTE, IVA and
            // TOTAL.
            Cell(anchos[0] + anchos[1] + anchos[2] + anchos[3] + anchos[4] + anchos[5] + anchos[6] + anchos[7], alturaFila, myFormatterImportePartida.format(suma_cantidad/100), null, Position.RIGHTOF, Alignment.RIGHT, false, 0); 
            Cell(anchos[8], alturaFila, myFormatterImportePartida.format(suma_importe/100) , null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
            Cell(anchos[9], alturaFila,  myFormatterImportePartida.format(suma_iva/100), null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
            Cell(anchos[10], alturaFila, myFormatterImportePartida.format(suma_total/100), null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
            Ln();
            // Returns to regular style so the next station's rows are not bold.
            setFontStyle(null);
        }
        
        // Bold again for the grand total line, if at least one station set it.
        setFontStyle(set);

        // Blank spacer over the card and vehicle columns, so the label starts at the plates
        // column.
        Cell((anchos[0] + anchos[1]), alturaFila, "", Position.RIGHTOF);
        Cell((anchos[2] + anchos[3] + anchos[4]), alturaFila, "TOTAL GENERAL", Position.RIGHTOF);
        Cell((anchos[5] + anchos[6]), alturaFila, ">>>>>>>>>>>>>>>>>>>>>>", Position.RIGHTOF);
        Cell(anchos[7], alturaFila,myFormatterImportePartida.format(suma_cantidad_general/100), Position.RIGHTOF, Alignment.RIGHT);
        Cell(anchos[8], alturaFila, myFormatterImportePartida.format(suma_importe_general/100), Position.RIGHTOF, Alignment.RIGHT);
        Cell(anchos[9], alturaFila, myFormatterImportePartida.format(suma_iva_general/100), Position.RIGHTOF, Alignment.RIGHT);
        Cell(anchos[10], alturaFila, myFormatterImportePartida.format(suma_total_general/100), Position.RIGHTOF, Alignment.RIGHT);
        Ln();

        // Width 0 extends the cell to the right margin, centring the amount in words across the
        // page.
        Cell(0, alturaFila, importeEnLetras, Position.NEXTLINE, Alignment.CENTER);

        Ln();
        Cell(0, alturaFila, "RESUMEN", Position.NEXTLINE, Alignment.LEFT);
        // Horizontal rule from the current position across the full table width.
        Line(new Coordinate(getX(), getY()), new Coordinate(getX()+ anchoMaximoDeCeldas, getY()));
        // Widths for the summary columns. The zero width lets OBSERVACIONES reach the right
        // margin.
        float[] anchosResumen = {25f, 50f, 25f, 0f, 50f};
        Cell(anchosResumen[0], alturaFila, "FECHA", Position.RIGHTOF,Alignment.LEFT);
        Cell(anchosResumen[1], alturaFila, "CONCEPTO", Position.RIGHTOF,Alignment.LEFT);
        Cell(anchosResumen[2], alturaFila, "IMPORTE", Position.RIGHTOF,Alignment.LEFT);
        // NEXTLINE ends the heading row, so the following rule sits under it.
        Cell(anchosResumen[3], alturaFila, "OBSERVACIONES", Position.NEXTLINE,Alignment.LEFT);
        Line(new Coordinate(getX(), getY()), new Coordinate(getX()+ anchoMaximoDeCeldas, getY()));


        setFontStyle(null);
        // Walks the summary five fields at a time. A trailing group of fewer than five is ignored.
        // For example, 12 elements print the records starting at 0 and 5, and the last two
        // elements are dropped.
        for (int i=0; i+4<resumen.length; i+=5)
        {
            // The fifth field is never printed. It only marks a record as the TOTALES line, which
            // is drawn bold and then reset.
            if ("TOTALES".equals(resumen[i+4]))
                setFontStyle(set);

            Cell(anchosResumen[0], alturaFila, resumen[i], Position.RIGHTOF);
            Cell(anchosResumen[1], alturaFila, resumen[i+1], Position.RIGHTOF);
            Cell(anchosResumen[2], alturaFila, resumen[i+2], Position.RIGHTOF, Alignment.RIGHT);
            Cell(anchosResumen[3], alturaFila, resumen[i+3], Position.NEXTLINE);

            if ("TOTALES".equals(resumen[i+4]))
                setFontStyle(null);
        }
        // The payment method includes the account suffix that setVariables may have appended.
        Cell(0, alturaFila, "Método de pago: "+ tipoOperacion, Position.NEXTLINE,Alignment.LEFT);
        Line(new Coordinate(getX(), getY()), new Coordinate(getX() + anchoMaximoDeCeldas, getY()));
        Cell(0, alturaFila, saldo, Position.NEXTLINE, Alignment.CENTER);
        Line(new Coordinate(getX(), getY()), new Coordinate(getX() + anchoMaximoDeCeldas, getY()));

        // A null family keeps the current font family and only changes the size to 7.
        setFont(null, null, 7);
        Cell(0, 4f, "Cadena Original:", Position.NEXTLINE,Alignment.LEFT);
        // MultiCell wraps the long original string over as many 3-unit lines as it needs.
        MultiCell(0, 3f, this.cadenaOriginal, null,Alignment.LEFT, false);
        Ln();
        Cell(0, 4f, "Sello Digital:", Position.NEXTLINE,Alignment.LEFT);
        MultiCell(0, 3f, this.selloDigital, null,Alignment.LEFT, false);

        File carpetaPortalFile = new File(carpetaPortal);
        // The primary copy always goes to nombreArchivo.
        output(new File(nombreArchivo));

        // A non-empty server name triggers a second copy in an "upload" folder next to the portal
        // folder. For example, a portal at raiz/portal gives raiz/upload/ plus the file's name.
        if (servidorFTP.length() > 0)
        {
            File carpetaRaiz = carpetaPortalFile.getParentFile();
            File carpetaUpload = new File(carpetaRaiz.getPath() + File.separatorChar + "upload");
            // mkdir creates only the last folder level, so the parent of the portal folder must
            // already exist.
            if (!carpetaUpload.exists())
                carpetaUpload.mkdir();

                File tempFile = new File(nombreArchivo);
                output(new File(carpetaUpload.getPath() + File.separatorChar + tempFile.getName()));
      
        }
    }

    /**
     * FPDF calls this at the end of each page. It draws the optional rfc.png at the lower left and
     * the centred legal text with the page number.
     */
    public void Footer()
    {
        try
        {
            String strRFC = carpetaActual + File.separator + "rfc.png";
            File rfc = new File(strRFC);
            if (rfc.exists())
            {
                ImageIcon imagen = new ImageIcon(strRFC);
                // Scales the image to 45 units wide and keeps its aspect ratio with integer
                // arithmetic. For example, a 300×200 image gives a height of 200×45/300 = 30.
                int alto = imagen.getIconHeight() * 45 /imagen.getIconWidth();
                try
                {
                   Image(strRFC, new Coordinate(10, 187.0f), 45,alto, ImageType.PNG, 0);
                }
                catch (IOException ex)
                {
                    System.out.println("No es posible poner la imagen " + strRFC + " el error fue\n" + ex.getMessage());
                }
            }


            setFont("Arial", null, 7.0f);
            // A negative y is measured from the bottom of the page. Shifting x by 45 starts the
            // text to the right of the image column.
            setXY(getX()+45,-15.0f);
            // The "{nb}" placeholder becomes the total page count through the alias registered in
            // creaArchivo.
            MultiCell(0,2.5f, "Este documento es una representación impresa de un CFD - Versión: " + version + " - Fecha: " + fechaDocumento + " - Año y Número de aprobación: " + anoAprobacion + " " + numAprobacion + "\n" +
                "www.proveedor-uno.example  -  Certificado: " + this.noCertificado + "  -  www.proveedor-dos.example" +
                "\nSistema de facturación electrónica - EmisorDigital / GestorEstaciones"+
                "\nPágina: " + pageNo() + "/{nb}", null,Alignment.CENTER, false);
        }
        catch (IOException ex)
        {
            System.out.println("Error al escribir el método footer: " + ex.getMessage());
        }
        
     
    }

    /**
     * FPDF calls this on each addPage. It draws the logo, the emitter block, the document title
     * and folio, the date and client boxes, the legend, the detail column headings and fixed frame
     * lines down to the footer area.
     */
    public void Header()
    {
        try
        {
            String strLogo1 = carpetaActual + File.separator + "logo1.png";
            File logo1 = new File(strLogo1);
            if (logo1.exists())
            {
                ImageIcon imagen = new ImageIcon(strLogo1);
                // The logo is scaled to 35 units wide with its aspect ratio kept, using the same
                // integer formula as in Footer.
                int alto = imagen.getIconHeight() * 35 / imagen.getIconWidth();
                try
                {
                    Image(strLogo1, new Coordinate(10.0f, 10.0f)  , 35, alto, ImageType.PNG, 0);
                }
                catch (IOException ex)
                {
                    System.out.println("No es posible poner la imagen " + strLogo1 + "el error fue\n" + ex.getMessage());
                }
            }

                
            Set<FontStyle> set = new TreeSet<FontStyle>();
            set.add(FontStyle.BOLD);
            setFont("Arial", set, 9.0f);
            // x = 45 keeps the emitter text clear of the logo drawn from x = 10 with a 35-unit
            // width.
            setX(45);
            MultiCell(0,7,this.nombreEmisor, null, Alignment.CENTER, false);

            setFont(null, null, 7.5f);
            setX(45);
            MultiCell(0,3.5f,this.datosEmisor, null, Alignment.CENTER, false);
            
            // Gap above the title row: 4 units normally, 2 when the expedition address block has
            // already pushed the text down.
            float ym = 4;
            if (!this.paisExpedicion.equals(""))
            {
                setX(45);
                setFont(null, set, 7.5f);
                Cell(0, 3.5f, "DIRECCIÓN DE EXPEDICIÓN:", null, Position.BELOW, Alignment.CENTER, false, 0);
                setFont(null, null, 7.5f);
                MultiCell(0,3.5f, this.direccionExpedicion, null, Alignment.CENTER, false);
                ym = 2;
            }
            setX(45);
            setFont(null, set, 7.5f);
            Cell(0, 3.5f, "RÉGIMEN FISCAL:", null, Position.BELOW, Alignment.CENTER, false, 0);
            setFont(null, null, 7.5f);
            MultiCell(0,3.5f, this.regimenFiscal, null, Alignment.CENTER, false);

            float y0 = getY();

            setXY(10,y0 + ym);

            setFont(null, set, 9.0f);
            // Series type 5 prints a credit note title and 8 a debit note title. Any other value
            // prints the fuel account statement title.
            switch (this.tipoCfd)
            {
                case 5:
                    Cell(75, 6, "NOTA DE CRÉDITO No.    ", null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                    break;
                case 8:
                    Cell(75, 6, "NOTA DE CARGO No.    ", null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
                    break;
                default:
                    Cell(75, 6, "ESTADO DE CUENTA DE COMBUSTIBLE No.    ", null, Position.RIGHTOF, Alignment.RIGHT, false, 0);
            }
            setFont(null, set, 10.0f);
            // Box around the serie and folio cell. It starts after the 75-unit label, so 75 +
            // 184.4 reaches the full table width of 259.4.
            float anchoDeCelda = 184.4f;
            Line(new Coordinate(getX(), getY() ), new Coordinate(getX()+ anchoDeCelda, getY()));
            Line(new Coordinate(getX() + anchoDeCelda, getY()), new Coordinate(getX() + anchoDeCelda, getY()+ 6.0f));
            Line(new Coordinate(getX(), getY()), new Coordinate(getX(), getY()+ 6.0f));
            Line(new Coordinate(getX(), getY() + 6.0f), new Coordinate(getX() + anchoDeCelda, getY() + 6.0f));
            Cell(0, 6, serie + " " + folioSat, null, Position.NEXTLINE, Alignment.CENTER, false, 0);
            Ln(2.0f);
            
            setFontSize(7.5f);
            // Splits an ISO-style value such as "AAAA-MM-DDThh:mm:ss" into date and time, which
            // print in separate parts of the first cell.
            String[] partesFecha = this.fechaDocumento.split("T");
            String fecha = partesFecha[0];
            String hora = partesFecha[1];

            // Vertical separators at 75 and 115 divide the date, RFC and place-of-issue cells,
            // which are 75, 40 and the remainder wide.
            anchoDeCelda = 75.0f;
            Line(new Coordinate(getX(), getY()), new Coordinate(getX()+ anchoMaximoDeCeldas, getY()));
            Line(new Coordinate(getX()+ anchoMaximoDeCeldas, getY()), new Coordinate(getX() + anchoMaximoDeCeldas, getY()+ 6.0f));
            Line(new Coordinate(getX() + anchoDeCelda + 40.0f, getY()), new Coordinate(getX() + anchoDeCelda + 40.0f, getY() + 6.0f));
            Line(new Coordinate(getX(), getY()), new Coordinate(getX(), getY()+ 6.0f));
            Line(new Coordinate(getX() + anchoDeCelda, getY()), new Coordinate(getX() + anchoDeCelda, getY()+ 6.0f));
            Cell(75, 6, "FECHA:     " + fecha + "     HORA:     " + hora, null, Position.RIGHTOF, Alignment.LEFT, false, 0);
            Cell(40, 6, "R.F.C.:     " + this.rfcCliente, null, Position.RIGHTOF, Alignment.LEFT, false, 0);
            Cell(0, 6, "LUGAR DE EXPEDICION:     " + this.lugarExpedicion, null, Position.NEXTLINE, Alignment.LEFT, false, 0);
            Line(new Coordinate(getX(), getY()), new Coordinate(anchoMaximoDeCeldas + getX(), getY()));
            Line(new Coordinate(getX() + anchoMaximoDeCeldas, getY()), new Coordinate(getX() + anchoMaximoDeCeldas, getY()+ 5.0f));
            Line(new Coordinate(getX(), getY()), new Coordinate(getX(), getY()+ 5.0f));
            Cell(0, 5, "CLIENTE: " + this.numCliente, null, Position.NEXTLINE, Alignment.LEFT, false, 0);
            setFont(null, null, 7.5f);
            // Remembers the top of the client block, so the side borders below span however many
            // lines MultiCell wraps.
            y0 = getY();
            // Leading spaces indent the client lines beneath the "CLIENTE:" label.
            MultiCell(0,3.5f, "                  " + nombreCliente  + "\n"
                + "                  " + calleCliente + " " + coloniaCliente + "\n"
                + "                  " + municipioCliente + " " + localidadCliente, null, Alignment.LEFT, false);          

            Line(new Coordinate(getX(), getY()), new Coordinate(anchoMaximoDeCeldas + getX(), getY()));
            Line(new Coordinate(getX(), y0), new Coordinate(getX(), getY()));
            Line(new Coordinate(getX()+ anchoMaximoDeCeldas, y0), new Coordinate(getX() + anchoMaximoDeCeldas , getY()));

            Ln(1.0f);
            setFontSize(8.5f);
            MultiCell(0, 4, this.leyenda, null, Alignment.CENTER, false);

            setFontSize(7.5f);
            Cell(0, 4, "DETALLE DE CONSUMOS", null, Position.NEXTLINE, Alignment.LEFT, false, 0);

            Set<FontStyle> setItalico = new TreeSet<FontStyle>();
            setItalico.add(FontStyle.ITALIC);
            setFont(null, setItalico, 7.5f);
            Line(new Coordinate(getX(), getY()), new Coordinate(anchoMaximoDeCeldas + getX(), getY()));
            Line(new Coordinate(getX(), getY()), new Coordinate(getX(), getY()+ 5.0f));
            Line(new Coordinate(getX()+ anchoMaximoDeCeldas, getY()), new Coordinate(getX() + anchoMaximoDeCeldas, getY()+ 5.0f));
            // Headings use the same anchos as the rows in creaArchivo, so every title sits over
            // its column.
            Cell(anchos[0], 5, "TARJETA", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[1], 5, "VEHÍCULO", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[2], 5, "PLACAS", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[3], 5, "FECHA HORA", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[4], 5, "DESPACHO", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[5], 5, "PRODUCTO", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[6], 5, "PRECIO", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[7], 5, "CANTIDAD", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[8], 5, "IMPORTE", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[9], 5, "IVA", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[10], 5, "TOTAL", null, Position.RIGHTOF, Alignment.CENTER, false, 0);
            Cell(anchos[11], 5, "TIP. OPE.", null, Position.NEXTLINE, Alignment.CENTER, false, 0);
            Line(new Coordinate(getX(), getY()), new Coordinate(anchoMaximoDeCeldas + getX(), getY()));

            // Later body rows start in regular style. creaArchivo changes the style only for
            // subtotals and totals.
            setFont(null, null, 7.5f);

            // Fixed outline of the body: the left edge runs down to 185 and steps right to 57,
            // leaving room for the footer image drawn at (10, 187) with width 45. It then goes
            // down to 211, across to 269.4 (10 + 259.4) and back up the right edge.
            Line(new Coordinate(10, getY()), new Coordinate(10, 185.0f));
            Line(new Coordinate(10, 185.0f), new Coordinate(57.0f, 185.0f));
            Line(new Coordinate(57.0f, 185.0f), new Coordinate(57.0f, 211.0f));
            Line(new Coordinate(57.0f, 211.0f), new Coordinate(269.4, 211.0));
            Line(new Coordinate(269.4, getY()), new Coordinate(269.4, 211.0));
        }
        catch (IOException ex)
        {
            System.out.println("Error al escribir el método Header: " + ex.getMessage());
        }
    }

    /**
     * Draws a rectangle from two opposite corners by building the other two corners from their
     * mixed x and y values.
     */
    private void marco2(Coordinate esquina1, Coordinate esquina2)
    {
        Coordinate esquina3 = new Coordinate(esquina2.getX(), esquina1.getY());
        Coordinate esquina4 = new Coordinate(esquina1.getX(), esquina2.getY());
        Line(esquina1, esquina3);
        Line(esquina3, esquina2);
        Line(esquina2, esquina4);
        Line(esquina4, esquina1);
    }

    /**
     * Keeps the first row of each distinct station key in array order. Later rows with a seen key
     * are skipped through a linear indexOf on the list of chosen keys.
     */
    private ArrayList seleccionaDistinto()
    {
        ArrayList retorno = new ArrayList();
        ArrayList escogidas = new ArrayList();

        for (int i=0; i<partidas.length; i++)
        {
            if (escogidas.indexOf(partidas[i].getClaveestacion()) == -1)
            {
                retorno.add(partidas[i]);
                escogidas.add(partidas[i].getClaveestacion());
            }
        }
        return retorno;
    }

    /**
     * Returns the rows whose station key equals the given one, in their original order. An unknown
     * key gives an empty list.
     */
    private ArrayList seleccionaPartidasPorEstacion(String estacion)
    {
        ArrayList retorno = new ArrayList();
        for (int i=0; i<partidas.length; i++)
        {
            if (partidas[i].getClaveestacion().equals(estacion))
                retorno.add(partidas[i]);
        }
        return retorno;
    }
}
