/*
 * Renders a printed electronic invoice (CFD) as a PDF on top of the javafpdf FPDF class.
 * setVariables copies emitter, series and document data into fields, and setCarpetaActual names
 * the folder that holds the PNG artwork. creaArchivo then opens the first page, writes one row per
 * line item followed by the note, original chain, digital seal and legend, and saves the file.
 * FPDF calls Header and Footer for each page, and both read the same fields, so the two setters
 * must run before creaArchivo. The hayDetalle flag, shared by creaArchivo and Footer, keeps the
 * totals block out of every footer except the one drawn while output closes the document.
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
 * Extends FPDF so that the library calls the Header and Footer overrides back whenever a page is
 * opened or finished.
 */
public class archivoPDFTecsien extends FPDF{
    //-------------------------------------------------------------------------------------
    private String nombreEmisor;       private String datosEmisor;           private String paisExpedicion;
    private String direccionExpedicion;        private String claveClientePemex;
    /**
     * Header uses this to pick the title and reference labels: 5 and 8 select the two note
     * layouts, and any other value selects the invoice layout.
     */
    private int tipoCfd;              private String serie;                 private String folioSat;
    /**
     * Expected as a date and a time joined by 'T'. Header splits on it, and enviarLog takes its
     * first seven characters for the log name, so it must be set before either runs.
     */
    private String fechaDocumento;
    //-------------------------------------------------------------------------------------
    private String rfcCliente;        private String numCliente;       private String nombreCliente;
    private String calleCliente;          private String coloniaCliente;      private String municipioCliente;
    private String ubicacionCliente;
    //-------------------------------------------------------------------------------------
    private float[] anchos;           private boolean hayDetalle;          private String importeEnLetras;
    /**
     * Line items copied from the CFD detail; creaArchivo writes one row for each element, in array
     * order.
     */
    private cNDetalle partidas[];     private String Nota;                  private String CadenaOriginal;
    private String SelloDigital;      private String metodoPago;   private String formaPago;
    private double subtotal;          private double porcentajeIva;
    private double importeIva;          private double total;
    //-------------------------------------------------------------------------------------
    private int anoAprobacion;          private int numAprobacion;       private String noCertificado;
    private double importeRetencion;      private double porcentajeRetencion;   private String pagare;
    //-------------------------------------------------------------------------------------
    private String regimenFiscal;   private String LugarExpedicion;
    //-------------------------------------------------------------------------------------
    private String NumInterior;           private String Localidad;              private String Estado;
    private String Pais;                 private String CodigoPostal;
    //-------------------------------------------------------------------------------------
    private int contadorAux;
    /**
     * Legend text, already holding line breaks where the source had '|'.
     */
    private String leyenda;
    /**
     * Folder searched for the PNG images. If it is never set, the string concatenation produces
     * paths that begin with "null".
     */
    private String carpetaActual;

    /**
     * Passes orientation, unit and page format straight to FPDF; every hard-coded coordinate in
     * this class is in that unit.
     */
    public archivoPDFTecsien(Orientation orientation, float unidad, Format formato){
    super(orientation, unidad, formato);
    }

