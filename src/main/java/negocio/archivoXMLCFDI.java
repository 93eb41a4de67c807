/*
 * Builds a CFDI 3.2 invoice XML from a CFD header and its detail rows, signs it, sends it for
 * stamping and, when stamping succeeds, records and distributes the stamped result. crearArchivo
 * drives the whole flow. It assembles the JDOM tree in the shared Comprobante field, derives the
 * original string through an XSLT, signs it with the issuer's PKCS#8 key and hands the Base64 XML
 * to ClienteTimbrado. Result code 100 leads to procesaDocumentoTimbrado and
 * setTimbreFiscalDigital, which append the stamp to the same Comprobante; database inserts, a PDF
 * made by an external PHP script, XML files on disk and a queued e-mail follow. Any other code
 * writes a status row and saves the unstamped document, and setParametros must be called before
 * crearArchivo because paths, the stamping client and the PDF script all read from that Properties
 * object.
 */
package negocio;

import datos.BRespuestaTimbrado;
import datos.Conexion;
import datos.cNCertificado;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.PreparedStatement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.ssl.PKCS8Key;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import util.Base64Coder;

/**
 * The class is package-private, so only classes in negocio can use it. An instance keeps
 * per-document state in Comprobante and respuestaTimbrado between calls, so concurrent
 * crearArchivo calls on one instance would overwrite each other's tree and response.
 */
class archivoXMLCFDI{

    /**
     * Namespace URI of CFDI 3.2. It is reused by the cfdi Namespace below and, through getURI,
     * when the addenda root is renamed into this namespace.
     */
    public static final String nsCFDI3_2 = "http://www.sat.gob.mx/cfd/3";
    /**
     * Value for xsi:schemaLocation: the namespace URI and its schema location, separated by a
     * space. crearArchivo appends schemaLocationECC to it for EDOCTA documents.
     */
    public static final String schemaLocationCFDI3_2 = "http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv32.xsd";
    public static final String schemaLocationECC = "http://www.sat.gob.mx/ecc http://www.sat.gob.mx/sitio_internet/cfd/ecc/ecc.xsd";
    /**
     * Static prefixes shared by every instance. tfd is declared on the root in crearArchivo and is
     * used both to build and to find TimbreFiscalDigital; cfdi qualifies every element of the
     * comprobante.
     */
    private static Namespace tfd = Namespace.getNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital");
    private static Namespace cfdi = Namespace.getNamespace("cfdi", nsCFDI3_2);
    /**
     * Root of the document under construction. crearArchivo sets it, setTimbreFiscalDigital and
     * the addenda step extend it, and escribirComprobanteEnDisco writes it, so those calls only
     * work after crearArchivo has built it.
     */
    private Element Comprobante;
    /**
     * Last stamping response. It is kept in a field so that procesaDocumentoNoTimbrado and
     * getRespuestaTimbrado can read it after the request.
     */
    private BRespuestaTimbrado respuestaTimbrado;
    /**
     * Settings read all through the class: repositorio, directorioActual, servidorFTP,
     * mail.smtp.host and the SQL connection values. It stays null until setParametros is called.
     */
    private Properties parametros;
    private static Logger log 
            = Logger.getLogger(archivoXMLCFDI.class);
    
    /**
     * Configures log4j from the /interfaz/log4j.properties classpath resource on every
     * construction. A missing or unreadable resource is swallowed, which leaves logging as it was
     * configured before.
     */
    public archivoXMLCFDI() {
        try {
            Properties props = new Properties();
            props.load(getClass().getResourceAsStream("/interfaz/log4j.properties"));
            PropertyConfigurator.configure(props);
        } catch (Exception ex) {
            //Si ocurre un error al cargar la configuracion se omite
        }
        
    }
    
    /**
     * Runs the complete issue flow for one document. oNEmisor, oNSerie and oNCertificado supply
     * issuer, branch and key data, and conexion serves lookups, status rows and inserts.
     * procesoClientes and procesoCorreo only receive queued work. An exception thrown before the
     * stamping request leaves no conn_estatus row, because that table is written only after a
     * response arrives.
     */
    public void crearArchivo(CFD cfd, cNEmisor oNEmisor, cNSerie oNSerie, 
            cNCertificado oNCertificado, Conexion conexion, 
            hiloClientes procesoClientes, hiloCorreo procesoCorreo) 
                                                              throws Exception{
        // Base folder for generated files, <repositorio>/facturas; month subfolders are added
        // below it further down.
        String carpetaPortal = parametros.getProperty("repositorio") 
                                                        + File.separatorChar 
                                                        + "facturas"; //facturas
        // Running IVA sums per rate. They are filled from the detail rows and, for EDOCTA, from
        // IVACOMISION records, and they are read only in the EDOCTA traslado branch.
        double importeIva16 = 0;
        double importeIva11 = 0;
        // A relative path, so this XSLT is resolved against the process working directory. The TFD
        // stylesheet, by contrast, is resolved under directorioActual.
        String cadenaOriginalXSLT = "xslt" + File.separatorChar 
                                + "cadenaoriginal_3_2.xslt";
        // Version and schema location are fixed at 3.2 for every document; only the ECC schema is
        // appended conditionally.
        String schemaLocation = schemaLocationCFDI3_2;
        String version = "3.2";
        Locale prefPaisMX = new Locale("es", "MX");
        DecimalFormat myFormatterImporte 
                = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        // Amount format with no grouping and between two and six decimals. For example, 1234.5
        // becomes 1234.50 and 0.1234567 becomes 0.123457, since DecimalFormat rounds half-even by
        // default.
        myFormatterImporte.applyPattern("#0.00####");
        DecimalFormat myFormatterImporteEdocta 
                = (DecimalFormat)NumberFormat.getInstance(prefPaisMX);
        // Used only for the unit price in the fuel statement complement. It keeps up to two
        // decimals and drops trailing zeros, so 21.456 becomes 21.46 and 20.0 becomes 20.
        myFormatterImporteEdocta.applyPattern("#0.##");
        int decimales;
        try {
            // The decimal count for this client comes from receptores.proveedor for the client's
            // csc. The client number has its single quotes doubled before it is placed in the
            // query text.
            decimales = Integer.parseInt(
                    conexion.obtenerDato(
                      "select proveedor "
                      + "from receptores "
                      + "where csc = '"
                      + cfd.encabezado.getNumCliente().replace("'", "''") 
                      + "'"
                    )
                            );
        } catch(Exception e) {
            // A missing row, an empty value or non-numeric text all end up here and default to 2.
            decimales = 2;
        }
        // Zero or negative stored values also fall back to 2, so the header always receives a
        // positive count.
        if(decimales <= 0) {decimales = 2;}
        cfd.encabezado.setDecimales(decimales);
        //RECUPERAR INFORMACION DEL CERTIFICADO
        byte[] cerBytes = oNCertificado.getCertificadoBinario();
        // Base64 text of the DER certificate bytes, written later to the certificado attribute
        // when it is non-empty.
        String stringCertificado = Base64Coder.encodeLines(cerBytes, 0, 
                                                    cerBytes.length, 172, "");
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        // The certificate is parsed from the same bytes only to read its serial number.
        X509Certificate c = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(oNCertificado.getCertificadoBinario()));
        // The serial number's byte array is turned into a String with the default charset, one
        // character per byte for ASCII bytes, so a serial whose bytes are digit characters yields
        // that digit string. The value is stored on oNCertificado so insertIntoCotRegistros and
        // obtenerSQL can reuse it.
        String noCertificado = new String (c.getSerialNumber().toByteArray());
        oNCertificado.setNoCertificado(noCertificado);
        // INICIA BLOQUE DE CREACION DE ARCHIVO CFD
        Namespace xsiNS = Namespace.getNamespace("xsi", 
                "http://www.w3.org/2001/XMLSchema-instance");
        Namespace ecc = Namespace.getNamespace("ecc", 
                "http://www.sat.gob.mx/ecc");
        
        // Every element is created in the cfdi namespace. They are filled independently and
        // attached to the root later, in the order Emisor, Receptor, Conceptos, Impuestos.
        Comprobante = new Element("Comprobante", cfdi);
        Element Emisor = new Element("Emisor", cfdi);
        Element DomicilioFiscal = new Element("DomicilioFiscal", cfdi);
        Element ExpedidoEn = new Element("ExpedidoEn", cfdi);
        Element Receptor = new Element("Receptor", cfdi);
        Element Domicilio = new Element("Domicilio", cfdi);
        Element Conceptos = new Element("Conceptos", cfdi);
        Element Impuestos = new Element("Impuestos", cfdi);
        Element Traslados = new Element("Traslados", cfdi);
        Element Retenciones = new Element("Retenciones", cfdi);
        
        // Stores the client's receptores.ri value on the header. The value does not reach any
        // attribute of the comprobante.
        cfd.encabezado.setAuxdias(conexion.obtenerDato(
                "select ri "
                + "from receptores "
                + "where csc = '"
                + cfd.encabezado.getNumCliente().replace("'", "''") 
                + "'"
        ));
        
        // Taking max over the client's rows and wrapping it in coalesce gives an empty string
        // instead of null when the client has no referencia or no row.
        cfd.encabezado.setReferencia(conexion.obtenerDato(
                "select coalesce(max(referencia), '') "
                + "from receptores "
                + "where csc = '"
                + cfd.encabezado.getNumCliente().replace("'", "''") 
                + "'"
        ));
        
        // xsi and tfd are declared on the root up front, so the schemaLocation attribute and the
        // later TimbreFiscalDigital reuse these prefixes.
        Comprobante.addNamespaceDeclaration(xsiNS);
        Comprobante.addNamespaceDeclaration(tfd);
        // Only a format exactly equal to EDOCTA adds the ecc namespace and its schema location.
        // The complement built near the end relies on this declaration.
        if(cfd.encabezado.getFormato().equals("EDOCTA")){
            schemaLocation += " " + schemaLocationECC;
            Comprobante.addNamespaceDeclaration(ecc);
        }
        Comprobante.setAttribute(new Attribute("schemaLocation", 
                schemaLocation, xsiNS));
        Comprobante.setAttribute("version", version);
        // Optional attributes such as serie are written only when non-null and non-empty; most
        // fields below follow the same pattern.
        if(cfd.encabezado.getSerie()!=null && !cfd.encabezado.getSerie().equals("")){
            Comprobante.setAttribute("serie", cfd.encabezado.getSerie());
            
        }
        Comprobante.setAttribute("folio", cfd.encabezado.getFolioSat());
        Comprobante.setAttribute("fecha", cfd.encabezado.getFechaDocumento());
        Comprobante.setAttribute("formaDePago", cfd.encabezado.getFormaPago());
        Comprobante.setAttribute("noCertificado", noCertificado);
        // The certificado attribute is skipped when the encoded certificate text is empty.
        if(!stringCertificado.equals("")){
            Comprobante.setAttribute("certificado", stringCertificado);
        }
        Comprobante.setAttribute("metodoDePago", cfd.encabezado.getTipoOperacion());
        // Subtotal and total come straight from the header; they are not recomputed from the
        // Concepto rows.
        Comprobante.setAttribute("subTotal", 
                myFormatterImporte.format(cfd.encabezado.getImporteSubtotal()));
        Comprobante.setAttribute("total", 
                myFormatterImporte.format(cfd.encabezado.getImporteTotal()));
        //El tipo de comprobante puede variar dependiendo de la versión del 
        //comprobante
        Comprobante.setAttribute ("tipoDeComprobante", 
        (oNSerie.getTipocfd()==5?"egreso":"ingreso"));
        // TipoCambio is always written and uses the amount format, so a rate of 1 appears as 1.00.
        Comprobante.setAttribute("TipoCambio", 
                myFormatterImporte.format(cfd.encabezado.getTipoCambio()));
        if(cfd.encabezado.getMoneda()!=null && 
                !cfd.encabezado.getMoneda().equals("")){
            Comprobante.setAttribute("Moneda", cfd.encabezado.getMoneda());
        }
        
