/*
 * Builds the PDF ticket for a CFD by extending FPDF. The caller first gives the image folder
 * through setCarpetaActual, then setVariables copies issuer, document and series data into fields.
 * creaArchivo reads only those fields to lay out the page and write the file: logos, issuer and
 * issue-place block, payment lines, customer block, line items, totals, original chain, seal and
 * closing legend. Header and Footer are empty, so pages carry only this body.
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
import net.sourceforge.javafpdf.Borders;
import net.sourceforge.javafpdf.Coordinate;
import net.sourceforge.javafpdf.FPDF;
import net.sourceforge.javafpdf.FontStyle;
import net.sourceforge.javafpdf.Format;
import net.sourceforge.javafpdf.ImageType;
import net.sourceforge.javafpdf.Orientation;
import net.sourceforge.javafpdf.Position;

public class archivoPDFTicket extends FPDF
{
    /**
     * Height of every text row; setVariables sets it to 4.7, so creaArchivo must run after
     * setVariables or every row would be zero high.
     */
    private float lineHeight;
    private String nombre;
    private String rfc;
    private String calle;
    private String numExterior;
    private String numInterior;
    private String colonia;
    private String cp;
    private String municipio;
    private String estado;
    private String localidad;
    private String pais;
    private String serie;
    private String folioSat;
    private String fechaDocumento;
    private String numCliente;
    private String direccionCliente;
    private String nombreCliente;
    private String coloniaCliente;
    private String localidadCliente;
    private String municipioCliente;
    private String estadoCliente;
    private String paisCliente;
    private String cpCliente;
    private String rfcCliente;
    private String direccionExpedicion;
    private String expedicionCalle;
    private String expedicionNumExterior;
    private String expedicionNumInterior;
    private String expedicionCp;
    private String expedicionColonia;
    private String expedicionMunicipio;
    private String expedicionPais;
    private String expedicionEstado;
    private String expedicionLocalidad;
    private String tipoOperacion;
    private String folioErp;
    private String hora;
    private String fecha;
    private String estacion;
    private String clavePemex;
    private String clavePemexComplemento;
    private String formaPago;
    /**
     * Holds the same array as cfd.detalle (no copy is made); creaArchivo prints one block per
     * element in array order.
     */
    private cNDetalle[] partidas;
    private String nota;
    private double importeSubtotal;
    private double importeRetencion;
    private double importeIva;
    private double porcentajeIva;
    private double porcentajeRetencion;
    private double importeTotal;
    private String importeTotalEnLetras;
    private String cadenaOriginal;
    private String selloDigital;
    private String regimenFiscal;
    private String lugarExpedicion;
    private int anoAprobacion;
    private int numAprobacion;
    private String noCertificado;
    private String leyenda;
    private String tipoComprobante;
    /**
     * Only the value 3 makes amounts print with three decimals; any other value gives two.
     */
    private int decimales;
    /**
     * Folder where creaArchivo looks for logo1.png, logocualli.png and logopemex.png.
     */
    private String carpetaActual;
    private String telefonoFax;
    
    
    public archivoPDFTicket( Orientation orientation,float unit, Format format ) 
    {
        super( orientation, unit, format );
    }
    
    /**
     * Overridden with an empty body so FPDF draws nothing in the page footer.
     */
    public void Footer() 
    {
        //empty method stub.
    }
    
    /**
     * Overridden with an empty body so FPDF draws nothing in the page header.
     */
    public void Header() 
    {
        //empty method stub.
    }
    /**
     * Copies every value the ticket prints into fields and derives the combined texts, so
     * creaArchivo needs no other source. fechaDocumento must hold a T between date and time,
     * because hora reads the part after it. getNumCtaPago must not return null, because isEmpty is
     * called on it.
     */
    void setVariables(cNEmisor oNEmisor, CFD cfd,cNSerie oNSerie, String cadenaOriginal,String selloDigital, String noCertificado)
    {
        lineHeight = 4.7f;
        localidad=oNEmisor.getLocalidad();
        numInterior=oNEmisor.getNuminterior();
        rfc=oNEmisor.getRfc();
        calle=oNEmisor.getCalle();
        numExterior=oNEmisor.getNumexterior();
        nombre=oNEmisor.getNombre();
        colonia=oNEmisor.getColonia();
        cp=oNEmisor.getCp();
        municipio=oNEmisor.getMunicipio();
        estado=oNEmisor.getEstado();
        pais=oNEmisor.getPais();
        serie=cfd.encabezado.getSerie();
        folioSat=cfd.encabezado.getFolioSat();
        fechaDocumento=cfd.encabezado.getFechaDocumento();
        importeSubtotal=cfd.encabezado.getImporteSubtotal();
        importeIva=cfd.encabezado.getImporteIva();
        importeTotal=cfd.encabezado.getImporteTotal();
        porcentajeIva=cfd.encabezado.getPorcentajeIva();
        importeTotalEnLetras=cfd.encabezado.getImporteTotalEnLetras();
        numCliente=cfd.encabezado.getNumCliente();
        nombreCliente=cfd.encabezado.getNombreCliente();
        // The three address parts are joined with spaces and then trimmed, so an empty interior
        // number leaves no trailing space; an empty middle part still leaves two spaces inside.
        direccionCliente=(cfd.encabezado.getCalle()+" "+cfd.encabezado.getNumExterior()+" "+cfd.encabezado.getNumInterior()).trim();
        importeRetencion=cfd.encabezado.getImporteRetencion();
        porcentajeRetencion=cfd.encabezado.getPorcentajeRetencion();
        coloniaCliente=cfd.encabezado.getColonia();
        localidadCliente=cfd.encabezado.getLocalidad();
        municipioCliente=cfd.encabezado.getMunicipio();
        estadoCliente=cfd.encabezado.getEstado();
        paisCliente=cfd.encabezado.getPais();
        cpCliente=cfd.encabezado.getCodigoPostal();
        rfcCliente=cfd.encabezado.getRfcCliente();
        this.selloDigital=selloDigital;
        this.cadenaOriginal=cadenaOriginal;
        regimenFiscal=cfd.encabezado.getRegimenFiscal();
        // The value is chosen in three tries. The cfd value is trimmed and used if non-empty;
        // otherwise the series locality and state are used. If both are empty, the series text
        // trims to "," and the issuer locality and state are used instead.
        String LugarExpedicion=cfd.encabezado.getLugarExpedicion();
        if (LugarExpedicion!=null)
            LugarExpedicion=LugarExpedicion.trim();
        // Si el lugar de expedición del cfd es null o vacio
        // intentamos asignar el lugar de expedición a partir de la serie
        if (LugarExpedicion==null || LugarExpedicion.equals(""))
            LugarExpedicion=(oNSerie.getE_localidad()+
                    ", "+oNSerie.getE_estado()).trim();
        // Si aun así el lugar de expedicion es null o quedó solo la coma
        // (localidad y estado vacíos), utilizamos la localidad y el estado
        // tomados del emisor.
        if (LugarExpedicion==null || LugarExpedicion.equals(","))
            LugarExpedicion=(oNEmisor.getLocalidad()+", "+oNEmisor.getEstado()).trim();
        lugarExpedicion=LugarExpedicion;
        numAprobacion=oNSerie.getNumaprobacion();
        anoAprobacion=oNSerie.getAnoaprobacion();
        // Phone and fax are joined with one space, so an empty fax leaves a trailing space.
        telefonoFax=oNEmisor.getTelefono()+" "+oNEmisor.getFax();
        this.noCertificado=noCertificado;
        // For a value of the form dateTtime, fecha gets the text before the first T and hora the
        // text after it.
        hora=fechaDocumento.split("T")[1];
        fecha=fechaDocumento.split("T")[0];
        folioErp=cfd.encabezado.getFolioErp();
        tipoOperacion=cfd.encabezado.getTipoOperacion();
        // A non-empty account number is appended in parentheses to the payment method printed
        // under MÉTODO DE PAGO.
        if (!cfd.encabezado.getNumCtaPago().isEmpty())
            tipoOperacion=tipoOperacion+
                    " (número de cuenta con terminación "+
                    cfd.encabezado.getNumCtaPago()+")";
        expedicionCalle=oNSerie.getE_calle();
        expedicionNumExterior=oNSerie.getE_numexterior();
        expedicionNumInterior=oNSerie.getE_numinterior();
        expedicionCp=oNSerie.getE_cp();
        expedicionColonia=oNSerie.getE_colonia();
        expedicionMunicipio=oNSerie.getE_municipio();
        expedicionPais=oNSerie.getE_pais();
        expedicionEstado=oNSerie.getE_estado();
        estacion=cfd.encabezado.getEs();
        clavePemex=cfd.encabezado.getClaveClientePemex();
        // Always empty, so the printed key line ends with a single space.
        clavePemexComplemento="";
        formaPago=cfd.encabezado.getFormaPago();
        nota=cfd.encabezado.getNota();
        expedicionLocalidad=oNSerie.getE_localidad();
        leyenda=cfd.encabezado.getLeyenda();
        
        // Series type 5 prints as a credit note, 8 as a debit note, and every other value as a
        // FACTURA. The chosen title appears both in the starred heading and in the document number
        // line.
        switch (oNSerie.getTipocfd())
        {
            case 5:
                tipoComprobante="NOTA DE CRÉDITO";
                break;
            case 8:
                tipoComprobante="NOTA DE CARGO";
                break;
            default :
                tipoComprobante="FACTURA";
        }
        // Builds a five-line block (street, colony with postal code and municipality, locality
        // with state, country). Trimming removes only outer blanks, so empty inner parts still
        // leave their spaces.
        direccionExpedicion=("Dirección de expedición:\n"+
            expedicionCalle+" "+expedicionNumExterior+" "+expedicionNumInterior+"\n"+
            expedicionColonia+" C.P. "+expedicionCp+" "+expedicionMunicipio+"\n"+
            expedicionLocalidad+" "+expedicionEstado+"\n"+
            expedicionPais).trim();
        
        decimales=cfd.encabezado.getDecimales();
        
        partidas=cfd.detalle;
    }
    
    /**
     * Lays out the whole ticket top to bottom in a single page flow and then writes it to
     * nombreArchivo. It depends on setCarpetaActual and setVariables having run first. Missing
     * logos are skipped, and a logo that fails to load only prints a message. An IOException from
     * writing the output reaches the caller.
     */
    void creaArchivo(String nombreArchivo) throws IOException
    {
        // Left margin 7, top 1, right 1, in the unit given to the constructor.
        setMargins(7F, 1F, 1F);

        // Ponemos formatea de unidades de idioma español
        Locale prefPaisMX =  new Locale("es","MX"); 
        
        // Formato de 4 decimales
        DecimalFormat myFormatterCantidad =(DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        // Quantities always show four fraction digits and unit prices six, so small fuel volumes
        // and prices are not rounded.
        myFormatterCantidad.applyPattern("###,###,##0.0000");
        
        // Formato 6 decimales
        DecimalFormat myFormatterPrecioUnitario =(DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        myFormatterPrecioUnitario.applyPattern("$###,###,##0.000000");
        
        // 2 o 3 decimales, según el encabezado
        DecimalFormat myFormatterImportePartida =(DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        
        // Line amounts and totals share this formatter. For example, 1234.5 shows three fraction
        // digits (500) when decimales is 3, and two (50) otherwise.
        if (decimales==3)
            myFormatterImportePartida.applyPattern("$###,###,##0.000");
        else
            myFormatterImportePartida.applyPattern("$###,###,##0.00");
        
        // The font is set before addPage and never changed afterwards, so all text on the ticket
        // is bold Arial 15.
        aliasNbPages();
        Set<FontStyle> set = new TreeSet<FontStyle>();
		set.add( FontStyle.BOLD );
		setFont( "Arial", set, 15 );
		addPage(); //Inicia el Documento

// LOGO 1
        String strLogo1 = carpetaActual+File.separator+"logo1.png";
        // Each logo is drawn only if its file exists. A failure inside Image is printed to
        // standard output and the layout continues.
        File logo1 = new File(strLogo1);
        if (logo1.exists())
        {
                ImageIcon imagen = new ImageIcon(strLogo1);
                // Keeps the aspect ratio at a width of 100 using integer division. For example, a
                // 300-high, 600-wide image gives 300*100/600 = 50.
                int alto=imagen.getIconHeight()*100/imagen.getIconWidth();
                try
                {
                    Image(strLogo1, new Coordinate( 18, 5 ), 100, alto, ImageType.PNG, 0 );
                }
                catch (IOException ex)
                {
                    // No se pudo poner la imagen pero continuamos
                    
                   System.out.println("No es posible poner la imagen "+strLogo1+": el error fue\n"+ex.getMessage());
                }
        }
// LOGO Cualli
        String strLogoCualli = carpetaActual+File.separator+"logocualli.png";
        File logocualli = new File(strLogoCualli);
        if (logocualli.exists())
        {
                ImageIcon imagen = new ImageIcon(strLogoCualli);
                // Same ratio rule at a width of 45; this logo and the next share y 75 and sit side
                // by side at x 18 and 68.5.
                int alto=imagen.getIconHeight()*45/imagen.getIconWidth();
                try
                {
                    Image(strLogoCualli, new Coordinate( 18, 75 ), 45, alto, ImageType.PNG, 0 );
                }
                catch (IOException ex)
                {
                    // No se pudo poner la imagen pero continuamos
                   System.out.println("No es posible poner la imagen "+
                           strLogoCualli+"el error fue\n"+ex.getMessage());
                }
        }
// Logo PEMEX
        String strLogoPemex = carpetaActual+File.separator+"logopemex.png";
        File logopemex = new File(strLogoPemex);
        if (logopemex.exists())
        {
                ImageIcon imagen = new ImageIcon(strLogoPemex);
                int alto=imagen.getIconHeight()*45/imagen.getIconWidth();
                try
                {
                    Image(strLogoPemex, new Coordinate( 68.5, 75 ), 45, alto, ImageType.PNG, 0 );
                }
                catch (IOException ex)
                {
                    // No se pudo poner la imagen pero continuamos
                   System.out.println("No es posible poner la imagen "+
                           strLogoPemex+"el error fue\n"+ex.getMessage());
                }
        }
        // Text always starts at y 100, whatever logos were or were not drawn above.
        setY( 100 );
        MultiCell( 0, lineHeight, nombre, null, Alignment.CENTER, false );
        MultiCell( 0, lineHeight,"RFC: "+rfc+"\n"+
                 calle+" "+numExterior+" "+numInterior+"\n"+
                 colonia+", C.P. "+cp+"\n"+
                 municipio+", "+localidad+" "+estado+"\n" +
                 pais+"\nTEL/FAX:  "+telefonoFax, null, Alignment.CENTER, false );
        // The issue-address block prints only when the series country is non-empty; a null country
        // would throw here.
        if (!expedicionPais.equals(""))
        {
            MultiCell( 0, lineHeight, "\n"+direccionExpedicion, null, Alignment.CENTER, false );
        }
        MultiCell(0,lineHeight,"\nRégimen Fiscal:\n"+regimenFiscal+"\n\nLugar de expedición:\n"+lugarExpedicion,null,Alignment.CENTER,false);
        Ln(6);
        // The station line and the key line are each skipped when their text is empty.
        if (!estacion.equals(""))
            Cell(0, lineHeight, "Estación: "+estacion,Position.NEXTLINE,Alignment.CENTER);
        if (!clavePemex.equals(""))
            Cell(0, lineHeight, "Clave Pemex: "+clavePemex+
                    " "+clavePemexComplemento,Position.NEXTLINE,Alignment.CENTER);
        Ln();
        Cell( 0, lineHeight,"*****  "+tipoComprobante+"  *****",Position.NEXTLINE,Alignment.CENTER);
        MultiCell( 0, lineHeight, "****  MÉTODO DE PAGO: "+tipoOperacion+"  ****",null,Alignment.CENTER,false);
        MultiCell( 0, lineHeight, "****  FORMA DE PAGO: "+formaPago+"  ****",null,Alignment.CENTER,false);
        
        Ln();
        // Series and folio are joined with no separator.
        Cell(0, lineHeight, "No. "+tipoComprobante+": "+serie+folioSat , Position.NEXTLINE );
        Cell( 0, lineHeight, "Fecha: "+fecha+"    Hora: "+hora, Position.NEXTLINE );
        Cell( 0, lineHeight, "FOLIO ERP: "+folioErp , Position.NEXTLINE );
        Cell( 0, lineHeight, "------------------ CLIENTE ------------------",Position.NEXTLINE,Alignment.CENTER);
        MultiCell( 0, lineHeight, numCliente+"\n"+
                nombreCliente+"\n"+
                rfcCliente+"\n"+
                direccionCliente+"\n"+
                coloniaCliente+"\n"+
                municipioCliente+"\n"+
                localidadCliente+", "+estadoCliente+"\n"+
                "C.P. "+cpCliente+"\n"+
                paisCliente,null,Alignment.LEFT,false);
        Ln();

// Imprimimos las partidas
        float[] anchos = {42.0f,5.0f,35.0f,35.0f};
        // For each item, the code and concept take a full-width row. Below that, one row holds the
        // quantity with its unit (width 42+5 = 47), the unit price (35) and the line amount (35),
        // both right aligned, followed by a blank row.
        for( int indice=0;indice<partidas.length; indice++)
        {
            cNDetalle partida=partidas[indice];
            MultiCell( 0, lineHeight, (partida.getCodigo()+" "+
                    partida.getConcepto()).trim(), null, Alignment.LEFT, false );
            Cell(anchos[0]+anchos[1],lineHeight,(myFormatterCantidad.format(partida.getCantidad())+" "+partida.getUnidadMedida()).trim(),Position.RIGHTOF);
            Cell(anchos[2],lineHeight,myFormatterPrecioUnitario.format( partida.getPrecioUnitario()),Alignment.RIGHT);
            Cell(anchos[3],lineHeight,myFormatterImportePartida.format( partida.getImportePartida()),Position.NEXTLINE,Alignment.RIGHT);
            Ln();
        }
        // Pipe characters in the note are replaced by spaces before printing.
        MultiCell( 0, lineHeight, nota.replace("|", " ").trim(), null,Alignment.LEFT, false );

// Borde superior imaginario
        Ln(lineHeight/2);
        // Draws an empty full-width cell one unit high with a single border side set, which acts
        // as a rule between items and totals, with half a row of space above and below it.
        Borders bordeSuperior = new Borders( false, true, false, false );
        Cell(0, 1, "", bordeSuperior, Position.NEXTLINE, Alignment.CENTER, false, 0 );
        Ln(lineHeight/2);

// Importe y su leyenda
        Cell( 50, lineHeight, "SUBTOTAL", Position.RIGHTOF );
        Cell( 0, lineHeight, myFormatterImportePartida.format( importeSubtotal), Position.NEXTLINE, Alignment.RIGHT );
        Cell( 50, lineHeight, "IVA "+porcentajeIva+"%", Position.RIGHTOF );
        Cell( 0, lineHeight,  myFormatterImportePartida.format( importeIva), Position.NEXTLINE, Alignment.RIGHT );
        // The retention row appears only when the retained amount is non-zero; subtotal, VAT and
        // total always print.
        if (importeRetencion!=0)
        {
            Cell( 50, lineHeight, "RETENCION "+porcentajeRetencion+"%", Position.RIGHTOF );
            Cell( 0, lineHeight, myFormatterImportePartida.format( importeRetencion), Position.NEXTLINE, Alignment.RIGHT);
        }
        Cell( 50, lineHeight, "TOTAL PESOS :", Position.RIGHTOF );
        Cell( 0, lineHeight, myFormatterImportePartida.format( importeTotal ), Position.NEXTLINE, Alignment.RIGHT );
        Ln(lineHeight/2);
        MultiCell(0,lineHeight,importeTotalEnLetras,null,Alignment.CENTER,false);
        Ln();
        Cell( 0, lineHeight, "-------    CADENA ORIGINAL    -------",
                Position.NEXTLINE, Alignment.CENTER );
        // The two trailing line breaks leave a gap before the seal heading; both long strings are
        // justified so they wrap across the full width.
        MultiCell( 0, lineHeight, cadenaOriginal+"\n\n", null, Alignment.JUSTIFIED, false );
        Cell( 0, lineHeight, "--------     SELLO DIGITAL     --------",
                Position.NEXTLINE, Alignment.CENTER );
        MultiCell( 0, lineHeight, selloDigital, null, Alignment.JUSTIFIED, false );
        Ln();
        MultiCell( 0, lineHeight, leyenda, null, Alignment.LEFT, false );
        // Closes with the approval year and number and the certificate number taken from
        // setVariables.
        MultiCell(0,lineHeight,"\nEste documento es una representación impresa de un CFD\n"+
                "Año y Número de aprobacion: "+anoAprobacion+" "+numAprobacion+"\n"+
                "Certificado: "+noCertificado+"\n"+
				"\n"+
				"Sistema de facturación electrónica FacturaDemo / SurtidorDemo\n" +
				"www.facturademo.example www.surtidordemo.example\n",null,Alignment.CENTER,false);
        // Writes the finished document to the given path.
        output( new File(nombreArchivo ));
    }    
    /**
     * Must be called before creaArchivo, which builds the logo paths from this folder.
     */
    void setCarpetaActual(String carpetaActual) {
        this.carpetaActual=carpetaActual;
    }
}