  /**
   * Called by FPDF when a page is finished. When hayDetalle is false it first writes the amount in
   * words, the payment method and form, and the subtotal, VAT and total. It then always draws the
   * image box, the tax regime, the place of issue and a centered block with the date, approval
   * data, certificate and page counter.
   */
  @Override public void Footer() {
      //******************************************************************************************************************
      //***************                          FOOTER DEL COMPROBANTE                ***********************************
      //******************************************************************************************************************
      Locale prefPaisMX = new Locale("es", "MX");
      // Amounts print with a dollar sign, comma grouping and two decimals, so 1234.5 becomes
      // $1,234.50. The VAT rate prints with two decimals, so 16 becomes 16.00.
      DecimalFormat myFormatterImporte = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
      myFormatterImporte.applyPattern("$###,###,##0.00");
      DecimalFormat myFormatterPctIva = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
      myFormatterPctIva.applyPattern("#0.00");
      setDrawColor(51,102,153);
      
    // creaArchivo clears the flag just before output, and the last page's footer is drawn while
    // output closes the document, so the totals appear only on the final page. Footers run earlier
    // by page breaks still see the true value that setVariables set.
    try{  if (!hayDetalle) {
             setXY(10,220);
             Set<FontStyle> set = new TreeSet<>(); set.add(FontStyle.BOLD);
             setFont("Arial", null, 7.7f);
             MultiCell(0,4, "Importe en letras:\n"+ importeEnLetras);
             
             setXY(59,235);
             MultiCell(80,4, "M\u00e9todo de Pago:  " + metodoPago + "\nForma de Pago:  " + formaPago);
             
             // With the widths from setVariables, x = 10 + 20 + 12 + 100 = 142, so the labels sit
             // under the unit-price column and the amounts under the last column, in line with the
             // item rows.
             setXY(10+anchos[0]+anchos[1]+anchos[2] , 234);
             setFont("Arial", set , 9.0f);  Cell(anchos[3], 5, "SUBTOTAL", Alignment.RIGHT);
             // NEXTLINE sends the cursor back to the left margin, which is why each following
             // label calls setX again.
             setFont(null, null , 8.5f);    Cell(anchos[4], 5, myFormatterImporte.format(subtotal), Position.NEXTLINE, Alignment.RIGHT);
             
             setX(10+anchos[0]+anchos[1]+anchos[2]);
             setFont(null, set , 9.0f);     Cell(anchos[3], 5, "I.V.A. "+myFormatterPctIva.format(porcentajeIva)+"%", Alignment.RIGHT);
             setFont(null, null , 8.5f);    Cell(anchos[4], 5, myFormatterImporte.format(importeIva), Position.NEXTLINE, Alignment.RIGHT);
             
             setFont(null, set , 9.0f);     setX(10+anchos[0]+anchos[1]+anchos[2]); Cell(anchos[3], 5, "TOTAL", Alignment.RIGHT);
             setFont(null, null , 8.5f);    Cell(anchos[4], 5, myFormatterImporte.format(total), Position.NEXTLINE, Alignment.RIGHT);
         }
         //....................................................................................................................
         //...................  RECUADRO DE LA IMAGEN DEL RFC
         Line(new Coordinate(10, 232), new Coordinate(58, 232));
         Line(new Coordinate(58, 232), new Coordinate(58, 251));
         Line(new Coordinate(58, 251), new Coordinate(205.9f, 251));
         //...................  DIBUJAMOS LA IMAGEN DEL RFC
        String rfcTecsien = carpetaActual+File.separator+"rfc_tecsien.png";
        File rfc =new File(rfcTecsien);
        // A missing image is only logged, and the rest of the footer still prints.
        if (rfc.exists()){
            ImageIcon imagen = new ImageIcon(rfcTecsien);
            int ancho = 45;
            // Scales the height to keep the aspect ratio at a width of 45; integer division
            // truncates, so a 300 by 200 image gets 200 * 45 / 300 = 30.
            int alto = (imagen.getIconHeight() * ancho) / imagen.getIconWidth();
            try{
               Image(rfcTecsien, new Coordinate(10, 235), 45, alto, ImageType.PNG, 0);
            }catch(IOException ex){
                enviarLog("No es posible poner la imagen " + rfcTecsien + ": el error fue\n"+ ex.getMessage());
            }
        }else{enviarLog("No se ha encontrado el archivo: " + rfcTecsien);}
          //...................  REGIMEN FISCAL Y LUGAR DE EXPEDICION
         setFont(null, null , 7.0f);
         // A fixed y of 258.5 puts this text just below the image box, which ends at 251.
         setY(258.5f);
         MultiCell(0,3.5f, "R\u00e9gimen fiscal: "+regimenFiscal+"\nLugar de expedici\u00f3n: "+LugarExpedicion, null, Alignment.CENTER, false); 
         
         // {nb} becomes the total page count because creaArchivo calls aliasNbPages before adding
         // the first page.
         MultiCell(0,2.5f, "Este documento es una representaci\u00f3n impresa de un CFD - Versi\u00f3n: 2.2 - Fecha: "+fechaDocumento+
            "- A\u00f1o y N\u00famero de aprobaci\u00f3n: "+anoAprobacion+" "+numAprobacion+
            "\nwww.emisor.example  -  Certificado: "+noCertificado+"  -  www.facturacion.example"+
            "\nSistema de facturaci\u00f3n electr\u00f3nica - FacturaDemo / GasDemo"+
            "\nP\u00e1gina: "+pageNo()+"/{nb}", null, Alignment.CENTER, false);
    }catch(IOException ex){
        // Any IOException here skips the rest of the footer and is only logged, so the page is
        // still produced.
        enviarLog("Error al crear el footer del PDF: "+ ex.getMessage());
    }   

  }