        //RECUPERAR LUGAR DE EXPEDICION DESDE EL XML
        String LugarExpedicion = cfd.encabezado.getLugarExpedicion().trim();
        // Fallback chain for LugarExpedicion: the header value, then the serie's municipio and
        // estado, then the issuer's. When both serie parts are empty the joined text is ", ",
        // which trims to "," and triggers the second fallback.
        if(LugarExpedicion==null || LugarExpedicion.equals("")){
            LugarExpedicion = (oNSerie.getE_municipio()+
                    ", "+oNSerie.getE_estado()).trim();
        }
        if(LugarExpedicion==null || LugarExpedicion.equals(",")){
            LugarExpedicion = (oNEmisor.getMunicipio()+
                    ", "+oNEmisor.getEstado()).trim();
        }
        Comprobante.setAttribute("LugarExpedicion", 
                LugarExpedicion);
        // The resolved place is written back to the header, so insertIntoCotizaciones stores the
        // same value that went into the XML.
        cfd.encabezado.setLugarExpedicion(LugarExpedicion);
        if(cfd.encabezado.getNumCtaPago()!=null 
                && !cfd.encabezado.getNumCtaPago().equals("")){
            Comprobante.setAttribute(
                "NumCtaPago",cfd.encabezado.getNumCtaPago()
            );
        }
        if(cfd.encabezado.getFolioFiscalOrig()!=null 
                && !cfd.encabezado.getFolioFiscalOrig().equals("")){
            Comprobante.setAttribute(
                "FolioFiscalOrig",cfd.encabezado.getFolioFiscalOrig()
            );
        }
        if(cfd.encabezado.getSerieFolioFiscalOrig()!=null 
            && !cfd.encabezado.getSerieFolioFiscalOrig().equals("")){
            Comprobante.setAttribute(
                "SerieFolioFiscalOrig",
                cfd.encabezado.getSerieFolioFiscalOrig()
            );
        }
        if(cfd.encabezado.getFechaFolioFiscalOrig()!=null 
            && !cfd.encabezado.getFechaFolioFiscalOrig().equals("")){
            Comprobante.setAttribute(
                "FechaFolioFiscalOrig",
                cfd.encabezado.getFechaFolioFiscalOrig()
            );
        }
        // MontoFolioFiscalOrig appears only for positive amounts; zero or a negative amount leaves
        // the attribute out.
        if(cfd.encabezado.getMontoFolioFiscalOrig()>0){
            Comprobante.setAttribute(
                "MontoFolioFiscalOrig",
                myFormatterImporte.format(
                    cfd.encabezado.getMontoFolioFiscalOrig()
                )
            );
        }
        if(oNEmisor.getNombre()!=null && !oNEmisor.getNombre().equals("")){
            Emisor.setAttribute("nombre", oNEmisor.getNombre());
        }
        // rfc is written unconditionally, unlike nombre.
        Emisor.setAttribute("rfc", oNEmisor.getRfc());
        
        //Crear domicilio fiscal
        DomicilioFiscal.setAttribute("calle", oNEmisor.getCalle());
        // Together with calle, these fiscal address parts are set without an emptiness check. Only
        // the number, colonia, localidad and referencia parts below are optional.
        DomicilioFiscal.setAttribute("municipio", oNEmisor.getMunicipio());
        DomicilioFiscal.setAttribute("estado", oNEmisor.getEstado());
        DomicilioFiscal.setAttribute("pais", oNEmisor.getPais());
        DomicilioFiscal.setAttribute("codigoPostal", oNEmisor.getCp());
        if(oNEmisor.getNumexterior()!=null 
            && !oNEmisor.getNumexterior().equals("")
        ){
            DomicilioFiscal.setAttribute("noExterior", 
                oNEmisor.getNumexterior());
        }
        if(oNEmisor.getNuminterior()!=null 
            && !oNEmisor.getNuminterior().equals("")
        ){
            DomicilioFiscal.setAttribute("noInterior", 
                oNEmisor.getNuminterior());
        }
        if(oNEmisor.getColonia()!=null 
            && !oNEmisor.getColonia().equals("")
        ){
            DomicilioFiscal.setAttribute("colonia", 
                oNEmisor.getColonia());
        }
        if(oNEmisor.getLocalidad()!=null 
            && !oNEmisor.getLocalidad().equals("")
        ){
            DomicilioFiscal.setAttribute("localidad", 
                oNEmisor.getLocalidad());
        }
        if(oNEmisor.getReferencia()!=null 
            && !oNEmisor.getReferencia().equals("")
        ){
            DomicilioFiscal.setAttribute("referencia", 
                oNEmisor.getReferencia());
        }
        Emisor.addContent(DomicilioFiscal);
        
        // Objeto ExpedidoEn
        if(oNSerie.getE_calle()!=null && !oNSerie.getE_calle().equals("")){
            ExpedidoEn.setAttribute("calle", oNSerie.getE_calle() );
        }
        if(oNSerie.getE_numexterior()!=null 
            && !oNSerie.getE_numexterior().equals("")
        ){
            ExpedidoEn.setAttribute("noExterior", 
                oNSerie.getE_numexterior()
            );
        }
        if(oNSerie.getE_numinterior()!=null 
            && !oNSerie.getE_numinterior().equals("")
        ){
            ExpedidoEn.setAttribute("noInterior", 
                oNSerie.getE_numinterior()
            );
        }
        if(oNSerie.getE_colonia()!=null 
            && !oNSerie.getE_colonia().equals("")
        ){
            ExpedidoEn.setAttribute("colonia", 
                oNSerie.getE_colonia()
            );
        }
        if(oNSerie.getE_localidad()!=null 
            && !oNSerie.getE_localidad().equals("")
        ){
            ExpedidoEn.setAttribute("localidad", 
                oNSerie.getE_localidad()
            );
        }
        if(oNSerie.getE_referencia()!=null 
            && !oNSerie.getE_referencia().equals("")
        ){
            ExpedidoEn.setAttribute("referencia", 
                oNSerie.getE_referencia()
            );
        }
        if(oNSerie.getE_municipio()!=null 
            && !oNSerie.getE_municipio().equals("")
        ){
            ExpedidoEn.setAttribute("municipio", oNSerie.getE_municipio());
        }
        if(oNSerie.getE_estado()!=null && !oNSerie.getE_estado().equals("")){
            ExpedidoEn.setAttribute("estado", oNSerie.getE_estado());
        }
        if(oNSerie.getE_cp()!=null && !oNSerie.getE_cp().equals("")){
            ExpedidoEn.setAttribute("codigoPostal", oNSerie.getE_cp());
        }
        // ExpedidoEn is attached to Emisor only when the serie has a pais. Without it, the
        // attributes set above are built but never reach the document.
        if(oNSerie.getE_pais()!=null && !oNSerie.getE_pais().equals("")){
            ExpedidoEn.setAttribute("pais", oNSerie.getE_pais());
            Emisor.addContent(ExpedidoEn);
        }
        
        //RECUPERAR REGIMEN FISCAL DESDE EL XML
        String[] regimenes = cfd.encabezado.getRegimenFiscal().split("\\|");
        // Produces one RegimenFiscal per '|'-separated value, each trimmed, so "A | B" gives
        // Regimen A and Regimen B. An empty regimen string still yields one element with an empty
        // Regimen, because splitting an empty string returns one empty piece.
        for(int i=0; i<regimenes.length; i++){
            Element RegimenFiscal = new Element("RegimenFiscal", cfdi);
            RegimenFiscal.setAttribute("Regimen", regimenes[i].trim());
            Emisor.addContent(RegimenFiscal);
        }
        
        // The receptor's rfc is always written; nombre is written only when present.
        Receptor.setAttribute("rfc", cfd.encabezado.getRfcCliente());
        if(cfd.encabezado.getNombreCliente()!=null 
                && !cfd.encabezado.getNombreCliente().equals(""))
            Receptor.setAttribute("nombre", cfd.encabezado.getNombreCliente());
        
        // pais is always written on the receptor's Domicilio; the other parts follow the optional
        // pattern.
        Domicilio.setAttribute("pais", cfd.encabezado.getPais());
        if(cfd.encabezado.getCalle()!=null 
                && !cfd.encabezado.getCalle().equals(""))
            Domicilio.setAttribute("calle", cfd.encabezado.getCalle());
        if(cfd.encabezado.getNumExterior()!=null 
                && !cfd.encabezado.getNumExterior().equals(""))
            Domicilio.setAttribute("noExterior", cfd.encabezado.getNumExterior());
        if(cfd.encabezado.getNumInterior()!=null 
                && !cfd.encabezado.getNumInterior().equals(""))
            Domicilio.setAttribute("noInterior", cfd.encabezado.getNumInterior());
        if(cfd.encabezado.getColonia()!=null 
                && !cfd.encabezado.getColonia().equals(""))
            Domicilio.setAttribute("colonia", cfd.encabezado.getColonia());
        if(cfd.encabezado.getLocalidad()!=null 
                && !cfd.encabezado.getLocalidad().equals(""))
            Domicilio.setAttribute("localidad", cfd.encabezado.getLocalidad());
        if(cfd.encabezado.getMunicipio()!=null 
                && !cfd.encabezado.getMunicipio().equals(""))
            Domicilio.setAttribute("municipio", cfd.encabezado.getMunicipio());
        if(cfd.encabezado.getEstado()!=null 
                && !cfd.encabezado.getEstado().equals(""))
            Domicilio.setAttribute("estado", cfd.encabezado.getEstado());
        if(cfd.encabezado.getCodigoPostal()!=null 
                && !cfd.encabezado.getCodigoPostal().equals(""))
            Domicilio.setAttribute("codigoPostal", cfd.encabezado.getCodigoPostal());
        
        //SE RECORREN LOS ARTICULOS DE LA FACTURA Y SE SUMAN LOS IMPUESTOS
        for(int indice =0; indice < cfd.detalle.length; indice++){
          // Each detail row becomes one Concepto. cantidad is written through string
          // concatenation, not through the amount format used for valorUnitario and importe.
          Element Concepto = new Element("Concepto", cfdi);
          Concepto.setAttribute("cantidad", cfd.detalle[indice].getCantidad()+"");
          if(cfd.detalle[indice].getUnidadMedida()!=null 
                  && !cfd.detalle[indice].getUnidadMedida().equals(""))
            Concepto.setAttribute("unidad", cfd.detalle[indice].getUnidadMedida());
          // descripcion is trimmed. noIdentificacion, pedimento, fecha de pedimento and aduana are
          // compared with equals and no null check, so those getters must return non-null values.
          Concepto.setAttribute("descripcion", cfd.detalle[indice].getConcepto().trim());
          Concepto.setAttribute("valorUnitario", myFormatterImporte.format(cfd.detalle[indice].getPrecioUnitario()));
          Concepto.setAttribute("importe", myFormatterImporte.format(cfd.detalle[indice].getImportePartida()));
          if(!cfd.detalle[indice].getNoIdentificacion().equals(""))
            Concepto.setAttribute("noIdentificacion", cfd.detalle[indice].getNoIdentificacion());
          // InformacionAduanera is added only when both the pedimento number and its date are
          // present; aduana is optional inside it.
          if(!cfd.detalle[indice].getPedimento().equals("") 
                          && !cfd.detalle[indice].getFechaPedimento().equals("")){
            Element InformacionAduanera = new Element("InformacionAduanera", cfdi);
            InformacionAduanera.setAttribute ("numero", cfd.detalle[indice].getPedimento());
            InformacionAduanera.setAttribute ("fecha", cfd.detalle[indice].getFechaPedimento());
            if(!cfd.detalle[indice].getAduana().equals("")){
              InformacionAduanera.setAttribute ("aduana", cfd.detalle[indice].getAduana());
            }
            Concepto.addContent(InformacionAduanera);
          }
          Conceptos.addContent(Concepto);
          // The rate is truncated to int, so only rows with a rate of 16.x or 11.x feed the two
          // running sums, and rows with other rates, including 0, are skipped. For example, a rate
          // of 16.0 adds that row's IVA to importeIva16.
          int pctiva=(int)cfd.detalle[indice].getPct_iva();
          switch(pctiva) {
              case 16:
                  importeIva16 += cfd.detalle[indice].getIva();
                  break;
              case 11:
                  importeIva11 += cfd.detalle[indice].getIva();
                  break;
          }
        }
        
