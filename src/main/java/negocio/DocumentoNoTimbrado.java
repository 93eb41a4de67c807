/*
 * Converts a fiscal document between an in-memory header-and-lines model and an XML tree rooted at
 * DocumentoNoTimbrado, and stores that tree as a file. The model is cNEncabezado plus cNDetalle
 * entries, held by a CFD. On the write path, a CFD given through setCFD is turned into a tree by
 * creaObjetoDOM(), and escribeArchivo saves it under the "repositorio" directory taken from
 * setParametros. On the read path, creaObjetoDOM(String) parses a saved file, then
 * obtenerEncabezadoDeDOM and obtenerDetalleDeDOM rebuild the header and the line list. The raiz
 * field is the tree both paths share, and folioERP carries the header folio into every rebuilt
 * line, so the header must be read before the lines.
 */
package negocio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class DocumentoNoTimbrado 
{
    /**
     * Shared log4j logger; only the two parse-failure messages in the read methods use it.
     */
    private static Logger log = Logger.getLogger(DocumentoNoTimbrado.class);
    /**
     * Must be set through setParametros before escribeArchivo runs, because that method reads its
     * "repositorio" property to build the output directory.
     */
    private Properties parametros;	
	private CFD cfd;
	/**
	 * Root of the current XML tree: built detached by creaObjetoDOM(), or taken from a parsed file
	 * by creaObjetoDOM(String). Every later call reads it, so one of those must run first, and
	 * each of them replaces the previous tree.
	 */
	private Element raiz;
	/**
	 * Folio read from the last header by obtenerEncabezadoDeDOM and stamped on every line by
	 * obtenerDetalleDeDOM; it stays null until a header has been read on this instance.
	 */
	private String folioERP;
	
    /**
     * Configures log4j from the classpath resource /interfaz/log4j.properties each time an
     * instance is created. An IOException while reading it is reported through java.util.logging,
     * which does not depend on the log4j setup that just failed, and construction still completes.
     */
    public DocumentoNoTimbrado()
    {
        try (InputStream configuracion = this.getClass().getResourceAsStream("/interfaz/log4j.properties"))
        {
            Properties props = new Properties();
            props.load(configuracion);
        	PropertyConfigurator.configure(props);
        } 
        catch (IOException ex) 
        {
            java.util.logging.Logger.getLogger(DocumentoNoTimbrado.class.getName()).log(Level.SEVERE, null, ex);
        }
    } 
    
	/**
	 * The object is kept by reference, so later changes the caller makes to these properties are
	 * seen by escribeArchivo.
	 */
	public void setParametros(Properties parametros)
	{
		this.parametros = parametros;	
	}
	
	/**
	 * The CFD must provide encabezado and detalle before creaObjetoDOM() runs, and escribeArchivo
	 * also reads the header folio from it to name the file.
	 */
	void setCFD(CFD cfd)
	{
		this.cfd = cfd;
	}

	/**
	 * Builds a fresh tree from cfd, mapping each header getter to one child of Encabezado and each
	 * detail entry to one Concepto. The tag names must match the ones obtenerEncabezadoDeDOM and
	 * obtenerDetalleDeDOM look up by name; renaming a tag on one side only makes that field come
	 * back null or zero.
	 */
	void creaObjetoDOM()
	{
		// A new root is created on each call, so any earlier content is dropped rather than
		// appended to.
		raiz = new Element("DocumentoNoTimbrado");
		cNEncabezado encabezado = cfd.encabezado;
		// Children are added in the order written below, which is the order they appear in the
		// saved file.
		Element Encabezado = new Element("Encabezado");
		// Llena los campos del comprobante.
		Element cia = new Element("cia");
		cia.setText(encabezado.getCia());
		Encabezado.addContent(cia);
		Element tipoDocumento = new Element("tipoDocumento");
		tipoDocumento.setText(encabezado.getTipoDocumento());
		Encabezado.addContent(tipoDocumento);
		Element serie = new Element("serie");
		serie.setText(encabezado.getSerie());
		Encabezado.addContent(serie);
		Element folioSat = new Element("folioSat");
		folioSat.setText(encabezado.getFolioSat());
		Encabezado.addContent(folioSat);
		Element folioErp = new Element("folioErp");
		folioErp.setText(encabezado.getFolioErp());
		Encabezado.addContent(folioErp);
		Element fechaCarga = new Element("fechaCarga");
		fechaCarga.setText(encabezado.getFechaCarga());
		Encabezado.addContent(fechaCarga);
		Element fechaDocumento = new Element("fechaDocumento");
		fechaDocumento.setText(encabezado.getFechaDocumento());
		Encabezado.addContent(fechaDocumento);
		Element formato = new Element("formato");
		formato.setText(encabezado.getFormato());
		Encabezado.addContent(formato);
		Element impresora = new Element("impresora");
		impresora.setText(encabezado.getImpresora());
		Encabezado.addContent(impresora);
		Element numCliente = new Element("numCliente");
		numCliente.setText(encabezado.getNumCliente());
		Encabezado.addContent(numCliente);
		Element rfcCliente = new Element("rfcCliente");
		rfcCliente.setText(encabezado.getRfcCliente());
		Encabezado.addContent(rfcCliente);
		Element nombreCliente = new Element("nombreCliente");
		nombreCliente.setText(encabezado.getNombreCliente());
		Encabezado.addContent(nombreCliente);
		Element calle = new Element("calle");
		calle.setText(encabezado.getCalle());
		Encabezado.addContent(calle);
		Element numExterior = new Element("numExterior");
		numExterior.setText(encabezado.getNumExterior());
		Encabezado.addContent(numExterior);
		Element numInterior = new Element("numInterior");
		numInterior.setText(encabezado.getNumInterior());
		Encabezado.addContent(numInterior);
		Element localidad = new Element("localidad");
		localidad.setText(encabezado.getLocalidad());
		Encabezado.addContent(localidad);
		Element colonia = new Element("colonia");
		colonia.setText(encabezado.getColonia());
		Encabezado.addContent(colonia);
		Element municipio = new Element("municipio");
		municipio.setText(encabezado.getMunicipio());
		Encabezado.addContent(municipio);
		Element estado = new Element("estado");
		estado.setText(encabezado.getEstado());
		Encabezado.addContent(estado);
		Element pais = new Element("pais");
		pais.setText(encabezado.getPais());
		Encabezado.addContent(pais);
		Element codigoPostal = new Element("codigoPostal");
		codigoPostal.setText(encabezado.getCodigoPostal());
		Encabezado.addContent(codigoPostal);
		Element contacto = new Element("contacto");
		contacto.setText(encabezado.getContacto());
		Encabezado.addContent(contacto);
		Element telefono = new Element("telefono");
		telefono.setText(encabezado.getTelefono());
		Encabezado.addContent(telefono);
		Element email = new Element("email");
		email.setText(encabezado.getEmail());
		Encabezado.addContent(email);
		Element login = new Element("login");
		login.setText(encabezado.getLogin());
		Encabezado.addContent(login);
		Element claveAddenda = new Element("claveAddenda");
		claveAddenda.setText(encabezado.getClaveAddenda());
		Encabezado.addContent(claveAddenda);
		Element es = new Element("es");
		es.setText(encabezado.getEs());
		Encabezado.addContent(es);
		Element claveClientePemex = new Element("claveClientePemex");
		claveClientePemex.setText(encabezado.getClaveClientePemex());
		Encabezado.addContent(claveClientePemex);
		Element nota = new Element("nota");
		nota.setText(encabezado.getNota());
		Encabezado.addContent(nota);
		Element pos = new Element("pos");
		pos.setText(encabezado.getPos());
		Encabezado.addContent(pos);
		Element terminal = new Element("terminal");
		terminal.setText(encabezado.getTerminal());
		Encabezado.addContent(terminal);
		Element formaPago = new Element("formaPago");
		formaPago.setText(encabezado.getFormaPago());
		Encabezado.addContent(formaPago);
		Element tipoOperacion = new Element("tipoOperacion");
		tipoOperacion.setText(encabezado.getTipoOperacion());
		Encabezado.addContent(tipoOperacion);
		Element leyenda = new Element("leyenda");
		leyenda.setText(encabezado.getLeyenda());
		Encabezado.addContent(leyenda);
		Element periodoDesde = new Element("periodoDesde");
		periodoDesde.setText(encabezado.getPeriodoDesde());
		Encabezado.addContent(periodoDesde);
		Element periodoHasta = new Element("periodoHasta");
		periodoHasta.setText(encabezado.getPeriodoHasta());
		Encabezado.addContent(periodoHasta);
		Element importeIeps = new Element("importeIeps");
		// Numbers become text by string concatenation, giving Java's default number text; for a
		// double, 16 becomes "16.0", which Double.parseDouble reads back in the reader.
		importeIeps.setText(encabezado.getImporteIeps()+"");
		Encabezado.addContent(importeIeps);
		Element porcentajeIeps = new Element("porcentajeIeps");
		porcentajeIeps.setText(encabezado.getPorcentajeIeps()+"");
		Encabezado.addContent(porcentajeIeps);
		Element importeSubtotal = new Element("importeSubtotal");
		importeSubtotal.setText(encabezado.getImporteSubtotal()+"");
		Encabezado.addContent(importeSubtotal);
		Element importeIva = new Element("importeIva");
		importeIva.setText(encabezado.getImporteIva()+"");
		Encabezado.addContent(importeIva);
		Element porcentajeIva = new Element("porcentajeIva");
		porcentajeIva.setText(encabezado.getPorcentajeIva()+"");
		Encabezado.addContent(porcentajeIva);
		Element importeRetencion = new Element("importeRetencion");
		importeRetencion.setText(encabezado.getImporteRetencion()+"");
		Encabezado.addContent(importeRetencion);
		Element porcentajeRetencion = new Element("porcentajeRetencion");
		porcentajeRetencion.setText(encabezado.getPorcentajeRetencion()+"");
		Encabezado.addContent(porcentajeRetencion);
		Element importeTotal = new Element("importeTotal");
		importeTotal.setText(encabezado.getImporteTotal()+"");
		Encabezado.addContent(importeTotal);
		Element importeTotalEnLetras = new Element("importeTotalEnLetras");
		importeTotalEnLetras.setText(encabezado.getImporteTotalEnLetras());
		Encabezado.addContent(importeTotalEnLetras);
		Element tipoCambio = new Element("tipoCambio");
		tipoCambio.setText(encabezado.getTipoCambio()+"");
		Encabezado.addContent(tipoCambio);
		Element moneda = new Element("moneda");
		moneda.setText(encabezado.getMoneda());
		Encabezado.addContent(moneda);
        // These tags come after moneda in the file, but order does not matter when reading back,
        // since the reader finds every tag by name.
        Element numerodecuenta = new Element("numerodecuenta");
        numerodecuenta.setText(encabezado.getNumeroDeCuenta());
        Encabezado.addContent(numerodecuenta);
        Element resumendecobranza = new Element("resumendecobranza");
        resumendecobranza.setText(encabezado.getResumenDeCobranza());
        Encabezado.addContent(resumendecobranza);
        Element saldo = new Element("saldo");
        saldo.setText(encabezado.getSaldo());
        Encabezado.addContent(saldo);
        Element addenda = new Element("addenda");
        addenda.setText(encabezado.getAddenda());
        Encabezado.addContent(addenda);
        Element regimenfiscal = new Element("regimenfiscal");
        regimenfiscal.setText(encabezado.getRegimenFiscal());
        Encabezado.addContent(regimenfiscal);
        Element lugarexpedicion = new Element("lugarexpedicion");
        lugarexpedicion.setText(encabezado.getLugarExpedicion());
        Encabezado.addContent(lugarexpedicion);
        Element numctapago = new Element("numctapago");
        numctapago.setText(encabezado.getNumCtaPago());
        Encabezado.addContent(numctapago);
        Element foliofiscalorig = new Element("foliofiscalorig");
        foliofiscalorig.setText(encabezado.getFolioFiscalOrig());
        Encabezado.addContent(foliofiscalorig);
        Element seriefoliofiscalorig = new Element("seriefoliofiscalorig");
        seriefoliofiscalorig.setText(encabezado.getSerieFolioFiscalOrig());
        Encabezado.addContent(seriefoliofiscalorig);
        Element fechafoliofiscalorig = new Element("fechafoliofiscalorig");
        fechafoliofiscalorig.setText(encabezado.getFechaFolioFiscalOrig());
        Encabezado.addContent(fechafoliofiscalorig);
        Element montofoliofiscalorig = new Element("montofoliofiscalorig");
        montofoliofiscalorig.setText(encabezado.getMontoFolioFiscalOrig()+"");
        Encabezado.addContent(montofoliofiscalorig);
        Element retencionisr = new Element("retencionisr");
        retencionisr.setText(encabezado.getRetencionISR()+"");
        Encabezado.addContent(retencionisr);
        
        Element Conceptos = new Element("Conceptos");
		// One Concepto is added per array entry, in array order. An empty array leaves Conceptos
		// with no children, which obtenerDetalleDeDOM later rejects with an exception.
		cNDetalle[] conceptos = cfd.detalle;
		for (int i=0;i<conceptos.length;i++)
		{
			Element Concepto = new Element("Concepto");

			Element posicion = new Element("posicion");
            posicion.setText(conceptos[i].getPosicion()+"");
            Concepto.addContent(posicion);
			Element codigo = new Element("codigo");
			codigo.setText(conceptos[i].getCodigo());
			Concepto.addContent(codigo);	        
			Element cantidad = new Element("cantidad");
            cantidad.setText(conceptos[i].getCantidad()+"");
            Concepto.addContent(cantidad);
			Element concepto = new Element("concepto");
			concepto.setText(conceptos[i].getConcepto());
			Concepto.addContent(concepto);	        
			Element notaL = new Element("notaL");
			notaL.setText(conceptos[i].getNotaL());
			Concepto.addContent(notaL);	        
			Element unidadMedida = new Element("unidadMedida");
			unidadMedida.setText(conceptos[i].getUnidadMedida());
			Concepto.addContent(unidadMedida);	        
			Element precioUnitario = new Element("precioUnitario");
            precioUnitario.setText(conceptos[i].getPrecioUnitario()+"");
            Concepto.addContent(precioUnitario);
			Element importePartida = new Element("importePartida");
            importePartida.setText(conceptos[i].getImportePartida()+"");
            Concepto.addContent(importePartida);
			Element pct_ieps = new Element("pct_ieps");
            pct_ieps.setText(conceptos[i].getPct_ieps()+"");
            Concepto.addContent(pct_ieps);
			Element ieps = new Element("ieps");
			ieps.setText(conceptos[i].getIeps()+"");
			Concepto.addContent(ieps);	        
			Element claveestacion = new Element("claveestacion");
			claveestacion.setText(conceptos[i].getClaveestacion());
			Concepto.addContent(claveestacion);	        
			Element numtarjeta = new Element("numtarjeta");
			numtarjeta.setText(conceptos[i].getNumtarjeta());
			Concepto.addContent(numtarjeta);	        
			Element fechahora = new Element("fechahora");
			fechahora.setText(conceptos[i].getFechahora());
			Concepto.addContent(fechahora);	        
			Element rfc = new Element("rfc");
			rfc.setText(conceptos[i].getRfc());
			Concepto.addContent(rfc);	        
			Element foliooperacion = new Element("foliooperacion");
			foliooperacion.setText(conceptos[i].getFoliooperacion());
			Concepto.addContent(foliooperacion);	        
			Element pct_iva = new Element("pct_iva");
            pct_iva.setText(conceptos[i].getPct_iva()+"");
            Concepto.addContent(pct_iva);
			Element iva = new Element("iva");
            iva.setText(conceptos[i].getIva()+"");
            Concepto.addContent(iva);
			Element precioPublico = new Element("precioPublico");
            precioPublico.setText(conceptos[i].getPrecioPublico()+"");
            Concepto.addContent(precioPublico);
			// The line total reuses the tag name importeTotal from the header. The two stay apart
			// because each sits under a different parent; only the Java variable name differs.
			Element importeTotalConcepto = new Element("importeTotal");
            importeTotalConcepto.setText(conceptos[i].getImporteTotal()+"");
            Concepto.addContent(importeTotalConcepto);
			Element noidentificacion = new Element("noidentificacion");
			noidentificacion.setText(conceptos[i].getNoIdentificacion());
			Concepto.addContent(noidentificacion);	        
			Element pedimento = new Element("pedimento");
			pedimento.setText(conceptos[i].getPedimento());
			Concepto.addContent(pedimento);	        
			Element fechapedimento = new Element("fechapedimento");
			fechapedimento.setText(conceptos[i].getFechaPedimento());
			Concepto.addContent(fechapedimento);	        
			Element aduana = new Element("aduana");
			aduana.setText(conceptos[i].getAduana());
			Concepto.addContent(aduana);	        
			
			Conceptos.addContent(Concepto);
			
		}
		
		// Header and lines are attached only after both are built, so Encabezado always precedes
		// Conceptos under the root.
		raiz.addContent(Encabezado);
		raiz.addContent(Conceptos);
	}

    
    /**
     * Writes the current tree to <repositorio>/enviosfallidos/<folioErp>.xml, creating the
     * directory when needed. It requires setParametros, setCFD and one of the creaObjetoDOM
     * methods beforehand. The file name comes from cfd's header folio, not from the tree.
     */
    void escribeArchivo() throws Exception
    {
    	String nombreArchivo = parametros.getProperty("repositorio") + File.separatorChar + "enviosfallidos";
    	File f = new File(nombreArchivo);
		// mkdirs also creates any missing parent directories. If it cannot create them, opening
		// the stream below throws FileNotFoundException.
		if (!f.isDirectory()){
    		f.mkdirs();
		}
    	// Example: repositorio "/data" and folio "A123", with the Unix separator, give
    	// /data/enviosfallidos/A123.xml.
    	nombreArchivo = nombreArchivo + File.separatorChar + cfd.encabezado.getFolioErp()+".xml";
		
        XMLOutputter out = new XMLOutputter();		
        // FileOutputStream truncates an existing file, so writing the same folio twice replaces
        // the earlier file.
        FileOutputStream file = new FileOutputStream(nombreArchivo);
        try
        {
            // Escribe BOM UTF-8 al inicio del archivo xml
            byte[] bom = {(byte) 0xEF,(byte)0xBB,(byte)0xBF};
            // The three-byte UTF-8 byte order mark goes first, followed by the XMLOutputter text,
            // which its default format encodes in UTF-8.
            file.write(bom);
          
            // A clone is wrapped because a JDOM element can belong to only one parent. After
            // creaObjetoDOM(String) the root is still attached to its parsed Document, and adding
            // it directly would throw; cloning also leaves raiz untouched.
            Document docComprobante = new Document((Element)raiz.clone());
            out.output(docComprobante, file);
            file.flush(); 
        }
        finally
        {
            // The stream is closed even when writing fails, and the exception still propagates to
            // the caller.
            file.close();
        }
    }
    
    /**
     * Loads a saved file and makes its root element the current tree; any parsing exception
     * propagates to the caller.
     */
    void creaObjetoDOM(String archivo) throws Exception
    {
		SAXBuilder builder = new SAXBuilder();
		// No resuelve entidades externas
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File xmlFile = new File(archivo);
 		// A missing or malformed file throws here, before raiz is assigned, so the previous tree
 		// stays in place.
 		Document document = builder.build(xmlFile);
    	raiz = document.getRootElement();
    }
    
    /**
     * Rebuilds a header from the first Encabezado child of the root and stores its folio in
     * folioERP for obtenerDetalleDeDOM. Text fields take the tag text as is, with null for any
     * absent tag; numeric fields start at zero and are parsed in one block.
     */
    cNEncabezado obtenerEncabezadoDeDOM() throws Exception
    {
    	cNEncabezado retorno = new cNEncabezado();
    	// getChildren matches direct children of the root only, so an Encabezado nested deeper is
    	// not found and the method throws.
    	List list = raiz.getChildren("Encabezado");
    	if (list.isEmpty())
    	{
    		throw new Exception("No se encontró encabezado del documento");
    	}
    	// Only the first Encabezado is read; any further ones are ignored.
    	Element encabezado = (Element)list.get(0);
    	double importeIeps = 0;	    	    	    	
    	double porcentajeIeps = 0;	    	    	    	
    	double importeSubtotal = 0;	    	    	    	
    	double importeIva = 0;	    	    	    	
    	double porcentajeIva = 0;	    	    	    	
    	double importeRetencion = 0;	    	    	    	
    	double porcentajeRetencion = 0;	    	    	    	
    	double importeTotal = 0;	    	    	    	
    	double tipoCambio = 0;	    	    	    	
        double montofoliofiscalorig = 0;
        double retencionisr = 0;
    	// All numeric parses share one try, so the first failure stops the rest. For example, if
    	// porcentajeIva is missing, getChildText returns null and parseDouble throws. importeIeps
    	// through importeIva then keep their parsed values, while porcentajeIva and every later
    	// amount stay 0. Empty text fails the same way with NumberFormatException.
    	try
    	{
	    	importeIeps = Double.parseDouble(encabezado.getChildText("importeIeps"));
	    	porcentajeIeps = Double.parseDouble(encabezado.getChildText("porcentajeIeps"));
	    	importeSubtotal = Double.parseDouble(encabezado.getChildText("importeSubtotal"));
	    	importeIva = Double.parseDouble(encabezado.getChildText("importeIva"));
	    	porcentajeIva = Double.parseDouble(encabezado.getChildText("porcentajeIva"));
	    	importeRetencion = Double.parseDouble(encabezado.getChildText("importeRetencion"));
	    	porcentajeRetencion = Double.parseDouble(encabezado.getChildText("porcentajeRetencion"));
	    	importeTotal = Double.parseDouble(encabezado.getChildText("importeTotal"));
	    	tipoCambio = Double.parseDouble(encabezado.getChildText("tipoCambio"));
	    	montofoliofiscalorig = Double.parseDouble(encabezado.getChildText("montofoliofiscalorig"));	    	
	    	retencionisr = Double.parseDouble(encabezado.getChildText("retencionisr"));	    	
    	}
    	catch (Exception e)
    	{
    		// The failure is only logged at info level and the method goes on, so the caller gets
    		// a header with zeroed amounts rather than an exception.
    		log.info("No se pudo leer alguno de los tags con importes: " + e.getMessage() );
    	}
    	retorno.setCia(encabezado.getChildText("cia"));
    	retorno.setTipoDocumento(encabezado.getChildText("tipoDocumento"));
    	retorno.setSerie(encabezado.getChildText("serie"));
    	retorno.setFolioSat(encabezado.getChildText("folioSat"));
    	// The folio is kept in the field as well as on the header, so the detail reader can copy
    	// it to each line.
    	folioERP = encabezado.getChildText("folioErp");
    	retorno.setFolioErp(folioERP);    	
    	retorno.setFechaCarga(encabezado.getChildText("fechaCarga"));
    	retorno.setFechaDocumento(encabezado.getChildText("fechaDocumento"));
    	retorno.setFormato(encabezado.getChildText("formato"));
    	retorno.setImpresora(encabezado.getChildText("impresora"));
    	retorno.setNumCliente(encabezado.getChildText("numCliente"));
    	retorno.setRfcCliente(encabezado.getChildText("rfcCliente"));
    	retorno.setNombreCliente(encabezado.getChildText("nombreCliente"));
    	retorno.setCalle(encabezado.getChildText("calle"));
    	retorno.setNumExterior(encabezado.getChildText("numExterior"));
    	retorno.setNumInterior(encabezado.getChildText("numInterior"));
    	retorno.setLocalidad(encabezado.getChildText("localidad"));
    	retorno.setColonia(encabezado.getChildText("colonia"));
    	retorno.setMunicipio(encabezado.getChildText("municipio"));
    	retorno.setEstado(encabezado.getChildText("estado"));
    	retorno.setPais(encabezado.getChildText("pais"));
    	retorno.setCodigoPostal(encabezado.getChildText("codigoPostal"));
    	retorno.setContacto(encabezado.getChildText("contacto"));
    	retorno.setTelefono(encabezado.getChildText("telefono"));
    	retorno.setEmail(encabezado.getChildText("email"));
    	retorno.setLogin(encabezado.getChildText("login"));
    	retorno.setClaveAddenda(encabezado.getChildText("claveAddenda"));
    	retorno.setEs(encabezado.getChildText("es"));
    	retorno.setClaveClientePemex(encabezado.getChildText("claveClientePemex"));
    	retorno.setNota(encabezado.getChildText("nota"));
    	retorno.setPos(encabezado.getChildText("pos"));
    	retorno.setTerminal(encabezado.getChildText("terminal"));
    	retorno.setFormaPago(encabezado.getChildText("formaPago"));
    	retorno.setTipoOperacion(encabezado.getChildText("tipoOperacion"));
    	retorno.setLeyenda(encabezado.getChildText("leyenda"));
    	retorno.setPeriodoDesde(encabezado.getChildText("periodoDesde"));
    	retorno.setPeriodoHasta(encabezado.getChildText("periodoHasta"));
    	retorno.setImporteIeps(importeIeps);
    	retorno.setPorcentajeIeps(porcentajeIeps);
    	retorno.setImporteSubtotal(importeSubtotal);
    	retorno.setImporteIva(importeIva);
    	retorno.setPorcentajeIva(porcentajeIva);
    	retorno.setImporteRetencion(importeRetencion);
    	retorno.setPorcentajeRetencion(porcentajeRetencion);
    	retorno.setImporteTotal(importeTotal);
    	retorno.setImporteTotalEnLetras(encabezado.getChildText("importeTotalEnLetras"));
    	retorno.setTipoCambio(tipoCambio);
    	retorno.setMoneda(encabezado.getChildText("moneda"));
    	retorno.setAddenda(encabezado.getChildText("addenda"));
    	retorno.setRegimenFiscal(encabezado.getChildText("regimenfiscal"));
    	retorno.setLugarExpedicion(encabezado.getChildText("lugarexpedicion"));
    	retorno.setNumCtaPago(encabezado.getChildText("numctapago"));
    	retorno.setFolioFiscalOrig(encabezado.getChildText("foliofiscalorig"));
    	retorno.setSerieFolioFiscalOrig(encabezado.getChildText("seriefoliofiscalorig"));
    	retorno.setFechaFolioFiscalOrig(encabezado.getChildText("fechafoliofiscalorig"));
    	retorno.setMontoFolioFiscalOrig(montofoliofiscalorig);
        retorno.setNumeroDeCuenta(encabezado.getChildText("numerodecuenta"));
        retorno.setResumenDeCobranza(encabezado.getChildText("resumendecobranza"));
        retorno.setSaldo(encabezado.getChildText("saldo"));
        retorno.setRetencionISR(retencionisr);
    	return retorno;   	
    }
    
    /**
     * Rebuilds the lines, in document order, from the Concepto children of the first Conceptos
     * element. It throws if that element is absent or has no Concepto children. Call it after
     * obtenerEncabezadoDeDOM, since each line takes folioERP from that call.
     */
    ArrayList<cNDetalle> obtenerDetalleDeDOM() throws Exception
    {
 		ArrayList<cNDetalle> retorno = new ArrayList<cNDetalle>();
    	List list = raiz.getChildren("Conceptos");
    	if (list.isEmpty())
    	{
    		throw new Exception("No se encontró nodo de Concepto del documento");
    	}
    	// A Conceptos element with no Concepto children, as written for a CFD with an empty detail
    	// array, is rejected here.
    	List children = ((Element)list.get(0)).getChildren("Concepto");
    	if (children.isEmpty())
    	{
    		throw new Exception("No se encontraron Conceptos del documento");
    	}
    	// Each Concepto gets a new cNDetalle and its own zeroed numbers, so a parse failure in one
    	// line does not carry values into the next.
    	Iterator iterator = children.iterator();
    	while (iterator.hasNext())
    	{
    		cNDetalle detalle = new cNDetalle();
    		Element partida = (Element)iterator.next();
    		
	    	int posicion = 0;
	    	double cantidad = 0;
	    	double precioUnitario = 0;
	    	double importePartida = 0;
	    	double pct_ieps = 0;
	    	double ieps = 0;
	    	double pct_iva = 0;
	    	double iva = 0;
	    	double precioPublico = 0;
	    	double importeTotal = 0;
	    	
    		// The first-failure rule of the header applies here too. For example, a line whose
    		// cantidad text is "abc" keeps its parsed posicion but gets cantidad and every later
    		// amount as 0, and the failure is only logged.
    		try
    		{
    			posicion = Integer.parseInt(partida.getChildText("posicion"));
    			cantidad = Double.parseDouble(partida.getChildText("cantidad"));
    			precioUnitario = Double.parseDouble(partida.getChildText("precioUnitario"));
    			importePartida = Double.parseDouble(partida.getChildText("importePartida"));
    			pct_ieps = Double.parseDouble(partida.getChildText("pct_ieps"));
    			ieps = Double.parseDouble(partida.getChildText("ieps"));
    			pct_iva = Double.parseDouble(partida.getChildText("pct_iva"));
    			iva = Double.parseDouble(partida.getChildText("iva"));
    			precioPublico = Double.parseDouble(partida.getChildText("precioPublico"));
    			importeTotal = Double.parseDouble(partida.getChildText("importeTotal"));
    		}
    		catch (Exception e)
    		{
    			log.info("No se pudo leer alguno de los tags de conceptos: "+ e.getMessage());
    		}
    		// folioERP is null here if obtenerEncabezadoDeDOM has not run on this instance;
    		// otherwise it holds the folio of the last header read.
    		detalle.setFolioERP(folioERP);
	    	detalle.setPosicion(posicion);
	    	detalle.setCodigo(partida.getChildText("codigo"));
	    	detalle.setCantidad(cantidad);
	    	detalle.setConcepto(partida.getChildText("concepto"));
	    	detalle.setNotaL(partida.getChildText("notaL"));
	    	detalle.setUnidadMedida(partida.getChildText("unidadMedida"));
	    	detalle.setPrecioUnitario(precioUnitario);
	    	detalle.setImportePartida(importePartida);
	    	detalle.setPct_ieps(pct_ieps);
	    	detalle.setIeps(ieps);
	    	detalle.setClaveestacion(partida.getChildText("claveestacion"));
	    	detalle.setNumtarjeta(partida.getChildText("numtarjeta"));
	    	detalle.setFechahora(partida.getChildText("fechahora"));
	    	detalle.setRfc(partida.getChildText("rfc"));
	    	detalle.setFoliooperacion(partida.getChildText("foliooperacion"));
	    	detalle.setPct_iva(pct_iva);
	    	detalle.setIva(iva);
	    	detalle.setPrecioPublico(precioPublico);
	    	detalle.setImporteTotal(importeTotal);
	    	detalle.setNoIdentificacion(partida.getChildText("noidentificacion"));
	    	detalle.setPedimento(partida.getChildText("pedimento"));
	    	detalle.setFechaPedimento(partida.getChildText("fechapedimento"));
	    	detalle.setAduana(partida.getChildText("aduana"));
	    	retorno.add(detalle);
    	}
    	return retorno;
    }
    
}