  /**
   * Called by FPDF from addPage on every page, including the first one opened in creaArchivo. It
   * draws the banner and watermark, the title and serie-folio cells, the date and RFC row, the
   * customer block, the item headings and the two sides of the main frame. It reads anchos,
   * fechaDocumento, tipoCfd and the customer fields, so setVariables must have run first.
   */
  @Override public void Header() {
    //******************************************************************************************************************
    //******************             HEADER PARA COMPROBANTE IMPRESO                        *************************
    //******************************************************************************************************************
    String nombreTopFactura = carpetaActual+File.separator+ "top_factura_tecsien.png";
    String marcaAguaTecsien =  carpetaActual+File.separator+ "marca_agua_tecsien.png";
    //......................................................................
    File topFacturaFile = new File(nombreTopFactura);
    File marcaAguaFile = new File(marcaAguaTecsien);
    // These labels stay empty until the switch on tipoCfd below fills them in.
    String etiquetaContrato = "", etiquetaPedido = "", titulo="";
    try{
        Set<FontStyle> set = new TreeSet<>(); set.add(FontStyle.BOLD);
        setFont("Arial", set, 11.0f);
        //......................................................................
        if (topFacturaFile.exists()){
            ImageIcon imagen = new ImageIcon(nombreTopFactura);
            float ancho = 195.9f;
            // Float arithmetic keeps a fractional height; a 1959 by 300 banner drawn 195.9 wide
            // gets a height of 30.
            float alto = (imagen.getIconHeight() * ancho) / imagen.getIconWidth(); 
            try{
                Image(nombreTopFactura, new Coordinate(10, 10), ancho, alto, ImageType.PNG, 0);
            }catch (IOException exIoImage){
              enviarLog("Error al poner la imagen "+ nombreTopFactura + exIoImage.getMessage());
            }
        } else {enviarLog("No existe el archivo "+ nombreTopFactura);}
        //......................................................................
        if (marcaAguaFile.exists()){
            ImageIcon imagen = new ImageIcon(marcaAguaTecsien);
            float ancho = 123;
            float alto = (imagen.getIconHeight() * ancho) / imagen.getIconWidth(); 
            try{
                Image(marcaAguaTecsien, new Coordinate(40, 120), ancho, alto, ImageType.PNG, 0);
            }catch (IOException exIoImage){
                enviarLog("Error al poner la imagen "+ marcaAguaTecsien + exIoImage.getMessage());
            }
        } else {enviarLog("No existe el archivo "+ marcaAguaTecsien);}
        //......................................................................
        setXY  (160 ,18);
        setTextColor(51,102,153);
        // EN FUNCION DEL TIPO DEL COMPROBANTE HACEMOS EL ENCABEZADO
        switch (tipoCfd) {
            case 5:
                titulo = "NOTA DE CR\u00c9DITO"; 
                etiquetaPedido = "SU ORDEN No.:"; 
                etiquetaContrato = "NUESTRA FACTURA No.:";
                break;
            case 8:
                titulo = "NOTA DE CARGO"; 
                etiquetaPedido = "SU ORDEN No.:"; 
                etiquetaContrato = "NUESTRA FACTURA No.:";
                break;
            default:                     
                titulo = "FACTURA";        
                etiquetaPedido = "PEDIDO:";   
                etiquetaContrato = "CONTRATO:";
                break;
        }
        // BELOW keeps x at 160, so the folio cell lines up directly under the title.
        Cell(35,9, titulo, Position.BELOW, Alignment.CENTER);
        setTextColor(255,0,0);
        setFontSize(12.0f);
        Cell(35,9, serie+" "+folioSat, Position.NEXTLINE, Alignment.CENTER);
        setTextColor(0,0,0);
        // Ln returns x to the left margin and drops 14 units, clearing the title block before the
        // data row.
        Ln (14);
        //******************************************************************************************************************
        //...........................              DATOS DEL COMPROBANTE                           .........................
        //******************************************************************************************************************
        setDrawColor (51,102,153);
        setFontSize  (7.5f);
        // fechaDocumento must contain 'T'. Without it the split yields a single element and
        // reading partesFecha[1] throws.
        String partesFecha[] = fechaDocumento.split("T");   String fecha = partesFecha[0]; String hora = partesFecha[1];
        // The borders are drawn at the current position before the cells move the cursor. They
        // form the top and bottom of a 6-high row plus verticals at offsets 0, 53, 88, 136 and
        // 195.9.
        Line (new Coordinate(getX(), getY()), new Coordinate(getX()+195.9, getY()));
        Line (new Coordinate(getX(), getY()+6), new Coordinate(getX()+195.9, getY()+6));
        Line (new Coordinate(getX(), getY()), new Coordinate(getX(), getY()+6));
        Line (new Coordinate(getX()+53, getY()), new Coordinate(getX()+53, getY()+6));
        Line (new Coordinate(getX()+53+35, getY()), new Coordinate(getX()+53+35, getY()+6));
        Line (new Coordinate(getX()+53+35+48, getY()), new Coordinate(getX()+53+35+48, getY()+6));
        Line (new Coordinate(getX()+53+35+48+59.9, getY()), new Coordinate(getX()+53+35+48+59.9, getY()+6));
        // RIGHTOF keeps the row going; the last cell uses NEXTLINE so that the customer block
        // starts at the left margin.
        Cell(53, 6, "FECHA: "+ fecha  + "   HORA:  "+ hora ,Position.RIGHTOF);
        Cell(36, 6, "R.F.C.:     "+ rfcCliente, Position.RIGHTOF);
        Cell(48, 6, etiquetaPedido, Position.RIGHTOF);
        Cell(59.9f, 6, etiquetaContrato, Position.NEXTLINE);
        setTextColor(0,0,0);
        //******************************************************************************************************************
        //...........................              DATOS DEL CLIENTE                               .........................
        //******************************************************************************************************************
        Line (new Coordinate(getX(), getY()), new Coordinate(getX()+195.9, getY()));
        Line (new Coordinate(getX(), getY()), new Coordinate(getX(), getY()+5));
        Line (new Coordinate(getX()+195.9, getY()), new Coordinate(getX()+195.9, getY()+5));
        Cell(0, 5, "CLIENTE: "+numCliente, Position.NEXTLINE);
        setFont(null, null , 7.5f);
        // Fixed leading spaces indent every address line under the "CLIENTE" label.
        String cliente = "                  "+nombreCliente+"\n"+
                         "                  "+calleCliente+"\n"+
                         "                  "+coloniaCliente+"\n"+
                         "                  "+municipioCliente+"\n"+
                         "                  "+ubicacionCliente;
        // y1 is read before the MultiCell so that the side borders drawn afterwards span however
        // many lines the name and address wrap to.
        float y1 = getY();
        
        MultiCell(0,3.5f, cliente);
        Line (new Coordinate(getX(), y1), new Coordinate(getX(), getY()));
        Line (new Coordinate(getX()+195.9, y1), new Coordinate(getX()+195.9, getY()));
        Line (new Coordinate(getX(), getY()), new Coordinate(getX()+195.9, getY()));
        //******************************************************************************************************************
        //...........................              ENCABEZADO DE LAS PARTIDAS                      .........................
        //******************************************************************************************************************
        Ln (1);
        Line (new Coordinate(getX(), getY()), new Coordinate(getX()+195.9, getY()));
        Line (new Coordinate(getX(), getY()+5), new Coordinate(getX()+195.9, getY()+5));
        Line (new Coordinate(getX(), getY()), new Coordinate(getX(), getY()+5));
        // The vertical separators fall at running sums of anchos: 20, 32, 132, 164 and 195.9 from
        // the left edge.
        Line (new Coordinate(getX()+anchos[0], getY()), new Coordinate(getX()+anchos[0], getY()+5));
        Line (new Coordinate(getX()+anchos[0]+anchos[1], getY()), new Coordinate(getX()+anchos[0]+anchos[1], getY()+5));
        Line (new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2], getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2], getY()+5));
        Line (new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3], getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3], getY()+5));
        Line (new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3]+anchos[4], getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3]+anchos[4], getY()+5));
        Cell(anchos[0], 5, "Cantidad", Alignment.CENTER);
        Cell(anchos[1], 5, "Unidad", Alignment.CENTER);
        Cell(anchos[2], 5, "Descripci\u00f3n", Alignment.CENTER);
        Cell(anchos[3], 5, "P. Unitario", Alignment.CENTER);
        Cell(anchos[4], 5, "Importe", Position.NEXTLINE, Alignment.CENTER);
        setTextColor(0,0,0);
        //******************************************************************************************************************
        //...........................              RECUADRO PRINCIPAL                              .........................
        //******************************************************************************************************************
        Line (new Coordinate(10.0f, getY()), new Coordinate(10, 232));
        Line (new Coordinate(205.9f, getY()), new Coordinate(205.9f, 251));
    }catch(IOException ex){
      enviarLog("Error al crear el header: "+ ex.getMessage());
    }
  }

  /**
   * Lays out the body and writes the PDF to nombreArchivo; setVariables and setCarpetaActual must
   * be called first. Library IOExceptions propagate from here, while those raised inside Header
   * and Footer are only logged.
   */
  public void creaArchivo(String nombreArchivo, String carpeta_portal, String servidor_ftp) throws IOException {
      // Reserves 60 units at the page bottom so that automatic page breaks stop body text before
      // the area where Footer draws, starting at y 220.
      setAutoPageBreak(true, 60.0f);
      aliasNbPages();
      //agrega la primera página
      addPage();
      Ln (.5f);
        Locale prefPaisMX = new Locale("es", "MX");
        // Quantity gets four decimals, unit price six and line amount two, so 2.5 prints as 2.5000
        // and a price of 12.3 as $12.300000.
        DecimalFormat myFormatterCantidad = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
                                                      myFormatterCantidad.applyPattern("###,###,##0.0000");
        DecimalFormat myFormatterPrecioUnitario = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
                                                      myFormatterPrecioUnitario.applyPattern("$###,###,##0.000000");
        DecimalFormat myFormatterImportePartida = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
                                                      myFormatterImportePartida.applyPattern("$###,###,##0.00");
        cNDetalle partida;
        //...........................................................................................................
        //           EL RENGLON DE CELDAS QUEDA FIJO; LA DESCRIPCION SE ESCRIBE DESPUES CON MULTICELL
        //           EN LA COLUMNA anchos[2] Y LAS NOTAS LINEALES A TODO EL ANCHO.
        //...........................................................................................................
      for (int indice=0; indice<partidas.length; indice++){
          // Each item first writes a fixed 3.5-high row with the description cell left blank. setX
          // then returns to x 42 (10 + 20 + 12), and MultiCell writes the concept wrapped to 100
          // units. The next row starts below the wrapped text, so a long description pushes the
          // following items down.
          partida = partidas[indice];
          Cell(anchos[0], 3.5f, myFormatterCantidad.format(partida.getCantidad()), Alignment.CENTER);
          Cell(anchos[1], 3.5f, partida.getUnidadMedida(), Alignment.CENTER);
          Cell(anchos[2], 3.5f, "");
          Cell(anchos[3], 3.5f, myFormatterPrecioUnitario.format(partida.getPrecioUnitario()), Alignment.RIGHT);
         Cell (anchos[4], 3.5f, myFormatterImportePartida.format(partida.getImportePartida()), Alignment.RIGHT);
         setX(10 + anchos[0] + anchos[1]);
         MultiCell(anchos[2], 3.5f, partida.getConcepto());
        // getNotaL must not return null. An empty note is skipped; any other note is written
        // across the full width under its item.
        if (!partida.getNotaL().equals("")) {
           MultiCell(0.0f, 3.5f, partida.getNotaL());
        }
      }
      // The trailing blocks follow the last item. The note, original chain and seal use full-width
      // MultiCells, so long strings wrap instead of overflowing.
      Ln (4);
      MultiCell(0, 4, Nota, null, Alignment.LEFT, false);
      Ln (4);
      setFont("Arial", null, 7.0f);
      Cell (0, 4,"Cadena Original:", Position.NEXTLINE);
      MultiCell(0,3, CadenaOriginal, null, Alignment.LEFT, false);
      Ln();
      Cell (0, 4,"Sello Digital:", Position.NEXTLINE);
      MultiCell(0,3, SelloDigital, null, Alignment.LEFT, false);
      Ln(7);
      MultiCell(0, 4, leyenda, null, Alignment.LEFT, false);
      // Cleared only after all body text is written, so the totals block appears only in the
      // footer produced inside output.
      hayDetalle = false;
      output(new File (nombreArchivo));

  }
  