        //---------------------- INICIO MODIFICACION PARA ESTADO DE CUENTA --------------
        if(cfd.encabezado.getFormato().equalsIgnoreCase("EDOCTA")){
          //Condicion para verificar los conceptos adicionales
          //procedente del Resumen de cobranza. Si el campo está vacío 
          // no se genera algún concepto.
          String[] partesResumen = cfd.encabezado.getResumenDeCobranza()
                                                               .split("\\|");
          // The resumen is read as records of five '|'-separated fields: index+1 is a label,
          // index+2 an amount and index+4 the record type. The loop stops before a partial record,
          // so seven fields give one record. For example, "x|Mes|-1,200.50|y|COMISION" becomes a
          // Concepto described as "COMISION (Mes)" with amount 1200.50.
          for(int i=0; i+4<partesResumen.length; i+=5){
            if(partesResumen[i+4].equalsIgnoreCase("COMISION")){
              // Commas and minus signs are stripped before parsing, so a negative amount becomes
              // positive. Unparsable text leaves valor at 0, which is still written as 0.00.
              String importe = partesResumen[i+2].replace(",", "").replace("-", "");
              double valor = 0;
              try{
                valor = Double.parseDouble(importe);
              }catch(Exception e){}
              importe = myFormatterImporte.format(valor);
              Element Concepto = new Element("Concepto", cfdi);
              Concepto.setAttribute("cantidad", "1");
              Concepto.setAttribute("unidad", "No aplica");
              Concepto.setAttribute("descripcion", 
                                    partesResumen[i+4]+" (" + partesResumen[i+1]+")");
              Concepto.setAttribute("valorUnitario", importe);
              Concepto.setAttribute("importe", importe);
              Conceptos.addContent(Concepto);
            }
            
            // IVACOMISION records add no Concepto; their amount only raises the 16 percent sum
            // used for the EDOCTA traslado.
            if(partesResumen[i+4].equalsIgnoreCase("IVACOMISION")){
              String iva = partesResumen[i+2].replace(",", "").replace("-", "");
              double valor = 0;
              try{
                valor = Double.parseDouble(iva);
              }
              catch(Exception e){
              }
              importeIva16 += valor;
            }
          }
        }
        // The Impuestos totals are taken from the header fields, not from the per-rate sums built
        // above.
        double totalImpuestosTrasladados = cfd.encabezado.getImporteIeps() + 
                        cfd.encabezado.getImporteIva();
        double totalImpuestosRetenidos = cfd.encabezado.getImporteRetencion() + 
                        cfd.encabezado.getRetencionISR();
        // totalImpuestosTrasladados is written only when positive, while retentions are tested
        // with a non-zero check.
        if(totalImpuestosTrasladados>0){
          Impuestos.setAttribute("totalImpuestosTrasladados",
                  myFormatterImporte.format(totalImpuestosTrasladados));
        }
        // Retencion children are created only inside this branch, one for each non-zero IVA or ISR
        // amount.
        if(totalImpuestosRetenidos!=0){
          Impuestos.setAttribute("totalImpuestosRetenidos", 
                  myFormatterImporte.format(totalImpuestosRetenidos));
          //SE AGREGA LA RETENCION DE IVA
          if(cfd.encabezado.getImporteRetencion()!=0){
            Element Retencion = new Element("Retencion", cfdi);
            Retencion.setAttribute ("impuesto", "IVA");
            Retencion.setAttribute("importe", 
                myFormatterImporte.format(cfd.encabezado.getImporteRetencion()));
            Retenciones.addContent(Retencion);
          }
          //SE AGREGA LA RETENCION DE ISR
          if(cfd.encabezado.getRetencionISR()!=0){
            Element Retencion = new Element("Retencion", cfdi);
            Retencion.setAttribute ("impuesto", "ISR");
            Retencion.setAttribute("importe", 
                myFormatterImporte.format(cfd.encabezado.getRetencionISR()));
            Retenciones.addContent(Retencion);
          }
        }
        //SE AGREGA TRASLADOS
        if(cfd.encabezado.getFormato().equals("EDOCTA")){
          //IVA 11%
          if(importeIva11>0) {
              // EDOCTA splits IVA into one Traslado per rate, using the sums built from the rows
              // and the IVACOMISION records. A rate whose sum is zero gets no entry.
              Element TrasladoTasa11 = new Element("Traslado", cfdi);
              TrasladoTasa11.setAttribute ("impuesto", "IVA");
              TrasladoTasa11.setAttribute("tasa", "11");
              TrasladoTasa11.setAttribute("importe",
                           myFormatterImporte.format(importeIva11));
              Traslados.addContent(TrasladoTasa11);
          }
          if(importeIva16>0){
            Element TrasladoTasa16 = new Element("Traslado", cfdi);
            TrasladoTasa16.setAttribute ("impuesto", "IVA");
            TrasladoTasa16.setAttribute("tasa", "16");
            TrasladoTasa16.setAttribute("importe",
                         myFormatterImporte.format(importeIva16));
            Traslados.addContent(TrasladoTasa16);
          }
        }else{
          // Every other format emits a single IVA Traslado from the header amount and percentage,
          // and only when the amount is positive.
          if(cfd.encabezado.getImporteIva()>0){
            Element Traslado = new Element("Traslado", cfdi);
            Traslado.setAttribute ("impuesto", "IVA");
            Traslado.setAttribute("tasa", cfd.encabezado.getPorcentajeIva()+"");
            Traslado.setAttribute("importe",
                             myFormatterImporte.format(cfd.encabezado.getImporteIva()));
            Traslados.addContent(Traslado);
          }
        }
        // IEPS gets its own Traslado in every format whenever the header amount is positive.
        if(cfd.encabezado.getImporteIeps()>0){
          Element Traslado = new Element("Traslado", cfdi);
          Traslado.setAttribute ("impuesto", "IEPS");
          Traslado.setAttribute("tasa", cfd.encabezado.getPorcentajeIeps()+"");
          Traslado.setAttribute("importe",
                           myFormatterImporte.format(cfd.encabezado.getImporteIeps()));
          Traslados.addContent(Traslado);
        }
        
        // Retenciones is attached before Traslados, which fixes their order inside Impuestos. An
        // empty container is left out entirely.
        if(Retenciones.getChildren().size()>0){
          Impuestos.addContent(Retenciones);
        }
        if(Traslados.getChildren().size()>0){
          Impuestos.addContent(Traslados);
        }
        //---------------------------- FIN MODFICAR PARA EDOCTA ------------------------
        Receptor.addContent(Domicilio);
        // Children are attached in this fixed order. The EDOCTA Complemento, the TFD Complemento
        // and the addenda are appended after them later.
        Comprobante.addContent(Emisor);
        Comprobante.addContent(Receptor);
        Comprobante.addContent(Conceptos);
        Comprobante.addContent(Impuestos);
        
        if(cfd.encabezado.getFormato().equals("EDOCTA")){
            // The fuel statement complement mirrors each detail row with its own formatting.
            // EstadoDeCuentaCombustible builds the element in the ecc namespace passed here.
            EstadoDeCuentaCombustible edocta = 
                                new EstadoDeCuentaCombustible(ecc);
            edocta.setTipoOperacion("Tarjeta");
            edocta.setNumeroDeCuenta(cfd.encabezado.getNumeroDeCuenta());
            edocta.setSubTotal(
                       myFormatterImporte.format(cfd.encabezado.getImporteSubtotal()));
            edocta.setTotal(
                          myFormatterImporte.format(cfd.encabezado.getImporteTotal()));
            
            for(int i=0; i<cfd.detalle.length; i++){
                beanConceptoEstadoDeCuentaCombustible beanConcepto = 
                           new beanConceptoEstadoDeCuentaCombustible();
                // Only the text before the first '|' of the card number and of the station key is
                // used, so "123|ABC" gives 123; a value without '|' is used whole.
                String[] tarjeta = cfd.detalle[i].getNumtarjeta().split("\\|");
                String[] estacion = cfd.detalle[i].getClaveestacion().split("\\|");

                beanConcepto.setIdentificador(tarjeta[0]);//Identificador del cliente
                beanConcepto.setFecha(cfd.detalle[i].getFechahora());//FECHA DE LA OPERACION
                beanConcepto.setRfc(cfd.detalle[i].getRfc());
                beanConcepto.setClaveEstacion(estacion[0]);//CLAVE DE LA ESTACION
                beanConcepto.setCantidad(cfd.detalle[i].getCantidad()+"");//CANTIDAD
                beanConcepto.setNombreCombustible(cfd.detalle[i].getConcepto());
                beanConcepto.setFolioOperacion(cfd.detalle[i].getFoliooperacion());//folio de la operacion
                // The unit price uses the shorter #0.## format, while importe and the rates use
                // the amount format, so a rate of 16 appears as 16.00.
                beanConcepto.setValorUnitario(
                        myFormatterImporteEdocta.format(cfd.detalle[i].getPrecioUnitario()));
                beanConcepto.setImporte(
                          myFormatterImporte.format(cfd.detalle[i].getImportePartida()));
                beanConcepto.setTrasladoTasaIVA(
                               myFormatterImporte.format(cfd.detalle[i].getPct_iva()));
                beanConcepto.setTrasladoImporteIVA(
                                  myFormatterImporte.format(cfd.detalle[i].getIva()));						
                beanConcepto.setTrasladoTasaIEPS(
                              myFormatterImporte.format(cfd.detalle[i].getPct_ieps()));
                beanConcepto.setTrasladoImporteIEPS(
                              myFormatterImporte.format(cfd.detalle[i].getIeps()));
                     
                edocta.agregarConceptoEstadoDeCuentaCombustible(
                     edocta.creaConceptoEstadoDeCuentaCombustible(beanConcepto));
            }
            // This complement sits in its own Complemento element, added now, before the stamp
            // exists.
            Element Complemento = new Element("Complemento", cfdi);
            Complemento.addContent(edocta.getEstadoDeCuentaCombustible());
            Comprobante.addContent(Complemento);
	}
        // FINALIZA BLOQUE DE CREACION DE ARCHIVO CFD
        
        //CREAMOS UN DOCUMENTO CON LA INFORMACION PREVIA
        Document docComprobante = new Document(Comprobante);
        // docComprobante above wraps the Comprobante element itself, not a copy. The sello, stamp
        // and addenda added later therefore all appear when this outputter writes it to disk.
        XMLOutputter out = new XMLOutputter();
        
