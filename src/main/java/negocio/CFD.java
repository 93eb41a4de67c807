/*
 * Holds one document, loaded by folio from conn_encabezado and conn_detalle, and drives it through
 * validation, CFD sealing or CFDI stamping, cancellation, printing and PDF regeneration. The
 * methods depend on an order: setParametros and setEmisor first, then setEncabezado and
 * setDetalle, then esValido, then sellar or sellarCFDI, and afterwards validaSellado and
 * imprimirCFD. Each failure is written through insertarError into the errores and conn_estatus
 * tables, and the main screen is then asked to show its error list. Results from stamping and
 * sealing are stored here through package-private setters and read back by getters. After a CFDI
 * cancellation the PDF is rebuilt by writing a temporary PHP script, running a bundled PHP
 * interpreter on it and scanning its output for error text.
 */
package negocio;

import com.aluxoft.license.Verifier;

import datos.BRespuestaTimbrado;
import datos.Conexion;
import datos.cNCertificado;

import interfaz.cIPantallaPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Most database work goes through pantalla.conexion; only setEncabezado, setDetalle, esValido,
 * imprimirCFD and validaSellado use the Conexion passed to them, so callers should pass the same
 * connection the screen holds for the checks and the writes to agree.
 */
public class CFD {
        
    /**
     * Replaced by a new object on every setEncabezado call; nearly every other method reads serie,
     * folioSat, folioErp, fechaDocumento and tipoDocumento from it, so it must be loaded first.
     */
    public cNEncabezado encabezado; 
    /**
     * One entry per conn_detalle row of the folio, sized from a count query in setDetalle; a folio
     * with no lines gives an empty array.
     */
    public cNDetalle[] detalle;
    
//------------------------------------------------------------------------------
//----------------Propiedades de uso interno------------------------------------    
    private ResultSet rs;
    /**
     * Supplies the shared database connection and the actionPerformedVerErrores callback that each
     * failing path calls after its error rows are written.
     */
    private cIPantallaPrincipal pantalla; // pantalla principal
    /**
     * Set only through setRespuestaTimbrado; sellarCFDI reads the response kept by its
     * archivoXMLCFDI, not this field.
     */
    private BRespuestaTimbrado respuestaTimbrado;
    