/**
 * Copies everything the PDF shows from the emitter, the CFD header and detail, and the series. It
 * sets hayDetalle to true so that footers drawn before the end omit the totals.
 */
public void setVariables (cNEmisor oNEmisor, CFD objCFD, cNSerie oNSerie, 
        String CadenaOriginal, String SelloDigital, String noCertificado){
    this.nombreEmisor = oNEmisor.getNombre(); 
    this.datosEmisor = objCFD.encabezado.getEs() + "  /  RFC "+ oNEmisor.getRfc() + "\n" +
                 oNEmisor.getCalle()+",  No. "+ oNEmisor.getNumexterior()+ " " + oNEmisor.getNuminterior() +
                 "\n"+ oNEmisor.getColonia()+ "\n"+ oNEmisor.getMunicipio()+", "+ oNEmisor.getEstado()+
                 ",  C.P. " + oNEmisor.getCp() + "\nTEL/FAX:  " + oNEmisor.getTelefono() +
                 "  " + oNEmisor.getFax();
    this.paisExpedicion = oNSerie.getE_pais();
    this.direccionExpedicion = oNSerie.getE_calle() + " No. " + oNSerie.getE_numexterior() + " " +
            oNSerie.getE_numinterior() + " " + oNSerie.getE_colonia() + " " + oNSerie.getE_localidad() +
            "\n" + oNSerie.getE_municipio() + ", " + oNSerie.getE_estado() +", "+oNSerie.getE_pais()+
            ", C.P. " + oNSerie.getE_cp();
    this.claveClientePemex = objCFD.encabezado.getClaveClientePemex();
    this.tipoCfd = oNSerie.getTipocfd();
    this.serie = objCFD.encabezado.getSerie();
    this.folioSat = objCFD.encabezado.getFolioSat(); 
    this.fechaDocumento = objCFD.encabezado.getFechaDocumento();
    this.rfcCliente = objCFD.encabezado.getRfcCliente();
    this.numCliente = objCFD.encabezado.getNumCliente();
    this.nombreCliente = objCFD.encabezado.getNombreCliente();
    this.calleCliente = objCFD.encabezado.getCalle() + "  " + objCFD.encabezado.getNumExterior() +
            "  "+ objCFD.encabezado.getNumInterior();
    this.coloniaCliente = objCFD.encabezado.getColonia();
    this.municipioCliente = objCFD.encabezado.getMunicipio();
    this.ubicacionCliente = objCFD.encabezado.getLocalidad()+"  "+
                            objCFD.encabezado.getEstado()+", "+objCFD.encabezado.getPais()+
                            ", C.P. "+objCFD.encabezado.getCodigoPostal();
    // Header, Footer and creaArchivo all place columns from these widths, so changing one moves
    // the borders, headings, rows and totals together; the sum must stay 195.9 to meet the frame.
    this.anchos = new float[5];
    this.anchos[0] = 20;
    this.anchos[1] = 12;
    this.anchos[2] = 100;
    this.anchos[3] = 32;
    this.anchos[4] = 31.9f;
    hayDetalle = true;
    this.importeEnLetras = objCFD.encabezado.getImporteTotalEnLetras();
    this.partidas = objCFD.detalle;
    this.Nota = objCFD.encabezado.getNota();
    this.CadenaOriginal = CadenaOriginal;
    this.SelloDigital = SelloDigital;
    this.metodoPago = objCFD.encabezado.getTipoOperacion();
    // getNumCtaPago must not return null. When it is non-empty, the account ending is appended,
    // giving for example "TRANSFERENCIA (número de cuenta con terminación 1234)".
    if (!objCFD.encabezado.getNumCtaPago().isEmpty()) {
        this.metodoPago += " (número de cuenta con terminación "+ objCFD.encabezado.getNumCtaPago()+")";
    }
    this.formaPago = objCFD.encabezado.getFormaPago();
    this.subtotal = objCFD.encabezado.getImporteSubtotal();
    this.porcentajeIva = objCFD.encabezado.getPorcentajeIva();
    this.importeIva = objCFD.encabezado.getImporteIva();
    this.total = objCFD.encabezado.getImporteTotal();
    this.anoAprobacion = oNSerie.getAnoaprobacion();
    this.numAprobacion = oNSerie.getNumaprobacion();
    this.noCertificado = noCertificado;
    this.importeRetencion = objCFD.encabezado.getImporteRetencion();
    this.porcentajeRetencion = objCFD.encabezado.getPorcentajeRetencion();
    this.pagare = "";
    this.regimenFiscal = objCFD.encabezado.getRegimenFiscal();
    this.NumInterior =objCFD.encabezado.getNumInterior();
    this.Localidad = objCFD.encabezado.getLocalidad();
    this.Estado = objCFD.encabezado.getEstado();
    this.Pais =objCFD.encabezado.getPais();
    this.CodigoPostal =objCFD.encabezado.getCodigoPostal();
    this.contadorAux = 42;
    // Each '|' becomes a line break, so "A|B" prints as two lines in the legend block.
    this.leyenda = objCFD.encabezado.getLeyenda().replace("|", "\n");
    // The trimmed place of issue falls back in two steps. If it is empty, the series locality and
    // state are used; if both of those are empty, the join trims to "," and the emitter's locality
    // and state replace it. A series locality X with an empty state gives "X," and is kept.
    String LugarExpedicion = objCFD.encabezado.getLugarExpedicion().trim();
    if (LugarExpedicion==null || LugarExpedicion.equals(""))
        LugarExpedicion = (oNSerie.getE_localidad() + ", " + oNSerie.getE_estado()).trim();
    if (LugarExpedicion==null || LugarExpedicion.equals(","))
        LugarExpedicion = (oNEmisor.getLocalidad() + ", " + oNEmisor.getEstado()).trim();
    this.LugarExpedicion = LugarExpedicion;
   
}
/**
 * Appends a timestamped line to logs/log_YYYYMM.txt under the working directory. The month comes
 * from the first seven characters of fechaDocumento with dashes removed, so that field must be
 * set. I/O failures go to java.util.logging and are not rethrown.
 */