        //CREAR RUTA PARA ARCHIVOS XML
        //se usa formato AAAAMM
        String carpetafecha=carpetaPortal + File.separatorChar + 
                cfd.encabezado.getFechaDocumento().substring(0,7).replace("-", "");
        // Creamos el directorio donde se guardará el xml si no existe
        File carpetaXML = new File(carpetafecha 
                + File.separatorChar + "xml");
        // The month folder is the first seven characters of fecha with dashes removed, so YYYY-MM
        // becomes YYYYMM. The xml and pdf subfolders are created with mkdirs when missing.
        if (!carpetaXML.isDirectory()) { 
            carpetaXML.mkdirs();
        }
        // Creamos el directorio donde se guardará el pdf si no existe
        File carpetaPDF = new File(carpetafecha 
                + File.separatorChar + "pdf");
        if (!carpetaPDF.isDirectory()) { 
            carpetaPDF.mkdirs();
        }
        // Nombre de los archivos 
        String nombreArchivoXML=(oNEmisor.getRfc() + "_CFDI_" 
                + cfd.encabezado.getSerie() + cfd.encabezado.getFolioSat() 
                + "_" + cfd.encabezado.getFechaDocumento().substring(0,10).replace("-", "") 
                + ".xml");
        // Both names follow <issuer RFC>_CFDI_<serie><folio>_<YYYYMMDD>, the date being the first
        // ten characters of fecha with dashes removed. creaArchivoPDF derives its own output name
        // from other getters rather than reading archivoPDF.
        String nombreArchivoPDF=(oNEmisor.getRfc() + "_CFDI_" 
                + cfd.encabezado.getSerie() + cfd.encabezado.getFolioSat() 
                + "_" + cfd.encabezado.getFechaDocumento().substring(0,10).replace("-", "") 
                + ".pdf");
        
        String archivoXML = carpetaXML + File.separator + nombreArchivoXML;
        String archivoPDF = carpetaPDF + File.separator + nombreArchivoPDF;

        // Only the PDF path is stored on the CFD at this point.
        cfd.setRutaArchivoPDF(archivoPDF);
        TransformerFactory factory = TransformerFactory.newInstance();
        // Original string: the comprobante as built so far, still without sello, is transformed by
        // the cadena original XSLT into a JDOM result.
        Transformer transformer = 
                factory.newTransformer(new StreamSource(cadenaOriginalXSLT));
        JDOMSource source = new JDOMSource(docComprobante);
        JDOMResult result = new JDOMResult();
        transformer.transform(source,result);
        
        List resultado=result.getResult();
        // Keeps the text from the first '||' to the last '||' inclusive and drops whatever the
        // stylesheet emits around it, so "\n||3.2|A|1||\n" gives "||3.2|A|1||". If the result has
        // no '||' at all, the substring bounds are invalid and the call throws.
        String cadenaOriginal = resultado.get(0).toString().
                substring(resultado.get(0).toString().indexOf("||"),resultado.get(0).
                toString().lastIndexOf("||")+2);
        //se establece la cadena Original
        cfd.setCadenaOriginal(cadenaOriginal);
        
        // The private key bytes are PKCS#8. PKCS8Key decrypts them with the certificate password,
        // and the result is loaded as an RSA key.
        InputStream bis = new ByteArrayInputStream(oNCertificado.getLlavePrivadaBinaria());
        
        PKCS8Key key = new PKCS8Key(bis, oNCertificado.getPassword().toCharArray());
        PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(key.getDecryptedBytes());
        KeyFactory kf = KeyFactory.getInstance("RSA");            
        PrivateKey privateKey = kf.generatePrivate(privKeySpec);
        // The seal is SHA1withRSA over the UTF-8 bytes of the original string; the ByteBuffer from
        // encode is consumed whole by update.
        Signature firma = Signature.getInstance("SHA1withRSA");
        firma.initSign(privateKey);
        //GENERO CADENA ORIGINAL A BYTEARRAY
        Charset csets = Charset.forName("UTF-8");            
        firma.update(csets.encode(cadenaOriginal));// Encode the String into bytes
        //GENERO SELLO DIGITAL
        byte[] signature = firma.sign();
        //CONVIERTO SELLO DIGITAL A BASE64
        String sellodigital = Base64Coder.encodeLines(signature,0 , signature.length,172, "");
        // sello is set only after the original string has been derived from the tree without it.
        // Moving this before the transform would change the original string.
        Comprobante.setAttribute("sello", sellodigital);
        //se establece el sello digital del documento
        cfd.setSelloCFD(sellodigital);
        XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
        // Comprobante already belongs to docComprobante, and a JDOM element can have only one
        // parent. A clone is therefore wrapped in a new Document to produce the raw, unindented
        // string sent for stamping.
        String xmlString = outputter.outputString(new Document((Element)Comprobante.clone()));
        
        try{
          // The request carries the XML as Base64 of its UTF-8 bytes. If that fails, encodeString
          // is applied to the string instead and the error is logged.
          xmlString = Base64Coder.encodeLines(xmlString.getBytes("UTF-8"));
        }catch(Exception ex){
          xmlString = Base64Coder.encodeString(xmlString);
          log.info("Error al convertir en base64:\n" + ex.getMessage());
        }
        ClienteTimbrado ct = new ClienteTimbrado(xmlString);
        ct.setParametros(parametros);
        // The response is kept in the field and on the CFD, and its code decides between the
        // stamped and unstamped paths.
        respuestaTimbrado = ct.enviarPeticionTimbrado();
        
        cfd.setRespuestaTimbrado(respuestaTimbrado);
        