    /**
     * The fields from UUID to XMLString hold sealing and stamping results, written only through
     * the package-private setters below; sellarCFDI also fills UUID from cot_registros before it
     * rebuilds the PDF.
     */
    private String UUID;
    private String fechaTimbrado;
    private String noCertificadoSAT;
    private String selloSAT;
    private String selloCFD;
    private String versionTFD;
    private String cadenaOriginalTFD;
    private cNEmisor emisor;
    private String cadenaOriginal;
    private String XMLString;
    private String rutaArchivoPDF;
    /**
     * Keys read here include indModalidad, repositorio, directorioActual, servidorFTP,
     * timbrado.ambiente, the mail.smtp entries and the SQL values written into the PHP script; it
     * must be set before esValido, sellar, sellarCFDI or any PDF step runs.
     */
    private Properties parametros;
    /**
     * Static, so the log4j configuration loaded by any constructor applies to every instance.
     */
    private static Logger log = Logger.getLogger(CFD.class);
//------------------------------------------------------------------------------   
    public CFD(cIPantallaPrincipal pantalla){
        this.pantalla = pantalla;
        try{
            Properties props = new Properties();
            // Reads the logging setup from the classpath; if the resource is missing or unreadable
            // the exception is only printed and the object is still built with the log4j setup
            // already in place.
            props.load(this.getClass().getResourceAsStream("/interfaz/log4j.properties"));
            PropertyConfigurator.configure(props);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
//------------------------------------------------------------------------------
// Obtiene el encabezado desde la base de datos
    public void setEncabezado(Conexion conexion,String folioerp){
        // The new header is created before the query, so a failed lookup still leaves a non-null
        // encabezado for the later steps.
        encabezado = new cNEncabezado();
        try{
            // Only the first row for the folio is used; when none exists next() returns false and
            // the first getInt throws, which sends control to the catch block below.
            rs = conexion.ejecutarSQL("select * from conn_encabezado where folioErp=?", folioerp);
            rs.next();
            encabezado.setId(rs.getInt("id"));
            // Each text column maps SQL NULL to an empty string, so later comparisons such as
            // equals("CANCELACION") and string joins never meet null.
            encabezado.setCia((rs.getString("cia") != null) ? rs.getString("cia") : "");
            encabezado.setTipoDocumento((rs.getString("tipoDocumento") != null) ? rs.getString("tipoDocumento") : "");
            encabezado.setSerie((rs.getString("serie") != null) ? rs.getString("serie") : "");
            encabezado.setFolioSat((rs.getString("folioSat") != null) ? rs.getString("folioSat") : "");
            encabezado.setFolioErp((rs.getString("folioErp") != null) ? rs.getString("folioErp") : "");
            encabezado.setFechaCarga((rs.getString("fechaCarga") != null) ? rs.getString("fechaCarga") : "");
            encabezado.setFechaDocumento((rs.getString("fechaDocumento") != null) ? rs.getString("fechaDocumento") : "");
            encabezado.setFormato((rs.getString("formato") != null) ? rs.getString("formato") : "");
            encabezado.setImpresora((rs.getString("impresora") != null) ? rs.getString("impresora") : "");
            encabezado.setNumCliente((rs.getString("numCliente") != null) ? rs.getString("numCliente") : "");
            encabezado.setRfcCliente((rs.getString("rfcCliente") != null) ? rs.getString("rfcCliente") : "");
            encabezado.setNombreCliente((rs.getString("nombreCliente") != null) ? rs.getString("nombreCliente") : "");
            encabezado.setCalle((rs.getString("calle") != null) ? rs.getString("calle") : "");
            encabezado.setNumExterior((rs.getString("numExterior") != null) ? rs.getString("numExterior") : "");
            encabezado.setNumInterior((rs.getString("numInterior") != null) ? rs.getString("numInterior") : "");
            encabezado.setLocalidad((rs.getString("localidad") != null) ? rs.getString("localidad") : "");
            encabezado.setColonia((rs.getString("colonia") != null) ? rs.getString("colonia") : "");
            encabezado.setMunicipio((rs.getString("municipio") != null) ? rs.getString("municipio") : "");
            encabezado.setEstado((rs.getString("estado") != null) ? rs.getString("estado") : "");
            encabezado.setPais((rs.getString("pais") != null) ? rs.getString("pais") : "");
            encabezado.setCodigoPostal((rs.getString("codigoPostal") != null) ? rs.getString("codigoPostal") : "");
            encabezado.setContacto((rs.getString("contacto") != null) ? rs.getString("contacto") : "");
            encabezado.setTelefono((rs.getString("telefono") != null) ? rs.getString("telefono") : "");
            encabezado.setEmail((rs.getString("email") != null) ? rs.getString("email") : "");
            encabezado.setLogin((rs.getString("login") != null) ? rs.getString("login") : "");
            encabezado.setClaveAddenda((rs.getString("claveAddenda") != null) ? rs.getString("claveAddenda") : "");
            encabezado.setEs((rs.getString("es") != null) ? rs.getString("es") : "");
            encabezado.setClaveClientePemex((rs.getString("claveClientePemex") != null) ? rs.getString("claveClientePemex") : "");
            encabezado.setNota((rs.getString("nota") != null) ? rs.getString("nota") : "");
            encabezado.setPos((rs.getString("pos") != null) ? rs.getString("pos") : "");
            encabezado.setTerminal((rs.getString("terminal") != null) ? rs.getString("terminal") : "");
            encabezado.setFormaPago((rs.getString("formaPago") != null) ? rs.getString("formaPago") : "");
            encabezado.setTipoOperacion((rs.getString("tipoOperacion") != null) ? rs.getString("tipoOperacion") : "");
            encabezado.setLeyenda((rs.getString("leyenda") != null) ? rs.getString("leyenda") : "");
            encabezado.setPeriodoDesde((rs.getString("periodoDesde") != null) ? rs.getString("periodoDesde") : "");
            encabezado.setPeriodoHasta((rs.getString("periodoHasta") != null) ? rs.getString("periodoHasta") : "");
            // Amounts go through getDouble, which under JDBC returns 0 for SQL NULL, so a missing
            // amount becomes zero instead of failing.
            encabezado.setImporteIeps(rs.getDouble("importeIeps"));
            encabezado.setPorcentajeIeps(rs.getDouble("porcentajeIeps"));
            encabezado.setImporteSubtotal(rs.getDouble("importeSubtotal"));
            encabezado.setImporteIva(rs.getDouble("importeIva"));
            encabezado.setPorcentajeIva(rs.getDouble("porcentajeIva"));
            encabezado.setImporteRetencion(rs.getDouble("importeRetencion"));
            encabezado.setPorcentajeRetencion(rs.getDouble("porcentajeRetencion"));
            encabezado.setImporteTotal(rs.getDouble("importeTotal"));
            encabezado.setImporteTotalEnLetras((rs.getString("importeTotalEnLetras") != null) ? rs.getString("importeTotalEnLetras") : "");
            encabezado.setTipoCambio(rs.getFloat("tipoCambio"));
            encabezado.setMoneda((rs.getString("moneda") != null) ? rs.getString("moneda") : "");
            encabezado.setAddenda((rs.getString("addenda") != null) ? rs.getString("addenda") : "");
            encabezado.setRegimenFiscal((rs.getString("regimenfiscal") != null) ? rs.getString("regimenfiscal") : "");
            encabezado.setLugarExpedicion((rs.getString("lugarexpedicion") != null) ? rs.getString("lugarexpedicion") : "");
            encabezado.setNumCtaPago((rs.getString("numctapago") != null) ? rs.getString("numctapago") : "");

            encabezado.setFolioFiscalOrig((rs.getString("foliofiscalorig") != null ) ? rs.getString("foliofiscalorig") : "");
            encabezado.setSerieFolioFiscalOrig((rs.getString("seriefoliofiscalorig") != null ) ? rs.getString("seriefoliofiscalorig") : "");
            encabezado.setFechaFolioFiscalOrig((rs.getString("fechafoliofiscalorig") != null ) ? rs.getString("fechafoliofiscalorig") : "");
            encabezado.setMontoFolioFiscalOrig(rs.getDouble("montofoliofiscalorig"));
            encabezado.setNumeroDeCuenta((rs.getString("numerodecuenta") != null ) ? rs.getString("numerodecuenta") : "");
            encabezado.setResumenDeCobranza((rs.getString("resumendecobranza") != null ) ? rs.getString("resumendecobranza") : "");
            encabezado.setSaldo((rs.getString("saldo") != null ) ? rs.getString("saldo") : "");
            encabezado.setRetencionISR(rs.getDouble("retencionisr"));
            
        }catch(Exception ex){
            // Any failure, a missing row included, overwrites the fields already copied with empty
            // strings and zeros; the fallback header has id 0 and an empty folioErp.
            log.info("Imposible traer registro del folioerp " + folioerp);
            ex.printStackTrace();
            encabezado.setId( 0 );
            encabezado.setCia( "" );
            encabezado.setTipoDocumento( "" );
            encabezado.setSerie( "" );
            encabezado.setFolioSat( "" );
            encabezado.setFolioErp( "" );
            encabezado.setFechaCarga( "" );
            encabezado.setFechaDocumento( "" );
            encabezado.setFormato( "" );
            encabezado.setImpresora( "" );
            encabezado.setNumCliente( "" );
            encabezado.setRfcCliente( "" );
            encabezado.setNombreCliente( "" );
            encabezado.setCalle( "" );
            encabezado.setNumExterior( "" );
            encabezado.setNumInterior( "" );
            encabezado.setLocalidad( "" );
            encabezado.setColonia( "" );
            encabezado.setMunicipio( "" );
            encabezado.setEstado( "" );
            encabezado.setPais( "" );
            encabezado.setCodigoPostal( "" );
            encabezado.setContacto( "" );
            encabezado.setTelefono( "" );
            encabezado.setEmail( "" );
            encabezado.setLogin( "" );
            encabezado.setClaveAddenda( "" );
            encabezado.setEs( "" );
            encabezado.setClaveClientePemex( "" );
            encabezado.setNota( "" );
            encabezado.setPos( "" );
            encabezado.setTerminal( "" );
            encabezado.setFormaPago( "" );
            encabezado.setTipoOperacion( "" );
            encabezado.setLeyenda( "" );
            encabezado.setPeriodoDesde( "" );
            encabezado.setPeriodoHasta( "" );
            encabezado.setImporteIeps( 0 );
            encabezado.setPorcentajeIeps( 0 );
            encabezado.setImporteSubtotal( 0 );
            encabezado.setImporteIva( 0 );
            encabezado.setPorcentajeIva( 0 );
            encabezado.setImporteRetencion( 0 );
            encabezado.setPorcentajeRetencion( 0 );
            encabezado.setImporteTotal( 0 );
            encabezado.setImporteTotalEnLetras( "" );
            // The exchange rate falls back to 1 rather than 0, so multiplying an amount by it
            // leaves the amount unchanged.
            encabezado.setTipoCambio( 1 );
            encabezado.setMoneda( "" );
            encabezado.setAddenda( "" );
            encabezado.setRegimenFiscal("");
            encabezado.setLugarExpedicion("");
            encabezado.setNumCtaPago("");
            encabezado.setFolioFiscalOrig("");
            encabezado.setSerieFolioFiscalOrig("");
            encabezado.setFechaFolioFiscalOrig("");
            encabezado.setMontoFolioFiscalOrig(0);
            encabezado.setRetencionISR(0);
        }
    }
//------------------------------------------------------------------------------
// Carga el arreglo de detalles de un folio
    public void setDetalle(Conexion conexion,String folioerp){
        // The line count is parsed outside the try block, so a count that is not a number throws
        // NumberFormatException to the caller; a count of zero gives an empty array.
        int numPartidas = Integer.parseInt(conexion.obtenerDato("select count(*) from conn_detalle where folioErp = ?", folioerp));
        detalle = new cNDetalle[numPartidas];
        try{
            // The loop runs exactly numPartidas times, bounded by the earlier count and not by
            // next(), so the array length always equals the count.
            rs = conexion.ejecutarSQL("select * from conn_detalle where folioerp = ?", folioerp);
            for (int i = 0; i < numPartidas; i++){
                // When next() finds no further row, the reads below throw and the inner catch
                // fills this entry with defaults, so every slot the loop reaches gets an object.
                rs.next();
                detalle[i] = new cNDetalle();
                try{
                    detalle[i].setId( rs.getInt("id") );
                    detalle[i].setFolioERP( (rs.getString("folioErp") != null) ? rs.getString("folioErp") : "" );
                    detalle[i].setPosicion( rs.getInt("posicion") );
                    detalle[i].setCodigo( (rs.getString("codigo") != null) ? rs.getString("codigo") : "" );
                    detalle[i].setCantidad( rs.getDouble("cantidad") );
                    detalle[i].setConcepto( (rs.getString("concepto") != null) ? rs.getString("concepto") : "" );
                    detalle[i].setNotaL( (rs.getString("notaL") != null) ? rs.getString("notaL") : "" );
                    detalle[i].setUnidadMedida( (rs.getString("unidadMedida") != null) ? rs.getString("unidadMedida") : "" );
                    detalle[i].setPrecioUnitario( rs.getDouble("precioUnitario") );
                    detalle[i].setImportePartida( rs.getDouble("importePartida") );
                    detalle[i].setPct_ieps( rs.getDouble("pct_ieps") );
                    detalle[i].setIeps( rs.getDouble("ieps") );
                    detalle[i].setClaveestacion( (rs.getString("claveestacion") != null) ? rs.getString("claveestacion") : "" );
                    detalle[i].setNumtarjeta( (rs.getString("numtarjeta") != null) ? rs.getString("numtarjeta") : "" );
                    detalle[i].setFechahora( (rs.getString("fechahora") != null) ? rs.getString("fechahora") : "" );
                    detalle[i].setRfc( (rs.getString("rfc") != null) ? rs.getString("rfc") : "" );
                    detalle[i].setFoliooperacion( (rs.getString("foliooperacion") != null) ? rs.getString("foliooperacion") : "" );
                    detalle[i].setPct_iva( rs.getDouble("pct_iva") );
                    detalle[i].setIva( rs.getDouble("iva") );
                    detalle[i].setPrecioPublico( rs.getDouble("precioPublico") );
                    detalle[i].setImporteTotal( rs.getDouble("importeTotal") );
                    // Identification and customs fields are trimmed; the other text columns are
                    // stored exactly as read.
                    detalle[i].setNoIdentificacion( (rs.getString("noidentificacion") != null) ? rs.getString("noidentificacion").trim() : "" );
                    detalle[i].setPedimento( (rs.getString("pedimento") != null) ? rs.getString("pedimento").trim() : "" );
                    detalle[i].setFechaPedimento( (rs.getString("fechapedimento") != null) ? rs.getString("fechapedimento").trim() : "" );
                    detalle[i].setAduana( (rs.getString("aduana") != null) ? rs.getString("aduana").trim() : "" );
                }catch(Exception ex){
                    // A failed read resets the basic fields of this entry only and the loop goes
                    // on to the next row; the tax and card fields keep whatever values they
                    // already held.
                    System.out.println("Imposible leer dato del detalle");
                    System.out.println(ex.getMessage());
                    detalle[i].setId( 0 );
                    detalle[i].setFolioERP( "" );
                    detalle[i].setPosicion( 0 );
                    detalle[i].setCodigo("");
                    detalle[i].setCantidad( 0.0 );
                    detalle[i].setConcepto("");
                    detalle[i].setNotaL("");
                    detalle[i].setUnidadMedida("");
                    detalle[i].setPrecioUnitario( 0 );
                    detalle[i].setImportePartida( 0 );
                    detalle[i].setNoIdentificacion("");
                    detalle[i].setPedimento("");
                    detalle[i].setFechaPedimento("");
                    detalle[i].setAduana("");
                }
            }
        }catch(Exception ex){
            // If the query itself or next() throws, entries from that position onward stay null.
            log.info("Imposible traer detalle para el documento " + folioerp);
            ex.printStackTrace();
        }
    }
    /**
     * Every check runs even after one fails, so all of the document's problems are written in one
     * pass with their own codes (1, 2, 6, 12); the error view opens once at the end if any check
     * failed.
     */
    public boolean esValido(Conexion conexion){
        boolean valido = true;
//----------------Verifica que el RFC del cliente consista en 12 o 13 caracteres alfanumericos----//
        if (!encabezado.getTipoDocumento().equals("CANCELACION")) {
            // The RFC must be three or four letters (& and Ñ/ñ allowed), six digits, then three
            // letters or digits, which gives 12 or 13 characters: ABC123456XY1 passes, ABC12345XY1
            // fails on the digit count. Cancellations skip this check.
            if (!Pattern.matches("^[A-Za-z&\u00d1\u00f1]{3,4}[0-9]{6}[A-Za-z0-9\u00d1\u00f1]{3}$",encabezado.getRfcCliente())){
                valido = false;
                String mensaje = "El rfc " + encabezado.getRfcCliente() + " parece ser inválido";
                insertarError(1, mensaje);
                log.info(mensaje);
            }
        }
//------------------------------------------------------------------------------
//----------------Verifica que el folio este dentro de rango--------------------      
        if ( parametros.getProperty("indModalidad").equals("CFD")){
            // Only in CFD modality: exactly one folios row must cover folioSat for the serie, so a
            // folio that no range covers, or that two overlapping ranges cover, is rejected with
            // code 2.
            if ((Integer.parseInt(conexion.obtenerDato("select count(*) from folios where serie = ? and foliodesde <= ? and foliohasta >= ?", encabezado.getSerie(), encabezado.getFolioSat(), encabezado.getFolioSat())) != 1)){
                valido = false;
                String mensaje = "El folio " + encabezado.getFolioSat() + " está fuera de rango para la serie " + encabezado.getSerie();
                insertarError(2, mensaje);
            }
        }
//------------------------------------------------------------------------------
//----------------Verifica que el documento de estacion este autorizado---------------------        
        String licencia = parametros.getProperty("licencia.edifactmx");
        // The license check runs for every document, cancellations included; it needs the emisor
        // from setEmisor, because the emisor's RFC and the document's es value are checked against
        // the configured license.
        boolean verifyLicense = Verifier.verifyLicense(
                licencia, emisor.getRfc(), encabezado.getEs());
        
        if (!verifyLicense){
            valido = false;
            String mensaje = "Documento de estación " + encabezado.getEs() + " no autorizado para esta licencia.";
            insertarError(6, mensaje);
            log.info(mensaje);
        }
//----------------Verifica que el documento no exista ya en la base de datos------------------------------------------//
        if (!encabezado.getTipoDocumento().equalsIgnoreCase("CANCELACION")){
            // Outside cancellations, any existing cot_registros row with the same folioErp marks a
            // duplicate; a count that cannot be parsed leaves total at 0, and the document is then
            // treated as new.
            String existentes = conexion.obtenerDato(
                    "select count(*) from cot_registros where cve_cotizacion = ?", encabezado.getFolioErp());
            int total = 0;
            try{
                total = Integer.parseInt(existentes);
                
            }catch(Exception e){
                log.info(e.getMessage());
            }
            if ( total > 0){
                valido = false;
                String mensaje = "Documento " + encabezado.getSerie() + " " + encabezado.getFolioSat() + " ya existente.";
                insertarError(12, mensaje);
                log.info(mensaje);
            }
        }
        if (!valido){
            // The error view opens once, after every check has written its rows.
            pantalla.actionPerformedVerErrores();
        }
        return valido;
    }
//------------------------------------------------------------------------------
// Sella el archivo XML
   
    public void sellar(cNEmisor oNEmisor,cNCertificado oNCertificado,
            hiloClientes procesoClientes, hiloCorreo procesoCorreos) throws Exception{
//------------------------------------------------------------------------------
//Si es un documento de cancelación, entrar aqui
//------------------------------------------------------------------------------
        
        if ( encabezado.getTipoDocumento().equals("CANCELACION") ){
            
            // A cancellation is acted on only when exactly one stored document matches the
            // folioErp; with zero or several matches nothing is updated, uploaded or mailed, and
            // no error row is written.
            int documentosExistentes = Cancelacion.documentosEncontrados(pantalla.conexion, encabezado.getFolioErp());
            
            if ( documentosExistentes == 1 ){
            
                // The stored record is marked cancelled before the cancellation row is inserted;
                // the SQL text that insertaCancelacion returns is what gets copied to the upload
                // folder.
                Cancelacion.actualizaCancelacionCotRegistros(pantalla.conexion, encabezado.getFolioErp() );
            
                String aSQL = Cancelacion.insertaCancelacion(pantalla.conexion, encabezado);
                
                String servidorFTP = parametros.getProperty("servidorFTP", "");
                
                // An absent or empty servidorFTP skips the upload copy; here the upload folder
                // sits inside repositorio.
                if ( servidorFTP.length() > 0 ){
                
                    File carpetaRepositorio = new File(parametros.getProperty("repositorio"));
                    String rutaUpload = carpetaRepositorio.getPath() + File.separatorChar + "upload";        
                    Cancelacion.copiaArchivoUpload(this, rutaUpload,aSQL);
                            
                }
                
                
                    // The notice is mailed only when mail.smtp.host is not blank after trimming;
                    // recipients come from the email of the receptor linked to the quotation with
                    // this folioErp.
                    String servidorDeCorreo = parametros.getProperty("mail.smtp.host").trim();
                    if (servidorDeCorreo.length() > 0) {
                        cNCorreo correoCancelacion = new cNCorreo();
                        correoCancelacion.setAutenticacionDeCorreo(parametros.getProperty("mail.smtp.auth"));

                        String temp = "select receptores.email from receptores inner join "
                                + "cotizaciones on receptores.csc = cotizaciones.cve_cliente "
                                + "and cotizaciones.cve_cotizacion = ?";
                        correoCancelacion.setCorreos(pantalla.conexion.obtenerDato(temp, encabezado.getFolioErp()));

                        correoCancelacion.setCuentaCorreo(parametros.getProperty("mail.smtp.remitente"));
                        correoCancelacion.setPwdServidor(parametros.getProperty("mail.smtp.contrasena"));
                        correoCancelacion.setServidorDeCorreo(servidorDeCorreo);
                        // The mailer type defaults to smtp when it is not configured.
                        correoCancelacion.setTipoServidor(parametros.getProperty("mailer", "smtp"));
                        correoCancelacion.setUsuarioCorreo(parametros.getProperty("mail.smtp.user"));

                        // Informacion del emisor para la leyenda del correo
                        correoCancelacion.setNombreEmisor(oNEmisor.getNombre());
                        correoCancelacion.setEmisorCalle(oNEmisor.getCalle());
                        correoCancelacion.setEmisorNoExterior(oNEmisor.getNumexterior());
                        correoCancelacion.setEmisorNoInterior(oNEmisor.getNuminterior());
                        correoCancelacion.setEmisorColonia(oNEmisor.getColonia());
                        correoCancelacion.setEmisorTelefono(oNEmisor.getTelefono());
                        correoCancelacion.setEmisorMunicipio(oNEmisor.getMunicipio());
                        correoCancelacion.setEmisorEstado(oNEmisor.getEstado());
                        correoCancelacion.setEmisorPais(oNEmisor.getPais());
                        correoCancelacion.setEmisorCP(oNEmisor.getCp());

                        // Enviar el aviso por correo
                        Cancelacion.enviarCorreoCancelacion(correoCancelacion,this);
                    }
            
            }
            
        }else{
        
            // For documents other than cancellations, the certificate number is the serial stored
            // in row 1 of elpp100 and overwrites what the caller put in oNCertificado; archivoXML
            // then receives this document, the emisor, the serie data and the certificate to
            // create the file.
            String nc = pantalla.conexion.obtenerDato("select serial from elpp100 where id = 1");
            oNCertificado.setNoCertificado(nc);
            
            archivoXML archivocfd = new archivoXML();
            archivocfd.setParametros(parametros);
            archivocfd.crearArchivo(this,oNEmisor,this.datosSerie(),oNCertificado, pantalla.conexion, procesoClientes, procesoCorreos);
        }
       
    }
    
    /**
     * CFDI counterpart of sellar: a cancellation is sent through CancelacionCFDI and, if accepted,
     * its PDF is rebuilt; any other document is built and stamped through archivoXMLCFDI.
     * Exceptions inside its try blocks are caught and turned into error rows and log lines, not
     * thrown.
     */
    public void sellarCFDI(cNEmisor oNEmisor,cNCertificado oNCertificado,
            hiloClientes procesoClientes, hiloCorreo procesoCorreos){
        if ( encabezado.getTipoDocumento().equals("CANCELACION") ){
            String carpetaRaiz = parametros.getProperty("repositorio");
            File temp = new File(carpetaRaiz);
            // Cancellation and upload folders sit in the parent of the repository folder, not
            // inside it: for a repository root/repo they are root/cancelaciones and root/upload,
            // while cambiarPDF uses root/repo/upload.
            carpetaRaiz = temp.getParent();
            String fechaCancelacion = encabezado.getFechaDocumento();
            String folioERPaCancelar = encabezado.getFolioErp();
            String strCarpetaCancelaciones = carpetaRaiz + File.separatorChar + "cancelaciones";
            // The date folder name is the first seven characters of fechaDocumento with dashes
            // removed, so YYYY-MM-DD... gives YYYYMM; a date shorter than seven characters throws
            // here, outside the try.
            String strCarpetaFecha = strCarpetaCancelaciones + File.separatorChar + fechaCancelacion.substring(0, 7).replace("-", "");
            
            CancelacionCFDI cancelacion = new CancelacionCFDI(encabezado.getSerie(), encabezado.getFolioSat(), fechaCancelacion);
            cancelacion.setParametros(this.parametros);
            cancelacion.setEmisor( oNEmisor );
            cancelacion.setCertificado(oNCertificado);

            // Preparar datos para enviar el correo

            // Consultar el email del cliente
            String temporal = "select email from receptores inner join cotizaciones "
                    + "on cotizaciones.cve_cliente = receptores.csc and cotizaciones.cve_cotizacion = ?";

            // The recipient list for the cancellation notice comes from the receptor linked to the
            // quotation with this folioErp.
            temporal = pantalla.conexion.obtenerDato(temporal, encabezado.getFolioErp());
            cancelacion.setRutaUpload(carpetaRaiz + File.separatorChar + "upload");
            cancelacion.setCorreos(temporal);
            cancelacion.setDirectorioActual(this.parametros.getProperty("directorioActual"));
            try{
                // The request XML is built before any folder is made; mkdir creates a single
                // level, which works because cancelaciones is created before its date subfolder.
                String stringXML = cancelacion.generaXML(pantalla.conexion, folioERPaCancelar,fechaCancelacion, carpetaRaiz);
                
                File carpetaCancelaciones = new File(strCarpetaCancelaciones);
                if (!carpetaCancelaciones.isDirectory()){
                    carpetaCancelaciones.mkdir();
                }
                
                File carpetaFecha = new File(strCarpetaFecha);
                if (!carpetaFecha.isDirectory()){
                    carpetaFecha.mkdir();
                }
                
                String ambienteString = parametros.getProperty("timbrado.ambiente");
                // Any timbrado.ambiente other than PRODUCCION or DESARROLLO, after trimming,
                // selects the test environment; a missing property makes trim throw, and the catch
                // below treats that as a failed cancellation.
                int ambienteActual = CancelacionCFDI.ambientePruebas;
                if ( ambienteString.trim().equals("PRODUCCION") ){
                    ambienteActual = CancelacionCFDI.ambienteProduccion;
                }
                if ( ambienteString.trim().equals("DESARROLLO") ){
                    ambienteActual = CancelacionCFDI.ambienteDesarrollo;
                }
                
                    // A false result opens the error view without writing an error row here.
                    if (!cancelacion.cancela(stringXML, strCarpetaFecha, folioERPaCancelar,ambienteActual, pantalla.conexion)) {
                    pantalla.actionPerformedVerErrores();
                    }else{
                        
                        // Recupera el UUID y el formato del documento para regenerar el PDF
                        
                        temporal = "select uuid from cot_registros where cve_cotizacion = ?";
                        // On success the UUID and formato are read again from the database,
                        // because cambiarPDF names its script after the UUID and the script
                        // chooses its layout from formato.
                        temporal = pantalla.conexion.obtenerDato(temporal, encabezado.getFolioErp());
                        this.setUUID(temporal);
                        
                        temporal = "select formato from cotizaciones where cve_cotizacion = ?";
                        temporal = pantalla.conexion.obtenerDato(temporal, encabezado.getFolioErp());
                        this.encabezado.setFormato(temporal);
                        
                        cambiarPDF();
                    }
            }catch(Exception ex){
                // Any exception is written as error code 5 with the exception message appended,
                // and the latest acuse text from the cancellation object is then saved to disk.
                String m = "El documento " + encabezado.getSerie() + " " + encabezado.getFolioSat() + " no se pudo cancelar:\n" + ex.getMessage(); 
                log.error(m);
                ex.printStackTrace();
                this.insertarError(5, m);
//Si marca error, guarda el acuse en un directorio
                try{
                    String strCancelacion = cancelacion.getStrAcuse();
                    // The acuse goes to logs/YYYYMM/<folioErp>.xml, relative to the working
                    // directory, and mkdirs creates both levels; if getStrAcuse returns null,
                    // getBytes throws and only a log line is written.
                    File carpeta = new File("logs" + File.separatorChar + fechaCancelacion.substring(0,7).replace("-", ""));
                    if ( !carpeta.exists() ){
                        carpeta.mkdirs();
                    }

                    try (FileOutputStream file = new FileOutputStream("logs" +
                            File.separatorChar + fechaCancelacion.substring(0,7).replace("-", "") +
                            File.separatorChar + encabezado.getFolioErp() + ".xml")) {

                        // getBytes uses the platform default charset.
                        file.write(strCancelacion.getBytes());
                        file.flush();
                    }
                }catch(Exception exAcuse){
                    log.info("Error al grabar acuse en disco:\n" + exAcuse.getMessage());
                }
                // The error view opens after the acuse attempt, whether the save succeeded or not.
                pantalla.actionPerformedVerErrores();
            }
        }else{
            // Other documents go to archivoXMLCFDI; an exception there is only logged, and the
            // response check below still runs on whatever response it kept.
            archivoXMLCFDI archivocfdi = new archivoXMLCFDI();
            archivocfdi.setParametros(this.parametros);
            try {
                archivocfdi.crearArchivo(this,oNEmisor,this.datosSerie(),oNCertificado, pantalla.conexion, procesoClientes,procesoCorreos);
            } catch (Exception ex) {
                log.fatal(null, ex);
                ex.printStackTrace();
            }
            BRespuestaTimbrado respuesta = archivocfdi.getRespuestaTimbrado();
            if ( respuesta != null ) {
                // Any result code other than 100 is written as an error row with the service's own
                // code and description; a null response writes nothing.
                if ( respuesta.getCodigoResultado() != 100 ){
                    insertarError(respuesta.getCodigoResultado(), respuesta.getCodigoDescripcion());
                    log.info("El documento " + encabezado.getSerie() + " " + encabezado.getFolioSat() + " no se pudo timbrar: ");
                    log.info(respuesta.getCodigoDescripcion());
                }
            }
        }
    }
//------------------------------------------------------------------------------
    public void imprimirCFD(Conexion c,String carpetaPortal){
        // Only documents other than cancellations that name a printer are printed; an empty
        // impresora skips printing without any message.
        if (!encabezado.getTipoDocumento().equals("CANCELACION")){
            if ((encabezado.getImpresora() == null) || encabezado.getImpresora().equals("")){
                
            }else{
                // The stored xml file name from cot_registros is reused with .xml changed to .pdf;
                // its folder is carpetaPortal/facturas/YYYYMM/pdf, where YYYYMM joins characters
                // 0-3 and 5-6 of fechaDocumento.
                String documento = c.obtenerDato("select xml from cot_registros where cve_cotizacion = ?", encabezado.getFolioErp());  
                String fecha = encabezado.getFechaDocumento().substring(0,4) + encabezado.getFechaDocumento().substring(5,7);
                documento = carpetaPortal + File.separator + "facturas" + File.separator + fecha + File.separator + "pdf" + File.separator + documento.replace(".xml", ".pdf");
                try {            	
                    // Any failure to open or print the PDF, a missing file included, is only
                    // logged.
                    FileInputStream fis = new FileInputStream(documento);
                    PrintPdf printPDFFile = new PrintPdf(fis,encabezado.getFormato());
                    printPDFFile.print(encabezado.getImpresora());               
                } catch (Exception ex) {
                    log.error(ex.getMessage());
                }
            }
        }
    }
//------------------------------------------------------------------------------
//Una vez sellado el CFD, valida que estén llenos los datos del sellado en la tabla cotregistros de la cotizacion   
    public void validaSellado(Conexion conexion,String folioerp){
        // Runs after sealing: a missing cot_registros row, an empty cadenaoriginal, or a
        // sellodigital that is not exactly 172 characters long counts as a failed seal.
        boolean exito = true;
        try{
            ResultSet rs2 = conexion.ejecutarSQL("select * from cot_registros where cve_cotizacion = ?", folioerp);
            exito = rs2.next();
            if ( exito ){
                // A NULL cadenaoriginal or sellodigital makes length() throw, and the catch turns
                // that into the same failure.
                if ( ( rs2.getString("cadenaoriginal").length() <= 0) || ( rs2.getString("sellodigital").length() != 172) ){
                    exito = false;
                }
            }
        }catch(Exception ex){
            exito = false;
            log.error("Imposible buscar los datos del registro:\n" + ex.getMessage());
        }
        
        if ( !exito ){
            // The failure is written as code 3 before any delete, so the error row exists even if
            // the deletes fail.
            insertarError(3, "El documento no se selló correctamente");
            try{
                // The stored document is removed from cot_registros, cotizaciones and
                // detalle_cotizacion and the deletes are committed, which lets the duplicate check
                // in esValido accept the folio again; if one delete throws, the ones after it are
                // skipped and only a log line remains.
                conexion.ejecutar("delete from cot_registros where cve_cotizacion = ?", folioerp);
                conexion.ejecutar("delete from cotizaciones where cve_cotizacion = ?", folioerp);
                conexion.ejecutar("delete from detalle_cotizacion where cve_cotizacion = ?", folioerp);
                conexion.con.commit();
            }catch(Exception ex){
                log.error("Imposible borrar de la base de datos:\n" + ex.getMessage());
            }
            pantalla.actionPerformedVerErrores();
        }
    }
//------------------------------------------------------------------------------
    public void insertarError(int cveError,String mensajeError){
        // Writes the failure twice: to errores with the document's folio, serie, folioSat and
        // date, and to conn_estatus. Each insert has its own try, so one failing does not stop the
        // other; both read the current encabezado and use the screen's connection.
        String sql = "insert into errores (folioerp,serie,foliosat,fechadocumento,codigoerror,descripcionerror) values (?,?,?,?,?,?)";
        PreparedStatement pst;
        try {
            pst = pantalla.conexion.con.prepareStatement(sql);
            pst.setString(1, encabezado.getFolioErp());
            pst.setString(2, encabezado.getSerie());
            pst.setString(3, encabezado.getFolioSat());
            pst.setString(4, encabezado.getFechaDocumento());
            pst.setInt(5, cveError);
            pst.setString(6, mensajeError);
            pst.execute();
            pst.close();
        } catch (Exception ex) {
            log.error("Imposible insertarError:\n" + ex.getMessage());
            ex.printStackTrace();
        }
        
        sql = "insert into conn_estatus (serie,folio,folioerp,estatus,mensaje) values (?,?,?,?,?)";
        try {
            pst = pantalla.conexion.con.prepareStatement(sql);
            pst.setString(1, encabezado.getSerie());
            pst.setString(2, encabezado.getFolioSat());
            pst.setString(3, encabezado.getFolioErp());
            // The error code doubles as the estatus value in conn_estatus.
            pst.setInt(4, cveError);
            pst.setString(5, mensajeError);
            pst.execute();
            pst.close();
        } catch (Exception ex) {
            log.error("Imposible insertar en conn_estatus:\n" + ex.getMessage());
            ex.printStackTrace();
        }
    }
//------------------------------------------------------------------------------
    private cNSerie datosSerie(){
        // Fetches the folios row for the serie; in CFD modality the lookup is narrowed to the
        // range holding folioSat, matching the range check in esValido. Only the first row is
        // used, and on any failure the partly filled cNSerie is still returned.
        cNSerie objeto = new cNSerie();
        try{
            String q = "select * from folios where serie = ?";
            Object[] valores = {encabezado.getSerie()};
            if ( parametros.getProperty("indModalidad").equals("CFD") ){
                q += " and foliodesde <= ? and foliohasta >= ?";
                valores = new Object[] {encabezado.getSerie(), encabezado.getFolioSat(), encabezado.getFolioSat()};
            }
            // valores grows from one to three bind values when the range clause is appended, in
            // the order serie, folioSat, folioSat.
            ResultSet rs2 = pantalla.conexion.ejecutarSQL(q, valores);
            rs2.next();
            objeto.setAnoaprobacion( rs2.getInt("anoaprobacion") );
            objeto.setE_calle( (rs2.getString("e_calle") != null) ? rs2.getString("e_calle").trim() : "" );
            objeto.setE_colonia( (rs2.getString("e_colonia") != null) ? rs2.getString("e_colonia").trim() : "" );
            objeto.setE_cp( (rs2.getString("e_cp") != null) ? rs2.getString("e_cp").trim() : "" );
            objeto.setE_estado( (rs2.getString("e_estado") != null) ? rs2.getString("e_estado").trim() : "" );
            objeto.setE_localidad( (rs2.getString("e_localidad") != null) ? rs2.getString("e_localidad").trim() : "" );
            objeto.setE_municipio( (rs2.getString("e_municipio") != null) ? rs2.getString("e_municipio").trim() : "" );
            objeto.setE_numexterior( (rs2.getString("e_numexterior") != null) ? rs2.getString("e_numexterior").trim() : "" );
            objeto.setE_numinterior( (rs2.getString("e_numinterior") != null) ? rs2.getString("e_numinterior").trim() : "" );
            objeto.setE_pais( (rs2.getString("e_pais") != null) ? rs2.getString("e_pais").trim() : "" );
            objeto.setE_referencia( (rs2.getString("e_referencia") != null) ? rs2.getString("e_referencia").trim() : "" );
            objeto.setNumaprobacion(rs2.getInt("numaprobacion") );
            // The serie is taken from the header, not from the row.
            objeto.setSerie( encabezado.getSerie() );
            objeto.setTipocfd( rs2.getInt("tipocfd") );
        }catch(Exception ex){
            log.info(ex.getMessage());
            ex.printStackTrace();
        }
        return objeto;
    }
//------------------------------------------------------------------------------
    private boolean insertarDetalle(){
        // Copies each detail entry into conector_conceptos with one insert per entry;
        // cve_fabricante is fixed to 0 in the SQL text, so 26 columns take 25 parameters.
        boolean exito = true;        
        int fin = detalle.length;
        for (int x = 0;x < fin;x++){
            String sql = "insert into conector_conceptos " +
                         "(cve_csc,cve_cotizacion,num_referencia,cantidad,precio_publico,imp_partida," +
                         "des_comentarios_partida,des_unidadmedida,notal,posicion,pct_descto,st1," +
                         "descto,stotal,iva,imp_pu,factor,cve_fabricante,pct_iva,numtarjeta,fechahora,rfc,estacion,txr,pct_ieps,ieps) " +
                         "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?,?,?,?,?,?,?)";
            try{  
                PreparedStatement pst = pantalla.conexion.con.prepareStatement(sql);
                double tipodecambio = encabezado.getTipoCambio();
                // cve_csc is the zero-based array position; the stored posicion goes separately to
                // column 10.
                pst.setInt(1, x);
                pst.setString(2, encabezado.getFolioErp());
                pst.setString(3, detalle[x].getCodigo());
                pst.setDouble(4, detalle[x].getCantidad());
                pst.setDouble(5, detalle[x].getPrecioUnitario());
                pst.setDouble(6, detalle[x].getImportePartida());
                pst.setString(7, detalle[x].getConcepto());
                pst.setString(8, detalle[x].getUnidadMedida());
                pst.setString(9, detalle[x].getNotaL());
                pst.setInt(10, detalle[x].getPosicion());
                // Discount percentage and discount are always 0, and st1 and stotal both take the
                // line amount, so the subtotals carry no discount.
                pst.setDouble(11, 0);

                pst.setDouble(12, detalle[x].getImportePartida());
                pst.setInt(13, 0);
                pst.setDouble(14, detalle[x].getImportePartida());
                pst.setDouble(15, detalle[x].getIva());
                pst.setDouble(16, detalle[x].getPrecioUnitario());
                // factor receives the header's exchange rate, the same for every line.
                pst.setDouble(17, tipodecambio);
                pst.setDouble(18, detalle[x].getPct_iva());
                pst.setString(19, detalle[x].getNumtarjeta());
                pst.setString(20, detalle[x].getFechahora());
                pst.setString(21, detalle[x].getRfc());
                pst.setString(22, detalle[x].getClaveestacion());
                pst.setString(23, detalle[x].getFoliooperacion());
                pst.setDouble(24, detalle[x].getPct_ieps());
                pst.setDouble(25, detalle[x].getIeps());
                
                pst.execute();
                exito = true;
            }catch(Exception ex){
                log.fatal("Imposible insertarDetalle:\n" + ex.getMessage());
                ex.printStackTrace();
                exito = false;
            }
        }
        return exito;
    }
//------------------------------------------------------------------------------
    private boolean insertarCliente(){
        // Writes the header's client data as one conector_clientes row and returns true only once
        // the insert completes.
        boolean exito = false;        
        String sql = "insert into conector_clientes (cve_cliente,ind_prospecto,nom_cliente,des_rfc,des_estado,"
                   + "des_cp,des_telefonos,des_email,des_contacto,des_calle,numexterior,numinterior,des_colonia,"
                   + "des_localidad,des_referencia,des_municipio,des_pais,cuenta,cve_addenda) "
                   + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try{
            PreparedStatement pst = pantalla.conexion.con.prepareStatement(sql);
            pst.setString(1, encabezado.getNumCliente());
            // ind_prospecto receives the folioErp, des_referencia is always empty, and cuenta
            // takes the login value.
            pst.setString(2, encabezado.getFolioErp());
            pst.setString(3, encabezado.getNombreCliente());
            pst.setString(4, encabezado.getRfcCliente());
            pst.setString(5, encabezado.getEstado());
            pst.setString(6, encabezado.getCodigoPostal());
            pst.setString(7, encabezado.getTelefono());
            pst.setString(8, encabezado.getEmail());
            pst.setString(9, encabezado.getContacto());
            pst.setString(10, encabezado.getCalle());
            pst.setString(11, encabezado.getNumExterior());
            pst.setString(12, encabezado.getNumInterior());
            pst.setString(13, encabezado.getColonia());
            pst.setString(14, encabezado.getLocalidad());
            pst.setString(15, "");
            pst.setString(16, encabezado.getMunicipio());
            pst.setString(17, encabezado.getPais());
            pst.setString(18, encabezado.getLogin());
            pst.setString(19, encabezado.getClaveAddenda());
            
            pst.execute();
            exito = true;
        }catch(Exception ex){
            log.error("Imposible insertarCliente:\n" + ex.getMessage());
            ex.printStackTrace();
        }
        return exito;
    }
    /**
     * Package-private setters store sealing and stamping results that the getters return later;
     * the PDF step, for example, reads the UUID through getUUID.
     */
    void setRespuestaTimbrado(BRespuestaTimbrado respuestaTimbrado) {
        this.respuestaTimbrado = respuestaTimbrado;
    }
    void setUUID(String UUID) {
        this.UUID = UUID;
    }
    void setFechaTimbrado(String fechaTimbrado) {
        this.fechaTimbrado = fechaTimbrado;
    }
    void setNoCertificadoSAT(String noCertificadoSAT) {
        this.noCertificadoSAT = noCertificadoSAT;
    }
    void setSelloSAT(String selloSAT) {
        this.selloSAT = selloSAT;
    }
    void setSelloCFD(String selloCFD) {
        this.selloCFD = selloCFD;
    }
    void setVersionTFD(String versionTFD) {
        this.versionTFD = versionTFD;
    }
    String getUUID() {
        return UUID;
    }
    public String getFechaTimbrado() {
        return fechaTimbrado;
    }
    public String getNoCertificadoSAT() {
        return noCertificadoSAT;
    }
    public String getSelloSAT() {
        return selloSAT;
    }
    public String getSelloCFD() {
        return selloCFD;
    }
    public String getVersionTFD() {
        return versionTFD;
    }
    void setCadenaOriginalTFD(String cadenaOriginalTFD) {
        this.cadenaOriginalTFD = cadenaOriginalTFD;
    }
    void setEmisor(cNEmisor oNEmisor) {
        this.emisor = oNEmisor;
    }
    public cNEmisor getEmisor() {
        return emisor;
    }

    /**
     * Reads the header, so it needs setEncabezado to have run first.
     */
    public String getSerie() {
        return encabezado.getSerie();
    }

    void setCadenaOriginal(String cadenaOriginal) {
        this.cadenaOriginal = cadenaOriginal;
    }
    public BRespuestaTimbrado getRespuestaTimbrado() {
        return respuestaTimbrado;
    }

    public String getCadenaOriginalTFD() {
        return cadenaOriginalTFD;
    }

    public String getCadenaOriginal() {
        return cadenaOriginal;
    }

    void setXMLString(String documentoTimbrado) {
        this.XMLString = documentoTimbrado;
    }

    public String getXMLString() {
        return XMLString;
    }

    public void setRutaArchivoPDF(String archivoPDF) {
        this.rutaArchivoPDF = archivoPDF;
    }

    public String getRutaArchivoPDF() {
        return rutaArchivoPDF;
    }

    /**
     * The Properties object is held by reference, so later changes to it are seen by this object.
     */
    void setParametros(Properties parametros) {
        this.parametros = parametros;
    }

    /**
     * Rebuilds the PDF after a cancellation: creates repositorio/facturas/YYYYMM/pdf if needed,
     * writes a script named after the UUID into directorioActual/qrcode, runs it with the bundled
     * PHP binary and deletes it afterwards. The emisor and UUID must already be set.
     */
    private void cambiarPDF() {
        String fechaCarpeta = encabezado.getFechaDocumento().substring(0,7).replace("-", "");
        String strCarpetaPDF = parametros.getProperty("repositorio") 
                + File.separatorChar + "facturas" 
                + File.separatorChar + fechaCarpeta 
                + File.separatorChar + "pdf"; 
        File fileCarpetaPDF = new File( strCarpetaPDF );
        if (!fileCarpetaPDF.exists()){
            fileCarpetaPDF.mkdirs();
        }
        // Serie and folio are joined with no separator: serie A, folio 15 and date YYYY-MM-DD...
        // give <RFC>_CFDI_A15_YYYYMMDD.pdf.
        String n = this.getEmisor().getRfc() + "_CFDI_" + this.getSerie() +
                encabezado.getFolioSat() + "_" + 
                encabezado.getFechaDocumento().substring(0,10).replace("-", "");
        String nombreArchivoPDF = strCarpetaPDF + File.separatorChar + n + ".pdf";
        String directorioActual = parametros.getProperty("directorioActual");
        String nombreArchivoPHP = directorioActual
                + File.separatorChar + "qrcode" + File.separatorChar + this.getUUID() + ".php";
        crearArchivoPHP(nombreArchivoPDF,nombreArchivoPHP);
        // The interpreter is directorioActual/qrcode/php/php; output_buffering=0 makes PHP send
        // its output straight to standard output, which is read below.
        String[] comando = {directorioActual
                + File.separatorChar + "qrcode" + File.separatorChar + "php" + File.separatorChar + "php", "-d", "output_buffering=0",
                nombreArchivoPHP};
        try{
            String salidaCMD = "";
            Process pr = Runtime.getRuntime().exec( comando );
            InputStream is = pr.getInputStream();
            // Standard output is read one byte at a time until end of stream, echoed to the
            // console and collected; the exit code is not checked.
            for (int c = is.read();c != -1;c = is.read()){
                System.out.print((char)c);
                salidaCMD += (char)c;                
            }
            is.close();
            System.out.println();
            // Output containing ERROR, error or Error, such as the die and echo messages in the
            // generated script, counts as failure and is only logged.
            if ( ((salidaCMD.contains("ERROR") || salidaCMD.contains("error")) || salidaCMD.contains("Error"))){
                throw new Exception(salidaCMD);
            }
        }catch(Exception ex){
            log.error("Error al crear PDF:\n" + ex.getMessage());
            
        }
        // The script is deleted whether the run succeeded or not.
        File f = new File( nombreArchivoPHP );
        f.delete();
    }
    // Un valor como texto PHP entre comillas simples: se escapan la diagonal invertida y la comilla
    static String textoPHP(String valor) {
        // For example a'b\c becomes a\'b\\c; a null value becomes the text null.
        return String.valueOf(valor).replace("\\", "\\\\").replace("'", "\\'");
    }
    /**
     * Builds the PHP program that connects over ODBC with the configured server, user, password
     * and database, reads the cot_registros row for the folio, includes the layout file, saves the
     * PDF back into cot_registros.pdf and writes it to nombreArchivo; each Java value placed
     * inside a quoted literal goes through textoPHP.
     */
    private void crearArchivoPHP(String nombreArchivo,String nombreArchivoPHP) {
        File f = new File( nombreArchivoPHP );
        // chdir moves into the script's own folder, so the relative include of the layout file
        // below resolves there.
        String contenidoArchivo = "<?php\n" +
                "$cve_cotizacion = '" + textoPHP(encabezado.getFolioErp()) + "';" +
                "$elFormato = '" + textoPHP(encabezado.getFormato()) + "';" +
                "$nombre_archivo = '" + textoPHP(nombreArchivo) + "';" +
                "chdir ('" + textoPHP(f.getParent()) + "');" +
                    "$servidor = '" + textoPHP(parametros.getProperty("servidorSQL")) + "';" +
                    "$usuario = '" + textoPHP(parametros.getProperty("usuarioSQL")) + "';" +
                    "$contrasena = '" + textoPHP(parametros.getProperty("passSQL")) + "';" +
                    "$base='" + textoPHP(parametros.getProperty("bdSQL")) + "';" +
                    "$conexion = odbc_connect(\"Driver={SQL Server Native Client 10.0};Server=\".$servidor.\";Database=\".$base.\";\",$usuario,$contrasena);" +
                    "if($conexion===false)die(\"ERROR: Error conectando con la base de datos: \\n\".odbc_errormsg());" +
                    "$result_factura = odbc_prepare($conexion,\"select * from cot_registros where cve_cotizacion = ?\");odbc_execute($result_factura,array($cve_cotizacion));" +
                    "$row_factura = odbc_fetch_array($result_factura);" +
                    "odbc_free_result($result_factura);";
        
        // The layout is FORMATO_<formato>.php beside the script, or FORMATO_CARTA.php when that
        // file does not exist; the included layout must define $pdf, which the code after it uses.
        String elFormato = "FORMATO_" + encabezado.getFormato() + ".php";
        File fileFormatoX = new File(f.getParent() + File.separatorChar + elFormato);
        
        if ( !fileFormatoX.isFile() ){
            elFormato = "FORMATO_CARTA.php";
        }
        
        contenidoArchivo += "include'" +
                textoPHP(elFormato) +
                "';";
        // The PDF is rendered to a string, hex-encoded and stored in cot_registros.pdf through a
        // 0x literal in the SQL; a failed update echoes a line starting with ERROR, which
        // cambiarPDF detects, and the file is written to nombre_archivo either way.
        contenidoArchivo += "$f = bin2hex($pdf->Output('','S'));" +
                    "$stmt = odbc_prepare($conexion, 'update cot_registros set pdf = 0x'.$f. ' where cve_cotizacion = ?');" +
                    "if (!odbc_execute($stmt,array($cve_cotizacion))){" +
                        "echo \"ERROR: Error actualizando el registro \".$cve_cotizacion.\"\\n\".odbc_errormsg();" +
                    "}" +
                    "odbc_close($conexion);" +
                    "$pdf->Output($nombre_archivo);";
        
//        En esta parte se concatena el nombre del archivo PDF para que se genere el
//        upload del PDF
        
        if ( parametros.getProperty("servidorFTP") != null && !parametros.getProperty("servidorFTP").equals("")){
        
            // With an FTP server configured, a second copy with the same file name is written to
            // repositorio/upload, and that single folder level is created if it is missing.
            String carpetaUploadString = parametros.getProperty("repositorio") + File.separatorChar + "upload";
            File carpetaUpload = new File(carpetaUploadString);
            if ( !carpetaUpload.exists()){
                carpetaUpload.mkdir();
            }
            String n = this.getEmisor().getRfc() + "_CFDI_" + this.getSerie() +
                        encabezado.getFolioSat() + "_" + 
                        encabezado.getFechaDocumento().substring(0,10).replace("-", "") + ".pdf";
            contenidoArchivo += "$pdf->Output('" + textoPHP(carpetaUploadString + File.separatorChar + n) + "');";
        }
        
        
        // The closing tag ends the one-line script assembled above.
        contenidoArchivo += "?>";
        
        // The script is written with the platform default charset; a write failure is only
        // printed.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(contenidoArchivo.getBytes());
        }catch (Exception e) {
            System.out.println("Error al crear PHP:\n" + e.getMessage());
        }
    }
    
}