private void enviarLog(String mensaje){
    FileWriter fstream = null;
    try {
        File carpeta=new File("logs");
        if(!carpeta.exists())
            carpeta.mkdirs();
        // Append mode lets all messages from the same month accumulate in one file.
        fstream = new FileWriter ( "logs"+File.separatorChar+"log_"+this.fechaDocumento.substring(0,7).replace("-", "")+".txt", true);
        BufferedWriter out = new BufferedWriter(fstream);
        Calendar cal = Calendar.getInstance();
        int minuto = cal.get(Calendar.MINUTE);
        int segundo = cal.get(Calendar.SECOND);
        // The hour is not padded but minutes and seconds are, so 9 h 5 min 7 s prints as 9:05:07.
        String hora = ""+cal.get(Calendar.HOUR_OF_DAY)+":";
        hora = (minuto<10)?hora+"0"+minuto:hora+minuto;
        hora = (segundo<10)?hora+":0"+segundo:hora+":"+segundo;
        out.write("[" + hora + "] - " + mensaje + "\r\n");
        // Closing the BufferedWriter flushes the line. The finally block also closes the
        // FileWriter, which covers the case where writing failed before this point.
        out.close();
    } catch (IOException ex) {
         Logger.getLogger(archivoPDFTecsien.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
        try{ if (fstream != null) fstream.close();}catch(IOException ex){
             Logger.getLogger(archivoPDFTecsien.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
/**
 * Must be called before creaArchivo, because addPage runs Header at once, and Header looks for its
 * images in this folder.
 */
public void setCarpetaActual(String carpetaActual){
    this.carpetaActual = carpetaActual;
}



}