        // Result code 100 is the only value handled as stamped; every other code goes to the else
        // branch.
        if (respuestaTimbrado.getCodigoResultado()==100){
          
          // Copies the stamp attributes onto cfd. On a parse failure it only logs and returns cfd
          // without the stamp fields set, and setTimbreFiscalDigital then uses whatever those
          // getters return.
          cfd = procesaDocumentoTimbrado(respuestaTimbrado, cfd);
          setTimbreFiscalDigital(cfd, parametros.getProperty("directorioActual"));
          // The addenda text must be a single XML element rooted at a plain <Addenda> tag. The
          // first opening and closing tags are renamed to cfdi:Addenda with the namespace declared
          // inline, so the parsed root lands in the cfdi namespace.
          String addendaString = cfd.encabezado.getAddenda().trim();
          if(!addendaString.equals("")){
            addendaString = addendaString.replaceFirst(
                                                    "<Addenda>", 
                                                    "<cfdi:Addenda xmlns:cfdi=\""
                                                    +cfdi.getURI()
                                                    +"\">"
                                                  );
            addendaString = addendaString.replaceFirst(
                                                    "</Addenda>", 
                                                    "</cfdi:Addenda>"
                                                  );
            // The SAX builder rejects any DOCTYPE. A parse error only logs a warning, and the
            // comprobante is then written without the addenda.
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            try{
              Reader lector = new StringReader(addendaString);
              Document doc = builder.build(lector);
              Element root = doc.getRootElement();
              Comprobante.addContent((Element)root.clone());
            }catch(Exception e){
              log.warn("No se pudo crear la addenda: "+e.getMessage());
            }
            // Overwrites the XML string set by setTimbreFiscalDigital with one that includes the
            // addenda. Without an addenda the earlier string stays.
            addendaString = new XMLOutputter().outputString(Comprobante);
            cfd.setXMLString(addendaString);
          }
          
          // Stores the used folio as the serie's current folio. The folio is placed unquoted, so
          // it must be numeric text.
          conexion.ejecutar("update folios set folio = "+cfd.encabezado.getFolioSat() 
                  +" where serie = '"
                  +cfd.encabezado.getSerie().replace("'", "''")
                  +"'");
          
          // These inserts run before the PDF step on purpose: the PHP script in creaArchivoPDF
          // reads the cot_registros row by cve_cotizacion, so moving creaArchivoPDF above this
          // call would find no row.
          insertIntoCotRegistros(conexion, cfd, oNSerie, oNCertificado, 
                  oNEmisor, cadenaOriginal, sellodigital, nombreArchivoXML);
          insertIntoCotizaciones(conexion,cfd.encabezado);
          for(int indice=0; indice < cfd.detalle.length; indice++){
            insertIntoDetalleCotizacion(conexion,cfd.detalle[indice]);
          }
          
          // Status 0 with a success message marks the document as stamped in conn_estatus.
          conexion.ejecutar(
                    "insert into conn_estatus (serie, folio, folioerp, estatus, mensaje) "
					  + "values ('"
					  + cfd.encabezado.getSerie().replace("'", "''")
					  + "', "
					  + "'"+cfd.encabezado.getFolioSat().replace("'", "''")+"', "
					  + "'"+cfd.encabezado.getFolioErp().replace("'", "''")+"', "
					  + "0, "
					  + "'Documento sellado exitosamente')"
				);
          // Client data is handed to the hiloClientes queue rather than written here.
          actualizaCliente(procesoClientes, cfd.encabezado);
          
          creaArchivoPDF(cfd);
          //GUARDAMOS EL XML
          FileOutputStream file =   
              new FileOutputStream(archivoXML);
          // Files are written as a UTF-8 byte-order mark followed by the JDOM output of
          // docComprobante, which by now holds sello, stamp and any addenda.
          byte bom [] = new byte [] {(byte)0xEF, (byte)0xBB, (byte) 0xBF};
          file.write(bom);
          out.output(docComprobante, file); 
          file.flush();
          file.close();

          // A servidorFTP setting only switches on local copies in <repositorio>/upload: the XML
          // and a .sql script named after folioErp that holds the statements from obtenerSQL. No
          // transfer happens in this method.
          String servidorFTP = parametros.getProperty("servidorFTP", "");
          if(servidorFTP.length() > 0){
            File carpetaUpload = new File(parametros.getProperty("repositorio") 
                                    + File.separatorChar + "upload");
            // mkdir, not mkdirs, so the repositorio folder itself must already exist.
            if (!carpetaUpload.exists()){carpetaUpload.mkdir();}
            file = new FileOutputStream(carpetaUpload.getPath() 
                                + File.separatorChar 
                                + nombreArchivoXML);
            
            file.write(bom);
            out.output(docComprobante, file); 
            file.flush();
            file.close();
            String SQL = obtenerSQL(cfd, oNSerie, oNCertificado, oNEmisor, 
                    cadenaOriginal, sellodigital, nombreArchivoXML);
            
            file = new FileOutputStream(carpetaUpload.getPath() 
                                + File.separatorChar 
                                + cfd.encabezado.getFolioErp() 
                                + ".sql");
            // The script text is encoded with the platform default charset.
            file.write(SQL.getBytes());
            file.flush();
            file.close();
          }

          // E-mail is queued only when the header has an address and mail.smtp.host is non-empty.
          if(cfd.encabezado.getEmail()!=null && 
                          !cfd.encabezado.getEmail().equals("") && 
                          !(parametros.getProperty("mail.smtp.host")).equals("")){
            enviaCorreo(procesoCorreo, cfd.encabezado.getEmail(), archivoXML, 
                    archivoPDF, cfd.encabezado.getTipoDocumento(), 
                    cfd.encabezado.getNombreCliente(), oNEmisor, conexion, 
                    cfd.encabezado.getSerie(), cfd.encabezado.getFolioSat());
          }
        }else{
          // El documento no se timbró
          conexion.ejecutar(
                    "insert into conn_estatus (serie, folio, folioerp, estatus, mensaje) "
					  + "values ('"
					  + cfd.encabezado.getSerie().replace("'", "''")
					  + "', "
					  + "'"+cfd.encabezado.getFolioSat().replace("'", "''")+"', "
					  + "'"+cfd.encabezado.getFolioErp().replace("'", "''")+"', "
					  + respuestaTimbrado.getCodigoResultado()
					  + ", '"+respuestaTimbrado.getCodigoDescripcion().replace("'", "''")
					  + "')"
				);
          // Runs after the status row with the response code and description has been written. The
          // unstamped document may be saved for retry, and it is also written to
          // logs/documentoNoTimbrado<serie>-<folio>.xml under the working directory; that copy has
          // the sello but no stamp.
          procesaDocumentoNoTimbrado(cfd);
          escribirComprobanteEnDisco("logs" 
                  + File.separatorChar 
                  + "documentoNoTimbrado" 
                  + cfd.encabezado.getSerie() 
                  + "-" 
                  + cfd.encabezado.getFolioSat() 
                  + ".xml");
        }
    }
    
    /**
     * Builds a plain-text script with one statement per line. It holds an insert into
     * cot_registros, an update-or-insert of the client in receptores, an insert into cotizaciones
     * and one insert per detail row. Text values are quoted with single quotes doubled, so it's
     * becomes it''s, and doubles are appended in Java's default text form, so 1234.5 stays 1234.5.
     */
    private String obtenerSQL(CFD cfd, cNSerie oNSerie, 
            cNCertificado oNCertificado, cNEmisor oNEmisor, 
            String cadenaOriginal, String selloDigital, 
            String nombreArchivoXML){
        int anio;
        try{
          // The document year is the first four characters of fecha; unparsable text falls back to
          // the current calendar year.
          anio = Integer.parseInt(cfd.encabezado.getFechaDocumento().substring(0, 4));
        }catch(Exception e){
          System.out.println("Excepcion: " + e.getMessage());
          anio = Calendar.getInstance().get(Calendar.YEAR);
        }
        double tipoDeCambio;
        // Exchange rate rule for the script: a year up to 2011 keeps the header rate and later
        // years store 1, so a fecha starting with 2012 writes imp_tc as 1.0.
        if(anio <= 2011){
          tipoDeCambio = cfd.encabezado.getTipoCambio();
        }else{
          tipoDeCambio = 1d;
        }
        // This script records '2.0' as the version and has no stamp columns, unlike the prepared
        // insert in insertIntoCotRegistros.
        String SQL = "insert into cot_registros (version, serie, folio, fecha, noaprobacion, anoaprobacion, formadepago, nocertificado,"
      +"subtotal, total, tipodecomprobante, emisorrfc, emisornombre, emisorcalle, emisornoexterior, emisornointerior, emisorcolonia, emisorlocalidad, emisorreferencia, emisormunicipio, emisorestado, emisorpais, emisorcodigopostal, expedidocalle, "
      +"expedidonoexterior, expedidonointerior, expedidocolonia, expedidolocalidad, expedidoreferencia, expedidomunicipio, expedidoestado, expedidopais, expedidocodigopostal, "
      +"receptorrfc, receptornombre, receptorcalle, receptornoexterior,"
      +"receptornointerior, receptorcolonia, receptorlocalidad, receptormunicipio, receptorestado, receptorpais, receptorcodigopostal, "
      +"cve_cotizacion, cadenaoriginal, sellodigital, xml, estado, cancelado, enviado) values ('2.0', ";
        SQL += "'" + cfd.encabezado.getSerie().replace("'", "''") + "', ";
        SQL += cfd.encabezado.getFolioSat() + ", ";
        SQL += "'" + cfd.encabezado.getFechaDocumento().replace("'", "''") + "', ";
        // noaprobacion is appended unquoted, like folio above, so both must be numeric;
        // anoaprobacion is quoted.
        SQL += oNSerie.getNumaprobacion() + ", ";
        SQL += "'" + oNSerie.getAnoaprobacion() + "', ";
        SQL += "'" + cfd.encabezado.getFormaPago().replace("'", "''") + "', ";
        SQL += "'" + oNCertificado.getNoCertificado() + "', ";
        SQL += cfd.encabezado.getImporteSubtotal() + ", ";
        SQL += cfd.encabezado.getImporteTotal() + ", ";
        //El tipo de comprobante puede variar dependiendo de la versión del comprobante
        SQL += "'" + (oNSerie.getTipocfd()==5?"egreso":"ingreso") + "', ";
        SQL += "'" + oNEmisor.getRfc().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getNombre().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getCalle().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getNumexterior().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getNuminterior().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getColonia().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getLocalidad().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getReferencia().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getMunicipio().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getEstado().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getPais().replace("'", "''") + "', ";
        SQL += "'" + oNEmisor.getCp().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_calle().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_numexterior().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_numinterior().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_colonia().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_localidad().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_referencia().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_municipio().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_estado().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_pais().replace("'", "''") + "', ";
        SQL += "'" + oNSerie.getE_cp().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getRfcCliente().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getNombreCliente().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getCalle().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getNumExterior().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getNumInterior().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getColonia().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getLocalidad().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getMunicipio().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getEstado().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getPais().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getCodigoPostal().replace("'", "''") + "', ";
        SQL += "'" + cfd.encabezado.getFolioErp().replace("'", "''") + "', ";
        SQL += "'" + cadenaOriginal.replace("'", "''") + "', ";
        // The seal is Base64 text and is embedded without quote doubling.
        SQL += "'" + selloDigital + "', ";
        SQL += "'" + nombreArchivoXML.replace("'", "''") + "', ";
        // Literals for estado, cancelado and enviado, matching the '1','N','N' used by
        // insertIntoCotRegistros.
        SQL += "'1','N','N')\n";
        // An update-then-insert in one batch: the update by csc runs first, and IF @@ROWCOUNT=0
        // inserts the client only when no row was updated.
        SQL += "update receptores set rfc='"+cfd.encabezado.getRfcCliente().replace("'", "''")+"',"
                                      +"nombre='"+cfd.encabezado.getNombreCliente().replace("'", "''")+"',"
                                                    +"calle='"+cfd.encabezado.getCalle().replace("'", "''")+"',"
                                                    +"numexterior='"+cfd.encabezado.getNumExterior().replace("'", "''")+"',"
                                                    +"numinterior='"+cfd.encabezado.getNumInterior().replace("'", "''")+"',"
                                                    +"colonia='"+cfd.encabezado.getColonia().replace("'", "''")+"',"
                                                    +"localidad='"+cfd.encabezado.getLocalidad().replace("'", "''")+"',"
                                                    +"municipio='"+cfd.encabezado.getMunicipio().replace("'", "''")+"',"
                                                    +"estado='"+cfd.encabezado.getEstado().replace("'", "''")+"',"
                                                    +"pais='"+cfd.encabezado.getPais().replace("'", "''")+"',"
                                                    +"cp='"+cfd.encabezado.getCodigoPostal().replace("'", "''")+"',"
                                                    +"contacto='"+cfd.encabezado.getContacto().replace("'", "''")+"',"
                                                    +"email='"+cfd.encabezado.getEmail().replace("'", "''")+"',"
                                                    +"addenda='"+cfd.encabezado.getClaveAddenda().replace("'", "''")+"'"
                        +" where csc = '"+cfd.encabezado.getNumCliente().replace("'", "''")+"'\n"
                        +"IF @@ROWCOUNT=0\n"
                        +"insert into receptores (rfc,"
                                                +"nombre,"
                                                +"calle,"
                                                +"numexterior,"
                                                +"numinterior,"
                                                +"colonia,"
                                                +"localidad,"
                                                +"municipio,"
                                                +"estado,"
                                                +"pais,"
                                                +"cp,"
                                                +"contacto,"
                                                +"email,"
                                                +"addenda,"
                                                +"csc) values ("
                                                  + "'"+cfd.encabezado.getRfcCliente().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getNombreCliente().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getCalle().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getNumExterior().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getNumInterior().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getColonia().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getLocalidad().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getMunicipio().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getEstado().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getPais().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getCodigoPostal().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getContacto().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getEmail().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getClaveAddenda().replace("'", "''") + "',"
                                                  + "'"+cfd.encabezado.getNumCliente().replace("'", "''") + "')\n";
        // cotizaciones row for the script; the value list follows the column list position by
        // position. importeutilizado receives the IEPS percentage and importedevolucion the IEPS
        // amount.
        SQL += "insert into cotizaciones (cve_cotizacion,cve_cliente,imp_total,imp_tc,ind_cotizacioncerrada,letras,imp_subtotal,imp_iva,"
                +"imp_retencion,pct_iva,pct_retencion,condpago,serie,folio,nooperacion,importeutilizado,importedevolucion,clavepemex,es,nota,formato,addenda) values ('"
                +cfd.encabezado.getFolioErp().replace("'", "''")+"',"
                +"'" + cfd.encabezado.getNumCliente().replace("'", "''") + "',"
                +cfd.encabezado.getImporteTotal()+","
                +tipoDeCambio+","
                +"'S',"
                +"'" + cfd.encabezado.getImporteTotalEnLetras().replace("'", "''") + "',"
                +cfd.encabezado.getImporteSubtotal()+","
                +cfd.encabezado.getImporteIva()+","
                +cfd.encabezado.getImporteRetencion()+","
                +cfd.encabezado.getPorcentajeIva()+","
                                                +cfd.encabezado.getPorcentajeRetencion()+","
                                                + "'" + cfd.encabezado.getFormaPago().replace("'", "''") + "',"
                                                + "'" + cfd.encabezado.getSerie().replace("'", "''") + "',"
                                                + "'" + cfd.encabezado.getFolioSat().replace("'", "''") + "',"
                                                + "'" + cfd.encabezado.getTipoOperacion().replace("'", "''") + "',"
                                                +cfd.encabezado.getPorcentajeIeps()+","
                                                +cfd.encabezado.getImporteIeps()+","
                                                + "'" + cfd.encabezado.getClaveClientePemex().replace("'", "''") + "',"
                                                + "'" + cfd.encabezado.getEs().replace("'", "''") + "',"
                                                    + "'" + cfd.encabezado.getNota().replace("'", "''") + "',"
                                                    + "'" + cfd.encabezado.getFormato().replace("'", "''") + "',"
                                                    + "'" + cfd.encabezado.getAddenda().replace("'", "''") + "')\n";
        // One detail insert per row. Concept and note are cut to their first 100 characters before
        // quoting, and st1 and stotal both receive the row importe.
        for(int x=0; x<cfd.detalle.length; x++){
          SQL += "insert into detalle_cotizacion (cve_cotizacion,num_referencia,cantidad,precio_publico,imp_partida,des_comentarios_partida,des_beneficios,"
                 +"des_unidadmedida,st1,stotal,imp_pu,posicion) values ('"
                 +cfd.detalle[x].getFolioERP().replace("'", "''")+"',"
                 + "'" + cfd.detalle[x].getCodigo().replace("'", "''") + "',"
                 +cfd.detalle[x].getCantidad()+","
                 +cfd.detalle[x].getPrecioUnitario()+","
                 +cfd.detalle[x].getImportePartida()+","
                                                        + "'" + cfd.detalle[x].getConcepto().substring(0, Math.min(100, cfd.detalle[x].getConcepto().length())).replace("'", "''") + "',"
                                                        +"'"+cfd.detalle[x].getNotaL().substring(0, Math.min(100, cfd.detalle[x].getNotaL().length())).replace("'", "''")+"',"
                                                        + "'" + cfd.detalle[x].getUnidadMedida().replace("'", "''") + "',"
                                                        +cfd.detalle[x].getImportePartida()+","
                                                        +cfd.detalle[x].getImportePartida()+","
                                                        +cfd.detalle[x].getPrecioUnitario()+","
                                                        +cfd.detalle[x].getPosicion()+")\n";
        }
        return SQL;
    }
    
    /**
     * Inserts the stamped document into cot_registros with a prepared statement. version is the
     * literal '3.2' and estado, cancelado and enviado are '1','N','N', so the 56 placeholders line
     * up with the setters in order. The cadenaoriginal column receives the TFD original string,
     * xml gets the file name and xml_doc the full XML text.
     */
    private void insertIntoCotRegistros(Conexion conexion, CFD cfd, 
            cNSerie oNSerie, cNCertificado oNCertificado, cNEmisor oNEmisor, 
            String cadenaOriginal, String sellodigital, 
            String nombreArchivoXML) throws Exception{
        // FechaTimbrado is parsed with this pattern to fill the numeric date column. A value that
        // does not match prints the stack trace and leaves fecha null, and parameter 55 then
        // throws on it.
        SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String strFecha = cfd.getFechaTimbrado();
        Date fecha = null;
        try {
            fecha = formatoDelTexto.parse(strFecha);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        String sql = "insert into cot_registros (version,serie,folio,fecha,noaprobacion,anoaprobacion,formadepago,nocertificado,subtotal,total,tipodecomprobante,emisorrfc,emisornombre, "
                    +"emisorcalle, emisornoexterior,emisornointerior,emisorcolonia,emisorlocalidad,emisorreferencia,emisormunicipio,emisorestado,emisorpais,emisorcodigopostal,"
                    +"expedidocalle,expedidonoexterior,expedidonointerior,expedidocolonia,expedidolocalidad,expedidoreferencia,expedidomunicipio,expedidoestado,expedidopais,expedidocodigopostal,"
                    +"receptorrfc,receptornombre,receptorcalle,receptornoexterior,receptornointerior,receptorcolonia,receptorlocalidad,receptormunicipio,receptorestado,receptorpais,receptorcodigopostal,cve_cotizacion,"
                    +"cadenaoriginal,sellodigital,xml,estado,cancelado,enviado,uuid,fechatimbrado,nocertificadosat,sellosat,numerocliente,xml_doc,moneda,date,tipocomprobantedesc) "
                    +"values ( '3.2'"
                    +",?,?,?,?,?" + ",?,?,?,?,?"
                    +",?,?,?,?,?" + ",?,?,?,?,?"
                    +",?,?,?,?,?" + ",?,?,?,?,?"
                    +",?,?,?,?,?" + ",?,?,?,?,?"
                    +",?,?,?,?,?" + ",?,?"
                    +",'1','N','N',"
                    +"?,?,?,?,?" + ",?,?,?,?)";
        PreparedStatement pst = conexion.con.prepareStatement(sql);
        pst.setString(1,cfd.encabezado.getSerie());
        // folio must parse as an int; otherwise NumberFormatException aborts the insert.
        pst.setInt(2,Integer.parseInt(cfd.encabezado.getFolioSat()));
        pst.setString(3,cfd.encabezado.getFechaDocumento());
        pst.setInt(4,oNSerie.getNumaprobacion());
        pst.setString(5,oNSerie.getAnoaprobacion()+"");
        pst.setString(6,cfd.encabezado.getFormaPago());
        pst.setString(7,oNCertificado.getNoCertificado());
        pst.setDouble(8,cfd.encabezado.getImporteSubtotal());
        pst.setDouble(9,cfd.encabezado.getImporteTotal());
        //El tipo de comprobante puede variar dependiendo de la versión del comprobante
        pst.setString(10, (oNSerie.getTipocfd()==5?"egreso":"ingreso"));
        pst.setString(11,oNEmisor.getRfc());
        pst.setString(12,oNEmisor.getNombre());
        pst.setString(13,oNEmisor.getCalle());
        pst.setString(14,oNEmisor.getNumexterior());
        pst.setString(15,oNEmisor.getNuminterior());
        pst.setString(16,oNEmisor.getColonia());
        pst.setString(17,oNEmisor.getLocalidad());
        pst.setString(18,oNEmisor.getReferencia());
        pst.setString(19,oNEmisor.getMunicipio());
        pst.setString(20,oNEmisor.getEstado());
        pst.setString(21,oNEmisor.getPais());
        pst.setString(22,oNEmisor.getCp());
        // Expedido and receptor texts are cut to fixed-length prefixes with substring(0, min(n,
        // length)). A seven-character postal code keeps its first five characters, and shorter
        // values pass unchanged.
        pst.setString(23, oNSerie.getE_calle().substring(0, Math.min(100,oNSerie.getE_calle().length())));
        pst.setString(24, oNSerie.getE_numexterior().substring(0, Math.min(100,oNSerie.getE_numexterior().length())));
        pst.setString(25, oNSerie.getE_numinterior().substring(0, Math.min(100,oNSerie.getE_numinterior().length())));
        pst.setString(26, oNSerie.getE_colonia().substring(0, Math.min(100,oNSerie.getE_colonia().length())));
        pst.setString(27, oNSerie.getE_localidad().substring(0, Math.min(100,oNSerie.getE_localidad().length())));
        pst.setString(28, oNSerie.getE_referencia().substring(0, Math.min(30,oNSerie.getE_referencia().length())));
        pst.setString(29, oNSerie.getE_municipio().substring(0, Math.min(30,oNSerie.getE_municipio().length())));
        pst.setString(30, oNSerie.getE_estado().substring(0, Math.min(30,oNSerie.getE_estado().length())));
        pst.setString(31, oNSerie.getE_pais().substring(0, Math.min(30,oNSerie.getE_pais().length())));
        pst.setString(32, oNSerie.getE_cp().substring(0, Math.min(5,oNSerie.getE_cp().length())));
        pst.setString(33, cfd.encabezado.getRfcCliente());
        pst.setString(34, cfd.encabezado.getNombreCliente().substring(0, Math.min(100,cfd.encabezado.getNombreCliente().length())));
        pst.setString(35, cfd.encabezado.getCalle().substring(0, Math.min(100,cfd.encabezado.getCalle().length())));
        pst.setString(36, cfd.encabezado.getNumExterior().substring(0, Math.min(10,cfd.encabezado.getNumExterior().length())));
        pst.setString(37, cfd.encabezado.getNumInterior().substring(0, Math.min(10,cfd.encabezado.getNumInterior().length())));
        pst.setString(38, cfd.encabezado.getColonia().substring(0, Math.min(30,cfd.encabezado.getColonia().length())));
        pst.setString(39, cfd.encabezado.getLocalidad().substring(0, Math.min(30,cfd.encabezado.getLocalidad().length())));
        pst.setString(40, cfd.encabezado.getMunicipio().substring(0, Math.min(30,cfd.encabezado.getMunicipio().length())));
        pst.setString(41, cfd.encabezado.getEstado().substring(0, Math.min(30,cfd.encabezado.getEstado().length())));
        pst.setString(42, cfd.encabezado.getPais().substring(0, Math.min(30,cfd.encabezado.getPais().length())));
        pst.setString(43, cfd.encabezado.getCodigoPostal().substring(0, Math.min(5,cfd.encabezado.getCodigoPostal().length())));
        pst.setString(44,cfd.encabezado.getFolioErp());
        pst.setString(45,cfd.getCadenaOriginalTFD());
        pst.setString(46,sellodigital);
        pst.setString(47,nombreArchivoXML);
        pst.setString(48,cfd.getUUID());
        pst.setString(49,cfd.getFechaTimbrado());
        pst.setString(50,cfd.getNoCertificadoSAT());
        pst.setString(51,cfd.getSelloSAT());
        pst.setString(52,cfd.encabezado.getNumCliente());
        pst.setString(53, cfd.getXMLString());
        pst.setString(54, cfd.encabezado.getMoneda());
        // The date column is stored as epoch milliseconds of the parsed FechaTimbrado.
        pst.setLong(55, fecha.getTime());
        pst.setString(56, cfd.encabezado.getTipoDocumento());
        pst.execute();
        pst.close();
    }
    
    /**
     * Inserts the header into cotizaciones. The 'S' literal fills ind_cotizacioncerrada, so from
     * the fifth placeholder on, parameter n maps to column n+1. observaciones receives the resumen
     * de cobranza, and importeutilizado and importedevolucion receive the IEPS percentage and
     * amount.
     */
    private void insertIntoCotizaciones(Conexion conexion, 
            cNEncabezado encabezado) throws Exception{
        String sql = "insert into cotizaciones (cve_cotizacion,cve_cliente,imp_total,imp_tc,ind_cotizacioncerrada,letras,imp_subtotal,"
                            +"imp_iva,imp_retencion,pct_iva,pct_retencion,condpago,serie,folio,nooperacion,importeutilizado,"
                            +"importedevolucion,clavepemex,es,nota,formato,addenda,leyenda,observaciones,saldo,regimenfiscal,lugarexpedicion,numctapago" +
                            ",foliofiscalorig,seriefoliofiscalorig,fechafoliofiscalorig,montofoliofiscalorig)" 
                            + " values (?,?,?,?,'S'"
                            + ",?,?,?,?,?" + ",?,?,?,?,?"
                            + ",?,?,?,?,?" + ",?,?,?,?,?"
                            + ",?,?,?,?,?" + ",?,?"
                            + ")";
        PreparedStatement pst = conexion.con.prepareStatement(sql);
        pst.setString(1,encabezado.getFolioErp());
        pst.setString(2,encabezado.getNumCliente());
        pst.setDouble(3,encabezado.getImporteTotal());
        pst.setDouble(4,encabezado.getTipoCambio());
        // letras is capped at 100 characters.
        pst.setString(5,encabezado.getImporteTotalEnLetras().substring(0, Math.min(100,encabezado.getImporteTotalEnLetras().length())));
        pst.setDouble(6,encabezado.getImporteSubtotal());
        pst.setDouble(7,encabezado.getImporteIva());
        pst.setDouble(8,encabezado.getImporteRetencion());
        pst.setDouble(9,encabezado.getPorcentajeIva());
        pst.setDouble(10,encabezado.getPorcentajeRetencion());
        pst.setString(11,encabezado.getFormaPago());
        pst.setString(12,encabezado.getSerie());
        pst.setString(13,encabezado.getFolioSat());
        pst.setString(14,encabezado.getTipoOperacion());
        pst.setDouble(15,encabezado.getPorcentajeIeps());
        pst.setDouble(16,encabezado.getImporteIeps());
        pst.setString(17,encabezado.getClaveClientePemex());
        pst.setString(18,encabezado.getEs());
        pst.setString(19,encabezado.getNota());
        pst.setString(20,encabezado.getFormato());
        pst.setString(21,encabezado.getAddenda());
        pst.setString(22,encabezado.getLeyenda());
        pst.setString(23,encabezado.getResumenDeCobranza());
        pst.setString(24,encabezado.getSaldo());
        pst.setString(25,encabezado.getRegimenFiscal());
        pst.setString(26, encabezado.getLugarExpedicion());
        pst.setString(27, encabezado.getNumCtaPago());
        //ingresamos los 4 campos de CFDI relacionado
        pst.setString(28, encabezado.getFolioFiscalOrig());
        pst.setString(29, encabezado.getSerieFolioFiscalOrig());
        pst.setString(30, encabezado.getFechaFolioFiscalOrig());
        pst.setDouble(31, encabezado.getMontoFolioFiscalOrig());
        pst.execute();
        pst.close();
    }
    
    /**
     * Inserts one detail row into detalle_cotizacion through 28 placeholders. st1 and stotal both
     * get the row importe, and four columns receive fixed literals instead of row data.
     */
    private void insertIntoDetalleCotizacion(Conexion conexion, cNDetalle partida) 
            throws Exception{
        String sql = "insert into detalle_cotizacion (cve_cotizacion,num_referencia,cantidad,precio_publico,imp_partida,des_comentarios_partida,"
            +"des_beneficios,des_unidadmedida,st1,stotal,imp_pu,posicion,estacion,sic,pemex,rfc,numtarjeta,placas,fechahora,txr,litros,pct_ieps,ieps,iva," 
            + "noidentificacion,ia_documentoaduana,ia_fecha_expedicion,ia_aduana" + ") values (?"
            + ",?,?,?,?,?" + ",?,?,?,?,?"
            + ",?,?,?,?,?" + ",?,?,?,?,?"
            + ",?,?,?,?,?" + ",?,?"
            + ")";
        PreparedStatement pst = conexion.con.prepareStatement(sql);
        pst.setString(1,partida.getFolioERP());
        pst.setString(2,partida.getCodigo());
        pst.setDouble(3,partida.getCantidad());
        pst.setDouble(4,partida.getPrecioUnitario());
        pst.setDouble(5,partida.getImportePartida());
        // Concept and note are capped at 100 characters, as in obtenerSQL.
        pst.setString(6,partida.getConcepto().substring(0, Math.min(100, partida.getConcepto().length())));
        pst.setString(7,partida.getNotaL().substring(0, Math.min(100, partida.getNotaL().length())));
        pst.setString(8,partida.getUnidadMedida());
        pst.setDouble(9,partida.getImportePartida());
        pst.setDouble(10,partida.getImportePartida());
        pst.setDouble(11,partida.getPrecioUnitario());
        pst.setInt(12,partida.getPosicion());
        pst.setString(13,partida.getClaveestacion());
        pst.setString(14,"SIIC");
        pst.setString(15,"PEMEX");
        pst.setString(16,partida.getRfc());
        pst.setString(17,partida.getNumtarjeta());
        pst.setString(18,"PLACAS");
        pst.setString(19,partida.getFechahora());
        pst.setString(20,partida.getFoliooperacion());
        pst.setString(21,"LITROS");
        pst.setDouble(22,partida.getPct_ieps());
        pst.setDouble(23,partida.getIeps());
        pst.setDouble(24, partida.getIva());
        //Identificacion e informacion aduanera
        pst.setString(25,partida.getNoIdentificacion());
        pst.setString(26, partida.getPedimento());
        pst.setString(27, partida.getFechaPedimento());
        pst.setString(28, partida.getAduana());
        pst.execute();
        pst.close();
    }   
    
    /**
     * Copies the header's client fields into a cNReceptores keyed by csc and queues it on
     * procesoClientes; the write itself happens in that worker.
     */
    private void actualizaCliente(hiloClientes procesoClientes, 
            cNEncabezado conn_encabezado){
        cNReceptores receptor = new cNReceptores();
        receptor.setCsc(conn_encabezado.getNumCliente());
        receptor.setRfc(conn_encabezado.getRfcCliente());
        receptor.setNombre(conn_encabezado.getNombreCliente());
        receptor.setCalle(conn_encabezado.getCalle());
        receptor.setNumexterior(conn_encabezado.getNumExterior());
        receptor.setNuminterior(conn_encabezado.getNumInterior());
        receptor.setColonia(conn_encabezado.getColonia());
        receptor.setLocalidad(conn_encabezado.getLocalidad());
        receptor.setReferencia(conn_encabezado.getReferencia());
        receptor.setMunicipio(conn_encabezado.getMunicipio());
        receptor.setEstado(conn_encabezado.getEstado());
        receptor.setPais(conn_encabezado.getPais());
        receptor.setCp(conn_encabezado.getCodigoPostal());
        receptor.setContacto(conn_encabezado.getContacto());
        receptor.setEmail(conn_encabezado.getEmail());
        receptor.setAddenda(conn_encabezado.getClaveAddenda());
        procesoClientes.agregaReceptor(receptor);
    }
    
    /**
     * Fills a cNCorreo with recipients, file paths and the issuer's address, reads the mail server
     * settings from the parametros table, and queues the message on procesoCorreo. No mail is sent
     * on this thread.
     */
    private void enviaCorreo(hiloCorreo procesoCorreo, String correos, 
            String archivoXML, String archivoPDF, String tipoDocumento,
            String nombreCliente, cNEmisor oNEmisor, Conexion conexion, 
            String serie, String folio){
        cNCorreo oNCorreo = new cNCorreo();
        oNCorreo.setCorreos(correos);
        oNCorreo.setRutaXML(archivoXML);
        oNCorreo.setRutaPDF(archivoPDF);
        oNCorreo.setTipoDocumento(tipoDocumento);
        oNCorreo.setNombreCliente(nombreCliente);
        // Datos del emisor
        oNCorreo.setNombreEmisor(oNEmisor.getNombre());
        oNCorreo.setEmisorCalle(oNEmisor.getCalle());
        oNCorreo.setEmisorNoExterior(oNEmisor.getNumexterior());
        oNCorreo.setEmisorNoInterior(oNEmisor.getNuminterior());
        oNCorreo.setEmisorColonia(oNEmisor.getColonia());
        oNCorreo.setEmisorTelefono(oNEmisor.getTelefono());
        oNCorreo.setEmisorMunicipio(oNEmisor.getMunicipio());
        oNCorreo.setEmisorEstado(oNEmisor.getEstado());
        oNCorreo.setEmisorPais(oNEmisor.getPais());
        oNCorreo.setEmisorCP(oNEmisor.getCp());
        //Datos necesarios para enviar el correo  
        oNCorreo.setServidorDeCorreo(
                conexion.obtenerDato(
                    "select valor "
                    + "from parametros where cve_parm = 3"
                )
        );

        oNCorreo.setAutenticacionDeCorreo(
                conexion.obtenerDato(
                    "select valor "
                    + "from parametros where cve_parm = 7"
                )
        );
        oNCorreo.setUsuarioCorreo(
                conexion.obtenerDato(
                    "select valor "
                    + "from parametros where cve_parm = 5"
                )
        );
        oNCorreo.setCuentaCorreo(
                conexion.obtenerDato(
                    "select valor "
                    + "from parametros where cve_parm = 4"
                )
        );
        oNCorreo.setCorreos(correos);
        oNCorreo.setTipoServidor(
                conexion.obtenerDato(
                    "select valor "
                    + "from parametros where cve_parm = 2"
                )
        );
        oNCorreo.setPwdServidor(
                conexion.obtenerDato(
                    "select valor "
                    + "from parametros where cve_parm = 6"
                )
        );

        oNCorreo.setUsoDeTLS(
                conexion.obtenerDato(
                    "select valor "
                    + "from parametros where cve_parm = 12"
                )
        );

        //Serie y folio para el nombre de la factura
        oNCorreo.setSerie(serie);
        // Serie and folio are passed along so the mail can name the invoice.
        oNCorreo.setFolio(folio);

        //Se agrega el correo a la cola de correos por enviar
        procesoCorreo.agregarCorreo(oNCorreo);
    }

    /**
     * Decodes the Base64 stamped document from the response and parses it with namespaces on. It
     * then copies UUID, FechaTimbrado, noCertificadoSAT, selloSAT, selloCFD and version from the
     * first TimbreFiscalDigital onto cfd. Any failure, such as no such element or a missing
     * attribute, is logged as fatal and cfd is returned as it was.
     */
    private CFD procesaDocumentoTimbrado(BRespuestaTimbrado respuestaTimbrado, 
            CFD cfd){
        try{
          String b64 = respuestaTimbrado.getDocumentoTimbrado();
          String documentoTimbradoOriginal = Base64Coder.decodeString(b64);
          String documentoTimbrado = 
                  documentoTimbradoUTF8(documentoTimbradoOriginal);
          org.w3c.dom.Document docTimbrado = loadXMLFromString(documentoTimbrado);
          Node TimbreFiscalDigital 
                  = docTimbrado.getElementsByTagNameNS(
                                  tfd.getURI(), 
                                  "TimbreFiscalDigital"
                                ).item(0);
          NamedNodeMap attributes = TimbreFiscalDigital.getAttributes();
          String UUID = attributes.getNamedItem("UUID").getTextContent();
          String FechaTimbrado = 
                   attributes.getNamedItem("FechaTimbrado").getTextContent();
          String noCertificadoSAT = 
                   attributes.getNamedItem("noCertificadoSAT").getTextContent();
          String selloSAT = attributes.getNamedItem("selloSAT").getTextContent();
          String selloCFD = attributes.getNamedItem("selloCFD").getTextContent();
          String versionTFD = attributes.getNamedItem("version").getTextContent();
          cfd.setUUID(UUID);
          cfd.setFechaTimbrado(FechaTimbrado);
          cfd.setNoCertificadoSAT(noCertificadoSAT);
          cfd.setSelloSAT(selloSAT);
          // selloCFD from the stamp replaces the seal that crearArchivo stored earlier.
          cfd.setSelloCFD(selloCFD);
          cfd.setVersionTFD(versionTFD);
        } catch(Exception ex){
          log.fatal(null, ex);
        }
        return cfd;
    }
    
    /**
     * Encodes to UTF-8 and decodes again with the platform default charset. With a UTF-8 default
     * the text comes back unchanged; on an exception an empty string is returned.
     */
    private String documentoTimbradoUTF8(String documentoTimbrado){
        String retorno="";
        try{
          byte[] bytes = documentoTimbrado.getBytes("UTF-8");
          retorno = new String(bytes);
        }catch(Exception ex){
          System.out.println(ex.getMessage());
        }
        return retorno;
    }
    
    /**
     * Namespace awareness is needed for getElementsByTagNameNS. The string is turned into bytes
     * with the default charset, and DOCTYPE declarations are rejected.
     */
    private org.w3c.dom.Document loadXMLFromString(String xml) 
            throws Exception{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(
                xml.getBytes()));
    }
    
    /**
     * Builds TimbreFiscalDigital in the tfd namespace from the values procesaDocumentoTimbrado put
     * on cfd, and appends it inside a new Complemento on Comprobante. It then derives the stamp's
     * original string and stores the serialized Comprobante as the CFD's XML string, so
     * crearArchivo must have built Comprobante first.
     */
    private void setTimbreFiscalDigital(CFD cfd, String directorioTrabajo) 
            throws Exception {
        Element TimbreFiscalDigital = new Element("TimbreFiscalDigital", tfd);
        Element Complemento = new Element("Complemento", cfdi);
        TimbreFiscalDigital.setAttribute("UUID", cfd.getUUID());
        TimbreFiscalDigital.setAttribute("FechaTimbrado",cfd.getFechaTimbrado());
        TimbreFiscalDigital.setAttribute("noCertificadoSAT",cfd.getNoCertificadoSAT());
        TimbreFiscalDigital.setAttribute("selloSAT",cfd.getSelloSAT());
        TimbreFiscalDigital.setAttribute("selloCFD",cfd.getSelloCFD());
        TimbreFiscalDigital.setAttribute("version",cfd.getVersionTFD());
        Complemento.addContent(TimbreFiscalDigital);
        //Integra el TFD con el CFD sin validar aún contra el esquema
        Comprobante.addContent(Complemento);
        //crea la cadena original de los datos del complemento TFD
        cfd.setCadenaOriginalTFD(crearCadenaOriginalTFD(TimbreFiscalDigital, 
                directorioTrabajo));
        // Serializes the root element alone, so this string carries no XML declaration.
        cfd.setXMLString(new XMLOutputter().outputString(Comprobante));
    }
    
    /**
     * Runs cadenaoriginal_TFD_1_0.xslt from <directorioTrabajo>/xslt over a copy of the stamp. It
     * keeps the text between the first and last '||' inclusive, as for the comprobante's original
     * string, and throws the same way when no '||' is present.
     */
    private String crearCadenaOriginalTFD(Element TimbreFiscalDigital, 
            String directorioTrabajo) throws Exception{
        String retorno = ""; 
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer(
                    new StreamSource(
                        directorioTrabajo 
                        + File.separatorChar
                        + "xslt" 
                        +File.separatorChar
                        +"cadenaoriginal_TFD_1_0.xslt"
                    )
                );
        // The element is cloned because it is already attached to Complemento and JDOM allows only
        // one parent.
        JDOMSource source = new JDOMSource(
                new Document((Element)TimbreFiscalDigital.clone())
        );
        JDOMResult result = new JDOMResult();
        transformer.transform(source, result);
        List resultado = result.getResult();
        retorno = resultado.get(0).toString().substring(
                resultado.get(0).toString().indexOf("||"),
                resultado.get(0).toString().lastIndexOf("||") + 2
        );
        return retorno;
    }
    
    /**
     * Writes a UTF-8 BOM and then a copy of the current Comprobante to rutaArchivo;
     * try-with-resources closes the stream even if output fails. The content reflects how far
     * crearArchivo got, so on the unstamped path it has the sello but no stamp.
     */
    public void escribirComprobanteEnDisco(String rutaArchivo) throws Exception{
        XMLOutputter out = new XMLOutputter();
        //GUARDAMOS EL XML
        try(FileOutputStream file = new FileOutputStream(rutaArchivo)){
            byte bom [] = new byte [] {(byte)0xEF, (byte)0xBB, (byte) 0xBF};
            file.write(bom);
            Document docComprobante = new Document((Element)Comprobante.clone());
            out.output(docComprobante, file);
            file.flush();
        }
    }
    
    /**
     * Logs serie, folio, code and description. Only codes 0 and 11 hand cfd to DocumentoNoTimbrado
     * to be written for a later attempt; other codes are only logged. A write error is logged and
     * not rethrown, and the saved-for-retry message is logged after it regardless.
     */
    private void procesaDocumentoNoTimbrado(CFD cfd){
          String mensaje = "El documento "
                  + cfd.encabezado.getSerie()
                  + " "
                  + cfd.encabezado.getFolioSat();
          mensaje = mensaje + " no se logró timbrar: "
                                  + respuestaTimbrado.getCodigoResultado();
          mensaje = mensaje
                  + " - " + respuestaTimbrado.getCodigoDescripcion();
          log.info(mensaje);
          if(respuestaTimbrado.getCodigoResultado()==0 
                  || respuestaTimbrado.getCodigoResultado()==11){
            // Se guarda el documento no timbrado para reintentar despues
            DocumentoNoTimbrado documentoNoTimbrado 
                    = new DocumentoNoTimbrado();
            documentoNoTimbrado.setParametros(parametros);
            documentoNoTimbrado.setCFD(cfd);
            documentoNoTimbrado.creaObjetoDOM();
            try{
                documentoNoTimbrado.escribeArchivo();
            }catch(Exception e){
                log.error("Ha habido un problema al guardar el "
                        + "documento no timbrado: "
                        + e.getMessage());
                e.printStackTrace();
            }
            log.info("Documento no timbrado guardado para posterior intento ("
                    + cfd.encabezado.getSerie() 
                    + " " + cfd.encabezado.getFolioSat() + ")");
          }
    }
    // Creación de PDF basado en librería QRCODE
    private void creaArchivoPDF(CFD cfd) {
        // Se verifica si existe el directorio para
       // guardar el PDF si no existe, se crea.
        String fechaCarpeta=cfd.encabezado.getFechaDocumento().substring(0,7).replace("-", "");
        // Ensures <repositorio>/facturas/<YYYYMM>/pdf exists, the same folder crearArchivo creates
        // for this fecha.
        String strCarpetaPDF = parametros.getProperty("repositorio") + 
                File.separatorChar + "facturas"+ 
                File.separatorChar + fechaCarpeta
                + File.separatorChar + "pdf";
        File fileCarpetaPDF = new File(strCarpetaPDF);
        if (!fileCarpetaPDF.exists()) {
          fileCarpetaPDF.mkdirs();
        }

        // The PDF name is rebuilt from CFD getters in the <RFC>_CFDI_<serie><folio>_<YYYYMMDD>
        // pattern. The generated script goes under <directorioActual>/qrcode and is named after
        // the UUID.
        String n=cfd.getEmisor().getRfc()+"_CFDI_"+cfd.getSerie()+
                cfd.encabezado.getFolioSat()
                +"_"+cfd.encabezado.getFechaDocumento().substring(0,10).replace("-", "");
        String nombreArchivoPDF = strCarpetaPDF + File.separatorChar + n + ".pdf";
        String directorioActual = parametros.getProperty("directorioActual");
        String nombreArchivoPHP = directorioActual + File.separatorChar 
                + "qrcode" + File.separatorChar + cfd.getUUID() + ".php";
        crearArchivoPHP(nombreArchivoPDF, nombreArchivoPHP, cfd);

        // Runs the bundled php binary on the script with output_buffering off; crearArchivoPHP
        // must have written the script beforehand.
        String[] comando = {directorioActual + File.separatorChar + "qrcode" + 
                File.separatorChar + "php" + File.separatorChar + "php", "-d", "output_buffering=0", nombreArchivoPHP};
        try{
            String salidaCMD="";
          Process pr = Runtime.getRuntime().exec(comando);
          InputStream is = pr.getInputStream();
          // Reads the process's standard output to its end, echoing and collecting each character.
          // The script prints messages beginning with ERROR when the connection or update fails.
          // Any ERROR, error or Error in the output raises an exception that is caught and logged
          // here, so a PDF failure never stops crearArchivo.
          for(int c = is.read();c!=(-1);c = is.read()) {
            System.out.print((char)c);
            salidaCMD += (char)c;
          }
          is.close();
          System.out.println();
          if(salidaCMD.contains("ERROR") 
                  || salidaCMD.contains("error") 
                  || salidaCMD.contains("Error")){
            throw new Exception(salidaCMD);
          }
        }catch (Exception ex){
          log.error("Error al crear PDF:\n" + ex.getMessage());
        }
        // Se borra el archivo qrcode .php ya que habíamos guardado el PDF en local
        File f = new File(nombreArchivoPHP);
        // The script is deleted whether or not the PDF was produced.
        f.delete();
    }
    
    /**
     * Writes the PHP script that renders the PDF. It sets the cotizacion key, format and target
     * file, changes to the script's folder, connects over ODBC with the SQL settings from
     * parametros, fetches the cot_registros row by cve_cotizacion, includes a format file and then
     * uses the $pdf object that file must create. Each embedded value goes through CFD.textoPHP
     * before being placed in single quotes.
     */
    private void crearArchivoPHP(String nombreArchivo, String nombreArchivoPHP, CFD cfd){
        // Se instancia el nombre del archivo a ejecutar
        File f = new File(nombreArchivoPHP);
        // Se crea el contenido para accesar a la base de datos
        String contenidoArchivo = "<?php\n" + "$cve_cotizacion = '" + CFD.textoPHP(cfd.encabezado.getFolioErp()) + "';" + "$elFormato = '" + CFD.textoPHP(cfd.encabezado.getFormato()) + "';" + "$nombre_archivo = '" + CFD.textoPHP(nombreArchivo) + "';" +
        "chdir ('" + CFD.textoPHP(f.getParent()) + "');" +
        "$servidor = '" + CFD.textoPHP(parametros.getProperty ("servidorSQL")) + "';" +
        "$usuario = '" + CFD.textoPHP(parametros.getProperty ("usuarioSQL")) + "';" +
        "$contrasena = '" + CFD.textoPHP(parametros.getProperty ("passSQL")) + "';" +
        "$base='" + CFD.textoPHP(parametros.getProperty ("bdSQL")) + "';" +
        "$conexion = odbc_connect(\"Driver={SQL Server Native Client 10.0};Server=\".$servidor.\";Database=\".$base.\";\",$usuario,$contrasena);" +
        "if($conexion===false)die(\"ERROR: Error conectando con la base de datos: \\n\".odbc_errormsg());" +
    //Se hace una consulta de la factura
        "$result_factura = odbc_prepare($conexion,\"select * from cot_registros where cve_cotizacion = ?\");odbc_execute($result_factura,array($cve_cotizacion));" +
        "$row_factura = odbc_fetch_array($result_factura);" +
        "odbc_free_result($result_factura);";
    //Se agrega contenido de los archivos php + qrcode
    // Se verifica si existe un formato específico para la factura
        String elFormato = "FORMATO_" + cfd.encabezado.getFormato() + ".php";
        // A FORMATO_<formato>.php next to the script is included when it exists; otherwise
        // FORMATO_CARTA.php is used.
        File fileFormatoX = new File(f.getParent() 
                + File.separatorChar + elFormato);
        if(!fileFormatoX.isFile()) // si noexiste tomar el default
        {
        elFormato = "FORMATO_CARTA.php";
        }
        //Se crea el contenido para incluir el formato de factura
        contenidoArchivo +="include'"+CFD.textoPHP(elFormato)+"';";
        // The rendered PDF is stored as hex in cot_registros.pdf through a 0x literal and then
        // written to nombre_archivo. A failed update echoes an ERROR line, which creaArchivoPDF
        // detects.
        contenidoArchivo += "$f = bin2hex($pdf->Output('','S'));$stmt = odbc_prepare($conexion, 'update cot_registros set pdf = 0x'.$f. ' where cve_cotizacion = ?');"
                +"if (!odbc_execute($stmt,array($cve_cotizacion))){echo \"ERROR: Error actualizando el registro \".$cve_cotizacion.\"\\n\".odbc_errormsg();}odbc_close($conexion);"
                  +"$pdf->Output($nombre_archivo);";

        // With an FTP server configured, a second copy of the PDF goes to <repositorio>/upload
        // under the same name pattern.
        if(parametros.getProperty ("servidorFTP")!=null 
            && !parametros.getProperty ("servidorFTP").equals("")
        ){
            String carpetaUploadString = parametros.getProperty (
                            "repositorio") + File.separatorChar + "upload";
            File carpetaUpload = new File(carpetaUploadString);
            if (!carpetaUpload.exists()){carpetaUpload.mkdir();}
            
            String n=cfd.getEmisor().getRfc()+"_CFDI_"+cfd.getSerie()+
                cfd.encabezado.getFolioSat()
                +"_"+cfd.encabezado.getFechaDocumento().substring(0,10).replace("-", "")
                +".pdf";
            
            contenidoArchivo +="$pdf->Output('" + CFD.textoPHP(carpetaUploadString + 
                File.separatorChar + n)
                + "');";
        }
        //Se finaliza el bloque php
        contenidoArchivo += "?>";
        // Se escribe el archivo
        try(FileOutputStream fos = new FileOutputStream(f)){
            // Written with the default charset. A write failure is only printed, and the php run
            // that follows then has no script to execute.
            fos.write(contenidoArchivo.getBytes());
        } catch (Exception e) {
            System.out.println("Error al crear PHP:\n" + e.getMessage());
        }
    }
    
    /**
     * Response from the most recent crearArchivo call; null until a stamping request has been
     * made.
     */
    public BRespuestaTimbrado getRespuestaTimbrado(){
        return respuestaTimbrado;
    }
    
    /**
     * Must be called before crearArchivo. The object is kept by reference and passed on to
     * ClienteTimbrado and DocumentoNoTimbrado.
     */
    public void setParametros(Properties parametros){
        this.parametros = parametros;
    }
}
