/*
 * Builds, seals and records one CFD invoice. crearArchivo turns a CFD header and its detail lines
 * into a JDOM Comprobante tree, choosing schema version 2.0 or 2.2 from the document year. It runs
 * the matching XSLT to get the cadena original, signs that with the certificate's RSA key, and
 * writes the XML beside a PDF under the repository folder. It then replaces the database rows for
 * the ERP folio, advances the series folio, writes a status row, and queues client and e-mail work
 * on the helper objects passed in. setParametros must run before crearArchivo, because the output
 * and working folders come from those properties.
 */
package negocio;

import datos.Conexion;
import datos.cNCertificado;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sourceforge.javafpdf.Format;
import net.sourceforge.javafpdf.Orientation;

import org.apache.commons.ssl.PKCS8Key;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

import util.Base64Coder;

/**
 * Keeps only the properties between calls; every tree, formatter, stream and statement that
 * crearArchivo uses is local to one call.
 */
public class archivoXML {
	/**
	 * Namespace for the document elements. It holds the same URI as nsCFD2_2, so the year branch
	 * changes schemaLocation, the version attribute and the stylesheet, but not the namespace of
	 * the elements.
	 */
	public static final String nsCFD2_0 = "http://www.sat.gob.mx/cfd/2";
	public static final String nsCFD2_2 = "http://www.sat.gob.mx/cfd/2";
	/**
	 * Each schemaLocation value is a "namespace schema" pair. The EDOCTA path appends
	 * schemaLocationECC to the chosen pair with a space, which gives four tokens in one attribute.
	 */
	public static final String schemaLocationCFD2_0 = "http://www.sat.gob.mx/cfd/2 http://www.sat.gob.mx/sitio_internet/cfd/2/cfdv2.xsd";
	public static final String schemaLocationCFD2_2 = "http://www.sat.gob.mx/cfd/2 http://www.sat.gob.mx/sitio_internet/cfd/2/cfdv22.xsd";
	public static final String schemaLocationECC = "http://www.sat.gob.mx/ecc http://www.sat.gob.mx/sitio_internet/cfd/ecc/ecc.xsd";
	/**
	 * Configuration read by crearArchivo and creaArchivoPDF: 'repositorio' is the root of the
	 * output tree and 'directorioActual' is handed to every PDF writer. It is null until
	 * setParametros is called.
	 */
	private Properties parametros;
	
	/**
	 * Runs the whole pipeline for one document in a fixed order: header data, XML tree, cadena
	 * original, seal, addenda, files, database rows, then queues. Any exception from the signing,
	 * file or SQL steps propagates to the caller. Steps already done stay done, such as folders or
	 * files already written and rows already deleted.
	 */
	public void crearArchivo(CFD cfd, cNEmisor oNEmisor, cNSerie oNSerie, cNCertificado oNCertificado, 
			Conexion conexion, hiloClientes procesoClientes, hiloCorreo procesoCorreo) 
	throws Exception {
		// Output root, for example repositorio '/srv/repo' gives '/srv/repo/facturas'. The upload
		// branch later uses its parent folder.
		String carpetaPortal = parametros.getProperty("repositorio") + File.separator + "facturas";
		int decimales;
		// The client's receptores.proveedor value is read as the number of decimals. A missing
		// row, a non-numeric value or any query failure falls back to 2, and the next line also
		// maps 0 or a negative value to 2: '4' gives 4, 'x' gives 2, '0' gives 2. Single quotes in
		// the client number are doubled so the literal stays closed.
		try { decimales = Integer.parseInt(conexion.obtenerDato("select proveedor from receptores where csc = '" + cfd.encabezado.getNumCliente().replace("'", "''") + "'")); } catch (Exception e) { decimales = 2; }
		if (decimales <= 0) decimales = 2;
		cfd.encabezado.setDecimales(decimales);
		// Expected to start with a four-digit year. The year picks the schema version, and further
		// down its year, month and day name the output folder and file.
		String fechaDocumento = cfd.encabezado.getFechaDocumento();
		String stringCertificado = "";
		// Running IVA totals per rate, filled from detail lines and EDOCTA commission rows. They
		// are written out only in the EDOCTA branch of the Traslados section.
		double importeIva16 = 0.0d;
		double importeIva11 = 0.0d;
		int anio;
		try {
			// A date shorter than four characters or with a non-numeric start lands in the catch,
			// and the year of the run is used instead, e.g. 'ABCD-01-01'.
			anio = Integer.parseInt(fechaDocumento.substring(0, 4));
		}
		catch (Exception e) {
			System.out.println("Excepcion: " + e.getMessage());
			anio = Calendar.getInstance().get(Calendar.YEAR);
		}
		// Relative path, so the stylesheet file is looked up from the process working directory
		// when the transformer is built below.
		String cadenaOriginalXSLT = "xslt/";
		String ns, schemaLocation, version;
		// ns: nsCFD2_0 schemaLocation: schemaLocationCFD2_0 version: 2.0 cadenaOriginalXSLT: "cadenaoriginal_2_0.xsl"
		// ns: nsCFD2_2 schemaLocation: schemaLocationCFD2_2 version: 2.2 cadenaOriginalXSLT: "cadenaoriginal_2_2.xslt"
		if (anio <= 2011) {  // 2009 2010 2011
			ns = nsCFD2_0;
			schemaLocation = schemaLocationCFD2_0;
			version = "2.0";
			cadenaOriginalXSLT += "cadenaoriginal_2_0.xsl";
		}
		else { // 2012 2013 ...
			ns = nsCFD2_2;
			schemaLocation = schemaLocationCFD2_2;
			version = "2.2";
			cadenaOriginalXSLT += "cadenaoriginal_2_2.xslt";
		}
		Locale prefPaisMX = new Locale("es", "MX");
		// Both formatters use the es-MX locale. The amount pattern keeps at least two and at most
		// six decimals: 1250.5 becomes '1250.50' and 1.23456789 becomes '1.234568'.
		DecimalFormat myFormatterImporte = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
		myFormatterImporte.applyPattern("#0.00####");
		// Unit-price pattern for the fuel statement. It drops trailing zeros and keeps up to two
		// decimals: 21.5 stays '21.5', 20.0 becomes '20' and 21.456 becomes '21.46'.
		DecimalFormat myFormatterImporteEdocta = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
		myFormatterImporteEdocta.applyPattern("#0.##");
		// The elements are created empty here and filled below. They are attached near the end in
		// schema order (Emisor, Receptor, Conceptos, Impuestos, optional Complemento);
		// DomicilioFiscal, ExpedidoEn and Domicilio are nested under their parents before that.
		Element Comprobante = new Element("Comprobante", ns);
		Element Emisor = new Element("Emisor", ns);
		Element DomicilioFiscal = new Element("DomicilioFiscal", ns);
		Element ExpedidoEn = new Element("ExpedidoEn", ns);
		Element Receptor = new Element("Receptor", ns);
		Element Domicilio = new Element("Domicilio", ns);
		Element Conceptos = new Element("Conceptos", ns);
		Element Impuestos = new Element("Impuestos", ns);
		Element Traslados = new Element("Traslados", ns);
		Element Retenciones = new Element("Retenciones", ns);
		// Auxiliary days and reference come from this client's receptores row. Because of coalesce
		// with max, the reference is '' both when no row matches and when the column is null.
		cfd.encabezado.setAuxdias(conexion.obtenerDato("select ri from receptores where csc = '" + cfd.encabezado.getNumCliente().replace("'", "''") + "'"));
		cfd.encabezado.setReferencia(conexion.obtenerDato("select coalesce(max(referencia), '') from receptores where csc = '" + cfd.encabezado.getNumCliente().replace("'", "''") + "'"));
		Namespace xsiNS = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		Namespace ecc = Namespace.getNamespace("ecc", "http://www.sat.gob.mx/ecc");
		// The xsi prefix is declared on the root so the schemaLocation attribute below can use it.
		// EDOCTA documents also declare the ecc prefix, because their Complemento is built in that
		// namespace.
		Comprobante.addNamespaceDeclaration(xsiNS);
		if (cfd.encabezado.getFormato().equals("EDOCTA")) {
			schemaLocation += " " + schemaLocationECC;
			Comprobante.addNamespaceDeclaration(ecc);
		}
		Comprobante.setAttribute(new Attribute("schemaLocation", schemaLocation, xsiNS));
		Comprobante.setAttribute("version", version);
		// Optional attributes in this method are added only for non-null, non-empty values. A
		// blank field therefore leaves the attribute out instead of writing an empty one.
		if (cfd.encabezado.getSerie() != null && !cfd.encabezado.getSerie().equals("")) Comprobante.setAttribute("serie", cfd.encabezado.getSerie());
		Comprobante.setAttribute("folio", cfd.encabezado.getFolioSat());
		Comprobante.setAttribute("fecha", cfd.encabezado.getFechaDocumento());
		// Approval number and year are numbers, turned into text by appending an empty string.
		Comprobante.setAttribute("noAprobacion", oNSerie.getNumaprobacion() + "");
		Comprobante.setAttribute("anoAprobacion", oNSerie.getAnoaprobacion() + "");
		Comprobante.setAttribute("formaDePago", cfd.encabezado.getFormaPago());
		Comprobante.setAttribute("noCertificado", oNCertificado.getNoCertificado());
		if (!stringCertificado.equals("")) Comprobante.setAttribute("certificado", stringCertificado);
		Comprobante.setAttribute("metodoDePago", cfd.encabezado.getTipoOperacion());
		// Amounts go through the six-decimal formatter, so a subtotal of 1000 is written
		// '1000.00'.
		Comprobante.setAttribute("subTotal", myFormatterImporte.format(cfd.encabezado.getImporteSubtotal()));
		Comprobante.setAttribute("total", myFormatterImporte.format(cfd.encabezado.getImporteTotal()));
		// Series type 5 marks the document as egreso and every other type as ingreso. Both
		// database row builders repeat the same rule.
		Comprobante.setAttribute("tipoDeComprobante", (oNSerie.getTipocfd() == 5 ? "egreso" : "ingreso"));
		// Attributes added by version 2.2 are written only for years 2012 and later, matching the
		// version chosen above.
		if (anio >= 2012) {
			Comprobante.setAttribute("TipoCambio", myFormatterImporte.format(cfd.encabezado.getTipoCambio()));
			if (cfd.encabezado.getMoneda() != null && !cfd.encabezado.getMoneda().equals("")) Comprobante.setAttribute("Moneda", cfd.encabezado.getMoneda());
			// LugarExpedicion falls back in two steps: first the header value, then the series
			// municipality and state, then the issuer's. When both series fields are empty, the
			// joined text ', ' trims to ',', which is what the second test catches. The final
			// value is written back to the header so the cotizaciones row stores the same place
			// that was signed.
			String LugarExpedicion = cfd.encabezado.getLugarExpedicion().trim();
			if (LugarExpedicion == null || LugarExpedicion.equals("")) {
				LugarExpedicion = (oNSerie.getE_municipio() + ", " + oNSerie.getE_estado()).trim();
			}
			if (LugarExpedicion == null || LugarExpedicion.equals(",")) {
				LugarExpedicion = (oNEmisor.getMunicipio() + ", " + oNEmisor.getEstado()).trim();
			}
			Comprobante.setAttribute("LugarExpedicion", LugarExpedicion);
			cfd.encabezado.setLugarExpedicion(LugarExpedicion);
			if (cfd.encabezado.getNumCtaPago() != null && !cfd.encabezado.getNumCtaPago().equals("")) Comprobante.setAttribute("NumCtaPago", cfd.encabezado.getNumCtaPago());
			if (cfd.encabezado.getFolioFiscalOrig() != null && !cfd.encabezado.getFolioFiscalOrig().equals("")) Comprobante.setAttribute("FolioFiscalOrig", cfd.encabezado.getFolioFiscalOrig());
			if (cfd.encabezado.getSerieFolioFiscalOrig() != null && !cfd.encabezado.getSerieFolioFiscalOrig().equals("")) Comprobante.setAttribute("SerieFolioFiscalOrig", cfd.encabezado.getSerieFolioFiscalOrig());
			if (cfd.encabezado.getFechaFolioFiscalOrig() != null && !cfd.encabezado.getFechaFolioFiscalOrig().equals("")) Comprobante.setAttribute("FechaFolioFiscalOrig", cfd.encabezado.getFechaFolioFiscalOrig());
			// Only a positive original amount is written; zero or negative leaves the attribute
			// out.
			if (cfd.encabezado.getMontoFolioFiscalOrig() > 0) Comprobante.setAttribute("MontoFolioFiscalOrig", myFormatterImporte.format(cfd.encabezado.getMontoFolioFiscalOrig()));
		}
		//Emisor
		if (oNEmisor.getNombre() != null && !oNEmisor.getNombre().equals("")) Emisor.setAttribute("nombre", oNEmisor.getNombre());
		// The issuer's RFC and the mandatory fiscal address parts are set unconditionally. The
		// optional parts follow the non-empty rule.
		Emisor.setAttribute("rfc", oNEmisor.getRfc());
		DomicilioFiscal.setAttribute("calle", oNEmisor.getCalle());
		DomicilioFiscal.setAttribute("municipio", oNEmisor.getMunicipio());
		DomicilioFiscal.setAttribute("estado", oNEmisor.getEstado());
		DomicilioFiscal.setAttribute("pais", oNEmisor.getPais());
		DomicilioFiscal.setAttribute("codigoPostal", oNEmisor.getCp());
		if (oNEmisor.getNumexterior() != null && !oNEmisor.getNumexterior().equals("")) DomicilioFiscal.setAttribute("noExterior", oNEmisor.getNumexterior());
		if (oNEmisor.getNuminterior() != null && !oNEmisor.getNuminterior().equals("")) DomicilioFiscal.setAttribute("noInterior", oNEmisor.getNuminterior());
		if (oNEmisor.getColonia() != null && !oNEmisor.getColonia().equals("")) DomicilioFiscal.setAttribute("colonia", oNEmisor.getColonia());
		if (oNEmisor.getLocalidad() != null && !oNEmisor.getLocalidad().equals("")) DomicilioFiscal.setAttribute("localidad", oNEmisor.getLocalidad());
		if (oNEmisor.getReferencia() != null && !oNEmisor.getReferencia().equals("")) DomicilioFiscal.setAttribute("referencia", oNEmisor.getReferencia());
		Emisor.addContent(DomicilioFiscal);
		// ExpedidoEn attributes come from the series, not from the issuer.
		if (oNSerie.getE_calle() != null && !oNSerie.getE_calle().equals("")) ExpedidoEn.setAttribute("calle", oNSerie.getE_calle());
		if (oNSerie.getE_numexterior() != null && !oNSerie.getE_numexterior().equals("")) ExpedidoEn.setAttribute("noExterior", oNSerie.getE_numexterior());
		if (oNSerie.getE_numinterior() != null && !oNSerie.getE_numinterior().equals("")) ExpedidoEn.setAttribute("noInterior", oNSerie.getE_numinterior());
		if (oNSerie.getE_colonia() != null && !oNSerie.getE_colonia().equals("")) ExpedidoEn.setAttribute("colonia", oNSerie.getE_colonia());
		if (oNSerie.getE_localidad() != null && !oNSerie.getE_localidad().equals("")) ExpedidoEn.setAttribute("localidad", oNSerie.getE_localidad());
		if (oNSerie.getE_referencia() != null && !oNSerie.getE_referencia().equals("")) ExpedidoEn.setAttribute("referencia", oNSerie.getE_referencia());
		if (oNSerie.getE_municipio() != null && !oNSerie.getE_municipio().equals("")) ExpedidoEn.setAttribute("municipio", oNSerie.getE_municipio());
		if (oNSerie.getE_estado() != null && !oNSerie.getE_estado().equals("")) ExpedidoEn.setAttribute("estado", oNSerie.getE_estado());
		if (oNSerie.getE_cp() != null && !oNSerie.getE_cp().equals("")) ExpedidoEn.setAttribute("codigoPostal", oNSerie.getE_cp());
		// ExpedidoEn joins Emisor only when the series has a country. Without one, the attributes
		// set above are dropped along with the unattached element.
		if (oNSerie.getE_pais() != null && !oNSerie.getE_pais().equals("")) {
			ExpedidoEn.setAttribute("pais", oNSerie.getE_pais());
			Emisor.addContent(ExpedidoEn);
		}
		if (anio >= 2012) {
			// Regimes are stored as one '|'-separated string, and each trimmed piece becomes its
			// own RegimenFiscal element. 'Regimen A | Regimen B' gives two elements, and an empty
			// string gives one element with an empty Regimen.
			String[] regimenes = cfd.encabezado.getRegimenFiscal().split("\\|");
			for (int i = 0; i < regimenes.length; i++) {
				Element RegimenFiscal = new Element("RegimenFiscal", ns);
				RegimenFiscal.setAttribute("Regimen", regimenes[i].trim());
				Emisor.addContent(RegimenFiscal);
			}
		}
		//Receptor
		Receptor.setAttribute("rfc", cfd.encabezado.getRfcCliente());
		if (cfd.encabezado.getNombreCliente() != null && !cfd.encabezado.getNombreCliente().equals("")) Receptor.setAttribute("nombre", cfd.encabezado.getNombreCliente());
		// Country is the only receiver address part that is always written.
		Domicilio.setAttribute("pais", cfd.encabezado.getPais());
		if (cfd.encabezado.getCalle() != null && !cfd.encabezado.getCalle().equals("")) Domicilio.setAttribute("calle", cfd.encabezado.getCalle());
		if (cfd.encabezado.getNumExterior() != null && !cfd.encabezado.getNumExterior().equals("")) Domicilio.setAttribute("noExterior", cfd.encabezado.getNumExterior());
		if (cfd.encabezado.getNumInterior() != null && !cfd.encabezado.getNumInterior().equals("")) Domicilio.setAttribute("noInterior", cfd.encabezado.getNumInterior());
		if (cfd.encabezado.getColonia() != null && !cfd.encabezado.getColonia().equals("")) Domicilio.setAttribute("colonia", cfd.encabezado.getColonia());
		if (cfd.encabezado.getLocalidad() != null && !cfd.encabezado.getLocalidad().equals("")) Domicilio.setAttribute("localidad", cfd.encabezado.getLocalidad());
		if (cfd.encabezado.getMunicipio() != null && !cfd.encabezado.getMunicipio().equals("")) Domicilio.setAttribute("municipio", cfd.encabezado.getMunicipio());
		if (cfd.encabezado.getEstado() != null && !cfd.encabezado.getEstado().equals("")) Domicilio.setAttribute("estado", cfd.encabezado.getEstado());
		if (cfd.encabezado.getCodigoPostal() != null && !cfd.encabezado.getCodigoPostal().equals("")) Domicilio.setAttribute("codigoPostal", cfd.encabezado.getCodigoPostal());
		// One Concepto per detail line, in array order. cantidad is the plain double text, so 2 is
		// written '2.0', while prices and amounts go through the formatter.
		for (int indice = 0; indice < cfd.detalle.length; indice++){
			Element Concepto = new Element("Concepto", ns);
			Concepto.setAttribute("cantidad", cfd.detalle[indice].getCantidad() + "");
			if (cfd.detalle[indice].getUnidadMedida() != null && !cfd.detalle[indice].getUnidadMedida().equals("")) Concepto.setAttribute("unidad", cfd.detalle[indice].getUnidadMedida());
			Concepto.setAttribute("descripcion", cfd.detalle[indice].getConcepto().trim());
			Concepto.setAttribute("valorUnitario", myFormatterImporte.format(cfd.detalle[indice].getPrecioUnitario()));
			Concepto.setAttribute("importe", myFormatterImporte.format(cfd.detalle[indice].getImportePartida()));
			if (!cfd.detalle[indice].getNoIdentificacion().equals("")) Concepto.setAttribute("noIdentificacion", cfd.detalle[indice].getNoIdentificacion());
			// InformacionAduanera needs both the customs document number and its date. The customs
			// office name inside it is optional.
			if (!cfd.detalle[indice].getPedimento().equals("") && !cfd.detalle[indice].getFechaPedimento().equals("")) {
				Element InformacionAduanera = new Element("InformacionAduanera", ns);
				InformacionAduanera.setAttribute("numero", cfd.detalle[indice].getPedimento());
				InformacionAduanera.setAttribute("fecha", cfd.detalle[indice].getFechaPedimento());
				if (!cfd.detalle[indice].getAduana().equals("")) InformacionAduanera.setAttribute("aduana", cfd.detalle[indice].getAduana());
				Concepto.addContent(InformacionAduanera);
			}
			Conceptos.addContent(Concepto);
			// The IVA rate is cast to int before matching, so 16.0 counts toward the 16 total
			// while 15.99 matches no case. Rates other than 11 and 16 are not accumulated.
			switch ((int) cfd.detalle[indice].getPct_iva()) {
				case 0:
					 break;
				case 11: importeIva11 += cfd.detalle[indice].getIva();
						 break;
				case 16: importeIva16 += cfd.detalle[indice].getIva();
						 break;
			}
		}
		// For fuel statements, the collection summary is read as groups of five '|'-separated
		// fields: field 4 is the kind, field 2 the amount and field 1 a label. The -1 limit keeps
		// trailing empty fields, and the loop bound skips an incomplete last group.
		if (cfd.encabezado.getFormato().equalsIgnoreCase("EDOCTA")) {
			String[] partesResumen = cfd.encabezado.getResumenDeCobranza().split("\\|", -1);
			for (int i = 0; i + 4 < partesResumen.length; i+=5) {
				// A COMISION group becomes an extra Concepto with quantity 1 and unit 'No aplica'.
				// Thousands commas and minus signs are stripped before parsing, so '-1,250.00'
				// becomes 1250.0 and is written '1250.00'. Text that still fails to parse counts
				// as 0.
				if (partesResumen[i + 4].equalsIgnoreCase("COMISION")) {
					String importe = partesResumen[i + 2].replace(",", "").replace("-", "");
					double valor;
					try {
						valor = Double.parseDouble(importe);
					}
					catch (Exception e) {
						valor = 0.0d;
					}
					importe = myFormatterImporte.format(valor);
					Element Concepto = new Element("Concepto", ns);
					Concepto.setAttribute("cantidad", "1");
					Concepto.setAttribute("unidad", "No aplica");
					Concepto.setAttribute("descripcion", partesResumen[i + 4] + " (" + partesResumen[i + 1] + ")");
					Concepto.setAttribute("valorUnitario", importe);
					Concepto.setAttribute("importe", importe);
					Conceptos.addContent(Concepto);
				}
				// An IVACOMISION group adds its amount, cleaned the same way, to the 16 percent
				// total that the EDOCTA Traslados section writes.
				if (partesResumen[i + 4].equalsIgnoreCase("IVACOMISION")) {
					String importe = partesResumen[i + 2].replace(",", "").replace("-", "");
					double valor;
					try {
						valor = Double.parseDouble(importe);
					}
					catch (Exception e) {
						valor = 0.0d;
					}
					importeIva16 += valor;
				}
			}
		}
		// Total transferred tax is IEPS plus header IVA and is written only when positive. Total
		// withheld is IVA withholding plus ISR and is written whenever it is non-zero, which
		// includes a negative sum.
		double totalImpuestosTrasladados = cfd.encabezado.getImporteIeps() + cfd.encabezado.getImporteIva();
		double totalImpuestosRetenidos = cfd.encabezado.getImporteRetencion() + cfd.encabezado.getRetencionISR();
		if (totalImpuestosTrasladados > 0) Impuestos.setAttribute("totalImpuestosTrasladados", myFormatterImporte.format(totalImpuestosTrasladados));
		if (totalImpuestosRetenidos != 0.0d) {
			Impuestos.setAttribute("totalImpuestosRetenidos", myFormatterImporte.format(totalImpuestosRetenidos));
			// Each withholding gets its own Retencion element only when its own amount is
			// non-zero, so a total made of ISR alone yields a single ISR element.
			if (cfd.encabezado.getImporteRetencion() != 0.0d) {
				Element Retencion = new Element("Retencion", ns);
				Retencion.setAttribute("impuesto", "IVA");
				Retencion.setAttribute("importe", myFormatterImporte.format(cfd.encabezado.getImporteRetencion()));
				Retenciones.addContent(Retencion);
			}
			if (cfd.encabezado.getRetencionISR() != 0.0d) {
				Element Retencion = new Element("Retencion", ns);
				Retencion.setAttribute("impuesto", "ISR");
				Retencion.setAttribute("importe", myFormatterImporte.format(cfd.encabezado.getRetencionISR()));
				Retenciones.addContent(Retencion);
			}
		}
		// EDOCTA documents write IVA per rate from the accumulated 11 and 16 percent totals; every
		// other format writes one IVA element from the header amount and rate. Example: detail IVA
		// of 160.00 at rate 16 plus an IVACOMISION of 24.00 gives one Traslado with tasa 16 and
		// importe '184.00'.
		if (cfd.encabezado.getFormato().equals("EDOCTA")) {
			if (importeIva11 > 0.0d) {
				Element Traslado = new Element("Traslado", ns);
				Traslado.setAttribute("impuesto", "IVA");
				Traslado.setAttribute("tasa", "11");
				Traslado.setAttribute("importe", myFormatterImporte.format(importeIva11));
				Traslados.addContent(Traslado);
			}
			if (importeIva16 > 0.0d) {
				Element Traslado = new Element("Traslado", ns);
				Traslado.setAttribute("impuesto", "IVA");
				Traslado.setAttribute("tasa", "16");
				Traslado.setAttribute("importe", myFormatterImporte.format(importeIva16));
				Traslados.addContent(Traslado);
			}
		}
		else {
			if (cfd.encabezado.getImporteIva() > 0.0d) {
				Element Traslado = new Element("Traslado", ns);
				Traslado.setAttribute("impuesto", "IVA");
				Traslado.setAttribute("tasa", cfd.encabezado.getPorcentajeIva() + "");
				Traslado.setAttribute("importe", myFormatterImporte.format(cfd.encabezado.getImporteIva()));
				Traslados.addContent(Traslado);
			}
		}
		// IEPS is added for every format when positive, placed after the IVA entries.
		if (cfd.encabezado.getImporteIeps() > 0.0d) {
			Element Traslado = new Element("Traslado", ns);
			Traslado.setAttribute("impuesto", "IEPS");
			Traslado.setAttribute("tasa", cfd.encabezado.getPorcentajeIeps() + "");
			Traslado.setAttribute("importe", myFormatterImporte.format(cfd.encabezado.getImporteIeps()));
			Traslados.addContent(Traslado);
		}
		// Retenciones and Traslados are attached only when they hold at least one child, with
		// Retenciones first. An untaxed document therefore gets an Impuestos element with no
		// children.
		if (Retenciones.getChildren().size() > 0) Impuestos.addContent(Retenciones);
		if (Traslados.getChildren().size() > 0) Impuestos.addContent(Traslados);
		Receptor.addContent(Domicilio);
		Comprobante.addContent(Emisor);
		Comprobante.addContent(Receptor);
		Comprobante.addContent(Conceptos);
		Comprobante.addContent(Impuestos);
		// The fuel statement complement repeats each detail line with card, station, fuel,
		// operation folio and per-line taxes. It is wrapped in a Complemento element in the
		// document namespace.
		if (cfd.encabezado.getFormato().equals("EDOCTA")) {
			EstadoDeCuentaCombustible edocta = new EstadoDeCuentaCombustible(ecc);
			// The operation type is the fixed value 'Tarjeta' for every statement. The subtotal
			// and total use the six-decimal formatter.
			edocta.setTipoOperacion("Tarjeta");
			edocta.setNumeroDeCuenta(cfd.encabezado.getNumeroDeCuenta());
			edocta.setSubTotal(myFormatterImporte.format(cfd.encabezado.getImporteSubtotal()));
			edocta.setTotal(myFormatterImporte.format(cfd.encabezado.getImporteTotal()));
			for (int i = 0; i < cfd.detalle.length; i++) {
				beanConceptoEstadoDeCuentaCombustible beanConcepto = new beanConceptoEstadoDeCuentaCombustible();
				// Card number and station key may carry extra '|'-separated parts, and only the
				// first part is used, so '1234|A' gives '1234'.
				String[] tarjeta = cfd.detalle[i].getNumtarjeta().split("\\|");
				String[] estacion = cfd.detalle[i].getClaveestacion().split("\\|");
				beanConcepto.setIdentificador(tarjeta[0]);
				beanConcepto.setFecha(cfd.detalle[i].getFechahora());
				beanConcepto.setRfc(cfd.detalle[i].getRfc());
				beanConcepto.setClaveEstacion(estacion[0]);
				beanConcepto.setCantidad(cfd.detalle[i].getCantidad() + "");
				beanConcepto.setNombreCombustible(cfd.detalle[i].getConcepto());
				beanConcepto.setFolioOperacion(cfd.detalle[i].getFoliooperacion());
				// Unit price uses the short two-decimal pattern, while every other amount, tax
				// rates included, keeps the six-decimal one.
				beanConcepto.setValorUnitario(myFormatterImporteEdocta.format(cfd.detalle[i].getPrecioUnitario()));
				beanConcepto.setImporte(myFormatterImporte.format(cfd.detalle[i].getImportePartida()));
				beanConcepto.setTrasladoTasaIVA(myFormatterImporte.format(cfd.detalle[i].getPct_iva()));
				beanConcepto.setTrasladoImporteIVA(myFormatterImporte.format(cfd.detalle[i].getIva()));
				beanConcepto.setTrasladoTasaIEPS(myFormatterImporte.format(cfd.detalle[i].getPct_ieps()));
				beanConcepto.setTrasladoImporteIEPS(myFormatterImporte.format(cfd.detalle[i].getIeps()));
				// The statement object turns each line bean into an element and keeps the elements
				// in detail order.
				edocta.agregarConceptoEstadoDeCuentaCombustible(edocta.creaConceptoEstadoDeCuentaCombustible(beanConcepto));
			}
			Element Complemento = new Element("Complemento", ns);
			Complemento.addContent(edocta.getEstadoDeCuentaCombustible());
			Comprobante.addContent(Complemento);
		}
		// The Document wraps this same Comprobante element, so the seal and addenda added after
		// the transform still reach the written file.
		Document docComprobante = new Document(Comprobante);
		XMLOutputter out = new XMLOutputter();
		// One folder per year and month, taken from the document date: '2012-03-05' gives
		// '201203'. mkdir creates a single level, so the facturas folder must already exist; the
		// xml and pdf subfolders are made inside the new folder.
		File carpetafecha = new File(carpetaPortal + "/" + cfd.encabezado.getFechaDocumento().substring(0, 7).replace("-", ""));
		if (!carpetafecha.isDirectory()) carpetafecha.mkdir();
		File carpetaXML = new File(carpetafecha + "/xml");
		if (!carpetaXML.isDirectory()) carpetaXML.mkdir();
		File carpetaPDF = new File(carpetafecha + "/pdf");
		if (!carpetaPDF.isDirectory()) carpetaPDF.mkdir();
		// RFC_CFD_seriefolio_anomesdia.xml
		String nombreArchivoXML = oNEmisor.getRfc() + "_CFD_" + cfd.encabezado.getSerie() + cfd.encabezado.getFolioSat() + "_"
			+ cfd.encabezado.getFechaDocumento().substring(0, 10).replace("-", "") + ".xml";
		// With RFC 'R', serie 'A', folio '15' and date '2012-03-05', both names read
		// 'R_CFD_A15_20120305', ending in .xml or .pdf.
		String nombreArchivoPDF = oNEmisor.getRfc() + "_CFD_" + cfd.encabezado.getSerie() + cfd.encabezado.getFolioSat() + "_"
			+ cfd.encabezado.getFechaDocumento().substring(0, 10).replace("-", "") +".pdf";
		String rutaXML = carpetaXML + File.separator + nombreArchivoXML;
		String archivoPDF = carpetaPDF + File.separator + nombreArchivoPDF;
		TransformerFactory factory = TransformerFactory.newInstance();
		// The transform runs on the tree as it stands, before sello and any addenda are added.
		// Those two never enter the signed text, and moving either step above this would change
		// what gets signed.
		Transformer transformer = factory.newTransformer(new StreamSource(cadenaOriginalXSLT));
		JDOMSource source = new JDOMSource(docComprobante);
		JDOMResult result = new JDOMResult();
		transformer.transform(source, result);
		List resultList = result.getResult();
		// The cadena original is cut from the text of the first result item, from the first '||'
		// through the end of the last '||'. A result of ' ||2.2|A|15|...|| ' gives
		// '||2.2|A|15|...||'. If the text has no '||', indexOf returns -1 and substring throws.
		String cadenaOriginal = resultList.get(0).toString().substring(resultList.get(0).toString().indexOf("||"), resultList.get(0).toString().lastIndexOf("||") + 2);
		// The stored key bytes are an encrypted PKCS#8 key. PKCS8Key decrypts them with the
		// certificate password, and the plain PKCS#8 bytes become an RSA PrivateKey. A wrong
		// password or key type throws here, before the XML file is written.
		InputStream bis = new ByteArrayInputStream(oNCertificado.getLlavePrivadaBinaria());
		PKCS8Key key = new PKCS8Key(bis, oNCertificado.getPassword().toCharArray());
		PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(key.getDecryptedBytes());
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = kf.generatePrivate(privKeySpec);
		// The cadena original is encoded as UTF-8 and signed with SHA-1 over RSA. The Base64 text
		// of the signature becomes the sello attribute and is also stored on cfd and passed to the
		// PDF and database steps.
		Signature firma = Signature.getInstance("SHA1withRSA");
		firma.initSign(privateKey);
		Charset csets = Charset.forName("UTF-8");
		firma.update(csets.encode(cadenaOriginal));
		byte[] signature = firma.sign();
		String sellodigital = Base64Coder.encodeLines(signature, 0, signature.length, 172, "");
		Comprobante.setAttribute("sello", sellodigital);
		cfd.setSelloCFD(sellodigital);
		// Addenda text, when present, is parsed as XML and its root is appended after the seal, so
		// it is never part of the signed text. Only a literal first '<Addenda>' tag gets the
		// document namespace; a tag that carries attributes is left as it is.
		String addendaString = cfd.encabezado.getAddenda().trim();
		if (!addendaString.equals("")) {
			addendaString = addendaString.replaceFirst("<Addenda>", "<Addenda xmlns=\"" + ns + "\">");
			SAXBuilder builder = new SAXBuilder();
			// the addenda comes from outside; external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Reader lector = new StringReader(addendaString);
			Document doc = builder.build(lector);
			Element root = doc.getRootElement();
			// The root is cloned because it still belongs to the parsed document. The detached
			// copy can then be attached to Comprobante.
			Comprobante.addContent((Element)root.clone());
		}
		// Three fixed bytes are written ahead of the XMLOutputter output, both here and in the
		// upload copy.
		FileOutputStream file = new FileOutputStream(rutaXML);
		byte[] bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
		file.write(bom);
		out.output(docComprobante, file);
		file.flush();
		file.close();
		// A non-empty value in parametros row 8 turns on the upload branch and is also passed to
		// the PDF writers. An empty or blank value skips the branch.
		String servidorFTP = conexion.obtenerDato("select valor from parametros where cve_parm = 8").trim();
		if (servidorFTP.length() > 0) {
			// The upload folder sits beside facturas, inside the repository folder. It receives a
			// copy of the XML plus a script named after the ERP folio, e.g. '123.sql', whose text
			// is written in the platform default charset.
			File carpetaPortalFile = new File(carpetaPortal);
			File carpetaRaiz = carpetaPortalFile.getParentFile();
			File carpetaUpload = new File(carpetaRaiz.getPath() + File.separatorChar + "upload");
			if (!carpetaUpload.exists()) carpetaUpload.mkdir();
			file = new FileOutputStream(carpetaUpload.getPath() + File.separatorChar + nombreArchivoXML);
			file.write(bom);
			out.output(docComprobante, file);
			file.flush();
			file.close();
			String SQL = obtenerSQL(cfd, oNSerie, oNCertificado, oNEmisor, cadenaOriginal, sellodigital, nombreArchivoXML);
			file = new FileOutputStream(carpetaUpload.getPath() + File.separatorChar + cfd.encabezado.getFolioErp() + ".sql");
			file.write(SQL.getBytes());
			file.flush();
			file.close();
		}

		// The PDF is made after sealing so it can print the cadena original, seal and certificate
		// number.
		creaArchivoPDF(archivoPDF, oNEmisor, cfd, oNSerie, cadenaOriginal, sellodigital, oNCertificado.getNoCertificado(), servidorFTP);
		// Rows for this ERP folio are deleted from all three tables before the inserts, so
		// processing the same folio again replaces its records instead of adding rows beside them.
		borraDocumento(conexion, cfd.encabezado.getFolioErp());
		// The series counter is set to this document's folio, parsed as an int: '0015' stores 15.
		// A non-numeric folio throws before any insert runs.
		PreparedStatement pstFolio = conexion.con.prepareStatement("update folios set folio = ? where serie = ?");
		pstFolio.setInt(1, Integer.parseInt(cfd.encabezado.getFolioSat()));
		pstFolio.setString(2, cfd.encabezado.getSerie());
		pstFolio.execute();
		pstFolio.close();
		// The registry row, the header row and one detail row per line are inserted next, all
		// keyed by the ERP folio.
		insertIntoCotRegistros(conexion, cfd.encabezado, oNSerie, oNCertificado, oNEmisor, cadenaOriginal, sellodigital, nombreArchivoXML);
		insertIntoCotizaciones(conexion, cfd.encabezado);
		for (int indice = 0; indice < cfd.detalle.length; indice++){
			insertIntoDetalleCotizacion(conexion, cfd.detalle[indice]);
		}
		// Status 0 with its fixed message is written only after every earlier step has succeeded,
		// since any exception above leaves the method before reaching this point.
		PreparedStatement pstEstatus = conexion.con.prepareStatement("insert into conn_estatus (serie, folio, folioerp, estatus, mensaje)"
				+ " values (?, ?, ?, "
				+ "0, "
				+ "'Documento sellado exitosamente')");
		pstEstatus.setString(1, cfd.encabezado.getSerie());
		pstEstatus.setString(2, cfd.encabezado.getFolioSat());
		pstEstatus.setString(3, cfd.encabezado.getFolioErp());
		pstEstatus.execute();
		pstEstatus.close();
		// Client data and mail are handed to the helper objects passed in rather than handled
		// here. Mail is queued only when the header has an address, and it carries the XML and PDF
		// paths just written.
		actualizaCliente(procesoClientes, cfd.encabezado);
		if (cfd.encabezado.getEmail() != null && !cfd.encabezado.getEmail().equals("")) enviaCorreo(procesoCorreo, cfd.encabezado.getEmail(), rutaXML, archivoPDF, cfd.encabezado.getTipoDocumento(), cfd.encabezado.getNombreCliente(), oNEmisor, conexion, cfd.encabezado.getSerie(),
				cfd.encabezado.getFolioSat());
	}
	
	/**
	 * Copies the header's receiver fields, including contact, e-mail and addenda key, into a
	 * cNReceptores and passes it to procesoClientes.agregaReceptor. This method writes nothing to
	 * the database.
	 */
	private void actualizaCliente(hiloClientes procesoClientes, cNEncabezado conn_encabezado) {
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
	 * Inserts one detalle_cotizacion row for a line, through 28 bound parameters in column order.
	 * Concept and note are cut to 100 characters, st1 and stotal both receive the line amount, and
	 * imp_pu repeats the unit price. Positions 14, 15, 18 and 21 get fixed text constants, and txr
	 * gets the operation folio.
	 */
	private void insertIntoDetalleCotizacion(Conexion conexion, cNDetalle partida) throws SQLException {
		String sql = "insert into detalle_cotizacion ("
		+ "cve_cotizacion,"
		+ "num_referencia,"
		+ "cantidad,"
		+ "precio_publico,"
		+ "imp_partida,"
		+ "des_comentarios_partida,"
		+ "des_beneficios,"
		+ "des_unidadmedida,"
		+ "st1,"
		+ "stotal,"
		+ "imp_pu,"
		+ "posicion,"
		+ "estacion,"
		+ "sic,"
		+ "pemex,"
		+ "rfc,"
		+ "numtarjeta,"
		+ "placas,"
		+ "fechahora,"
		+ "txr,"
		+ "litros,"
		+ "pct_ieps,"
		+ "ieps,"
		+ "iva,"
		+ "noidentificacion,"
		+ "ia_documentoaduana,"
		+ "ia_fecha_expedicion,"
		+ "ia_aduana)"
		+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement pst = conexion.con.prepareStatement(sql);
		pst.setString(1, partida.getFolioERP());
		pst.setString(2, partida.getCodigo());
		pst.setDouble(3, partida.getCantidad());
		pst.setDouble(4, partida.getPrecioUnitario());
		pst.setDouble(5, partida.getImportePartida());
		pst.setString(6, partida.getConcepto().substring(0, Math.min(100, partida.getConcepto().length())));
		pst.setString(7, partida.getNotaL().substring(0, Math.min(100, partida.getNotaL().length())));
		pst.setString(8, partida.getUnidadMedida());
		pst.setDouble(9, partida.getImportePartida());
		pst.setDouble(10, partida.getImportePartida());
		pst.setDouble(11, partida.getPrecioUnitario());
		pst.setInt(12, partida.getPosicion());
		pst.setString(13, partida.getClaveestacion());
		pst.setString(14, "SIIC");
		pst.setString(15, "PEMEX");
		pst.setString(16, partida.getRfc());
		pst.setString(17, partida.getNumtarjeta());
		pst.setString(18, "PLACAS");
		pst.setString(19, partida.getFechahora());
		pst.setString(20, partida.getFoliooperacion());
		pst.setString(21, "LITROS");
		pst.setDouble(22, partida.getPct_ieps());
		pst.setDouble(23, partida.getIeps());
		pst.setDouble(24, partida.getIva());
		pst.setString(25, partida.getNoIdentificacion());
		pst.setString(26, partida.getPedimento());
		pst.setString(27, partida.getFechaPedimento());
		pst.setString(28, partida.getAduana());
		pst.execute();
		pst.close();
	}

	/**
	 * Inserts the cotizaciones header row. ind_cotizacioncerrada is the literal 'S' inside the
	 * SQL, so parameter 5 binds letras and 31 parameters cover the other 31 columns. The amount in
	 * words is cut to 100 characters, the collection summary goes to observaciones, and the IEPS
	 * rate and amount fill importeutilizado and importedevolucion.
	 */
	private void insertIntoCotizaciones(Conexion conexion, cNEncabezado encabezado) throws SQLException {
		String sql = "insert into cotizaciones ("
		+ "cve_cotizacion,"
		+ "cve_cliente,"
		+ "imp_total,"
		+ "imp_tc,"
		+ "ind_cotizacioncerrada,"
		+ "letras,"
		+ "imp_subtotal,imp_iva,"
		+ "imp_retencion,"
		+ "pct_iva,"
		+ "pct_retencion,"
		+ "condpago,"
		+ "serie,"
		+ "folio,"
		+ "nooperacion,"
		+ "importeutilizado,"
		+ "importedevolucion,clavepemex,es,nota,"
		+ "formato,"
		+ "addenda,"
		+ "leyenda,"
		+ "observaciones,"
		+ "saldo,"
		+ "regimenfiscal,"
		+ "lugarexpedicion,"
		+ "numctapago,"
		+ "foliofiscalorig,"
		+ "seriefoliofiscalorig,"
		+ "fechafoliofiscalorig,"
		+ "montofoliofiscalorig) values (?,?,?,?,'S',?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement pst = conexion.con.prepareStatement(sql);
		pst.setString(1, encabezado.getFolioErp());
		pst.setString(2, encabezado.getNumCliente());
		pst.setDouble(3, encabezado.getImporteTotal()); // importe total
		pst.setDouble(4, encabezado.getTipoCambio()); // tipo de cambio
		pst.setString(5, encabezado.getImporteTotalEnLetras().substring(0, Math.min(100, encabezado.getImporteTotalEnLetras().length()))); // importe con letra
		pst.setDouble(6, encabezado.getImporteSubtotal());  // importe subtotal
		pst.setDouble(7, encabezado.getImporteIva()); // importe impuestos
		pst.setDouble(8, encabezado.getImporteRetencion()); // importe retencion
		pst.setDouble(9, encabezado.getPorcentajeIva()); // porcentaje iva
		pst.setDouble(10, encabezado.getPorcentajeRetencion()); // porcentaje retencion
		pst.setString(11, encabezado.getFormaPago()); // condicion de pago
		pst.setString(12, encabezado.getSerie());
		pst.setString(13, encabezado.getFolioSat());
		pst.setString(14, encabezado.getTipoOperacion());
		pst.setDouble(15, encabezado.getPorcentajeIeps()); // porcentaje ieps
		pst.setDouble(16, encabezado.getImporteIeps()); // importe ieps
		pst.setString(17, encabezado.getClaveClientePemex());
		pst.setString(18, encabezado.getEs());
		pst.setString(19, encabezado.getNota());
		pst.setString(20, encabezado.getFormato());
		pst.setString(21, encabezado.getAddenda());
		pst.setString(22, encabezado.getLeyenda());
		pst.setString(23, encabezado.getResumenDeCobranza());
		pst.setString(24, encabezado.getSaldo());
		pst.setString(25, encabezado.getRegimenFiscal());
		pst.setString(26, encabezado.getLugarExpedicion());
		pst.setString(27, encabezado.getNumCtaPago());
		pst.setString(28, encabezado.getFolioFiscalOrig());
		pst.setString(29, encabezado.getSerieFolioFiscalOrig());
		pst.setString(30, encabezado.getFechaFolioFiscalOrig());
		pst.setDouble(31, encabezado.getMontoFolioFiscalOrig());
		pst.execute();
		pst.close();
	}

	/**
	 * Inserts the signed-document registry row. version, estado, cancelado and enviado are
	 * literals in the SQL ('2.2', '1', 'N', 'N'), which leaves 48 bound parameters from serie
	 * through numerocliente. The xml column receives the file name, not the XML content, and the
	 * folio is bound as an int, so '0015' stores 15.
	 */
	private void insertIntoCotRegistros(Conexion conexion, cNEncabezado encabezado, cNSerie oNSerie, cNCertificado oNCertificado, cNEmisor oNEmisor, String cadenaOriginal, 
			String sellodigital, String nombreArchivoXML) throws SQLException {
		String sql = "insert into cot_registros ("
		+ "version,"
		+ "serie,"
		+ "folio,"
		+ "fecha,"
		+ "noaprobacion,"
		+ "anoaprobacion,"
		+ "formadepago,"
		+ "nocertificado,"
		+ "subtotal,"
		+ "total,"
		+ "tipodecomprobante,"
		+ "emisorrfc,"
		+ "emisornombre,"
		+ " emisorcalle,"
		+ " emisornoexterior,"
		+ "emisornointerior,"
		+ "emisorcolonia,"
		+ "emisorlocalidad,"
		+ "emisorreferencia,"
		+ "emisormunicipio,"
		+ "emisorestado,"
		+ "emisorpais,"
		+ "emisorcodigopostal,"
		+ "expedidocalle,"
		+ "expedidonoexterior,"
		+ "expedidonointerior,"
		+ "expedidocolonia,"
		+ "expedidolocalidad,"
		+ "expedidoreferencia,"
		+ "expedidomunicipio,"
		+ "expedidoestado,"
		+ "expedidopais,"
		+ "expedidocodigopostal,"
		+ "receptorrfc,"
		+ "receptornombre,"
		+ "receptorcalle,"
		+ "receptornoexterior,"
		+ "receptornointerior,"
		+ "receptorcolonia,"
		+ "receptorlocalidad,"
		+ "receptormunicipio,"
		+ "receptorestado,"
		+ "receptorpais,"
		+ "receptorcodigopostal,"
		+ "cve_cotizacion,"
		+ "cadenaoriginal,"
		+ "sellodigital,"
		+ "xml,estado,cancelado,enviado,numerocliente)"
		+ " values ( '2.2',?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'1','N','N',?)";
		PreparedStatement pst = conexion.con.prepareStatement(sql);
		pst.setString(1, encabezado.getSerie());
		pst.setInt(2, Integer.parseInt(encabezado.getFolioSat()));
		pst.setString(3, encabezado.getFechaDocumento());
		pst.setInt(4, oNSerie.getNumaprobacion());
		pst.setString(5, oNSerie.getAnoaprobacion() + "");
		pst.setString(6, encabezado.getFormaPago());
		pst.setString(7, oNCertificado.getNoCertificado().trim());
		pst.setDouble(8, encabezado.getImporteSubtotal());
		pst.setDouble(9, encabezado.getImporteTotal());
		pst.setString(10, (oNSerie.getTipocfd() == 5 ? "egreso" : "ingreso"));
		pst.setString(11, oNEmisor.getRfc());
		pst.setString(12, oNEmisor.getNombre());
		pst.setString(13, oNEmisor.getCalle());
		pst.setString(14, oNEmisor.getNumexterior());
		pst.setString(15, oNEmisor.getNuminterior());
		pst.setString(16, oNEmisor.getColonia());
		pst.setString(17, oNEmisor.getLocalidad());
		pst.setString(18, oNEmisor.getReferencia());
		pst.setString(19, oNEmisor.getMunicipio());
		pst.setString(20, oNEmisor.getEstado());
		pst.setString(21, oNEmisor.getPais());
		pst.setString(22, oNEmisor.getCp());
		// Text is cut to column-sized prefixes before binding: 100 characters for the issued-at
		// street, numbers, colonia and localidad and for the receiver name and street; 30 for the
		// other place fields; 10 for receiver house numbers; 5 for postal codes, so '123456'
		// becomes '12345'.
		pst.setString(23, oNSerie.getE_calle().substring(0, Math.min(100, oNSerie.getE_calle().length())));
		pst.setString(24, oNSerie.getE_numexterior().substring(0, Math.min(100, oNSerie.getE_numexterior().length())));
		pst.setString(25, oNSerie.getE_numinterior().substring(0, Math.min(100, oNSerie.getE_numinterior().length())));
		pst.setString(26, oNSerie.getE_colonia().substring(0, Math.min(100, oNSerie.getE_colonia().length())));
		pst.setString(27, oNSerie.getE_localidad().substring(0, Math.min(100, oNSerie.getE_localidad().length())));
		pst.setString(28, oNSerie.getE_referencia().substring(0, Math.min(30, oNSerie.getE_referencia().length())));
		pst.setString(29, oNSerie.getE_municipio().substring(0, Math.min(30, oNSerie.getE_municipio().length())));
		pst.setString(30, oNSerie.getE_estado().substring(0, Math.min(30, oNSerie.getE_estado().length())));
		pst.setString(31, oNSerie.getE_pais().substring(0, Math.min(30, oNSerie.getE_pais().length())));
		pst.setString(32, oNSerie.getE_cp().substring(0, Math.min(5, oNSerie.getE_cp().length())));
		pst.setString(33, encabezado.getRfcCliente());
		pst.setString(34, encabezado.getNombreCliente().substring(0, Math.min(100, encabezado.getNombreCliente().length())));
		pst.setString(35, encabezado.getCalle().substring(0, Math.min(100, encabezado.getCalle().length())));
		pst.setString(36, encabezado.getNumExterior().substring(0, Math.min(10, encabezado.getNumExterior().length())));
		pst.setString(37, encabezado.getNumInterior().substring(0, Math.min(10, encabezado.getNumInterior().length())));
		pst.setString(38, encabezado.getColonia().substring(0, Math.min(30, encabezado.getColonia().length())));
		pst.setString(39, encabezado.getLocalidad().substring(0, Math.min(30, encabezado.getLocalidad().length())));
		pst.setString(40, encabezado.getMunicipio().substring(0, Math.min(30, encabezado.getMunicipio().length())));
		pst.setString(41, encabezado.getEstado().substring(0, Math.min(30, encabezado.getEstado().length())));
		pst.setString(42, encabezado.getPais().substring(0, Math.min(30, encabezado.getPais().length())));
		pst.setString(43, encabezado.getCodigoPostal().substring(0, Math.min(5, encabezado.getCodigoPostal().length())));
		pst.setString(44, encabezado.getFolioErp());
		pst.setString(45, cadenaOriginal);
		pst.setString(46, sellodigital);
		pst.setString(47, nombreArchivoXML);
		pst.setString(48, encabezado.getNumCliente());
		pst.execute();
		pst.close();
	}

	
	/**
	 * Chooses the PDF layout from the header formato by exact, case-sensitive match. Any other
	 * value, including a known one in different case, gets the default archivoPDF, which also
	 * receives the series type. EDOCTA is the only landscape layout; TICKET is the only one with a
	 * custom page size and a creaArchivo call that takes just the file name.
	 */
	private void creaArchivoPDF(String nombreArchivo, cNEmisor oNEmisor, CFD cfd, cNSerie oNSerie, 
			String cadenaOriginal, String selloDigital, String noCertificado, String servidorFTP) throws IOException {
		String carpetaActual = parametros.getProperty("directorioActual");
		String carpetaPortal = parametros.getProperty("repositorio") + File.separator + "facturas";
		if (cfd.encabezado.getFormato().equals("TECSIEN")) {
			archivoPDFTecsien pdf = new archivoPDFTecsien(Orientation.PORTRAIT, 2.8346457f, Format.LETTER);
			pdf.setCarpetaActual(carpetaActual);
			pdf.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
			pdf.creaArchivo(nombreArchivo, carpetaPortal, servidorFTP);
		}
		else if (cfd.encabezado.getFormato().equals("EDOCTA")) {
			archivoPDFEdoCta pdf = new archivoPDFEdoCta(Orientation.LANDSCAPE, 2.8346457f, Format.LETTER);
			pdf.setCarpetaActual(carpetaActual);
			pdf.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
			pdf.creaArchivo(nombreArchivo, carpetaPortal, servidorFTP);
		}
		else if (cfd.encabezado.getFormato().equals("ATIOHS")) {
			archivoPDFAtioHS pdf = new archivoPDFAtioHS(Orientation.PORTRAIT, 2.8346457f, Format.LETTER);
			pdf.setCarpetaActual(carpetaActual);
			pdf.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
			pdf.creaArchivo(nombreArchivo, carpetaPortal, servidorFTP);
		}
		else if (cfd.encabezado.getFormato().equals("ATIO")) {
			archivoPDFAtio pdf = new archivoPDFAtio(Orientation.PORTRAIT, 2.8346457f, Format.LETTER);
			pdf.setCarpetaActual(carpetaActual);
			pdf.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
			pdf.creaArchivo(nombreArchivo, carpetaPortal, servidorFTP);
		}
		else if (cfd.encabezado.getFormato().equals("TICKET")) {
			archivoPDFTicket pdf = new archivoPDFTicket(Orientation.PORTRAIT, 2.8346457f, new Format(354.3f, 1740.0f));
			pdf.setCarpetaActual(carpetaActual);
			pdf.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
			pdf.creaArchivo(nombreArchivo);
		}
		else if (cfd.encabezado.getFormato().equals("GUADALUPANA")) {
			archivoPDFGuadalupana pdf = new archivoPDFGuadalupana(Orientation.PORTRAIT, 2.8346457f, Format.LETTER);
			pdf.setCarpetaActual(carpetaActual);
			pdf.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
			pdf.creaArchivo(nombreArchivo, carpetaPortal, servidorFTP);
		}
		else if (cfd.encabezado.getFormato().equals("AUTOPRONTO")) {
			archivoPDFAutopronto pdf = new archivoPDFAutopronto(Orientation.PORTRAIT, 2.8346457f, Format.LETTER);
			pdf.setCarpetaActual(carpetaActual);
			pdf.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
			pdf.creaArchivo(nombreArchivo, carpetaPortal, servidorFTP);
		}
		else {
			archivoPDF pdf = new archivoPDF(Orientation.PORTRAIT, 2.8346457f, Format.LETTER);
			pdf.setCarpetaActual(carpetaActual);
			pdf.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
			pdf.creaArchivo(nombreArchivo, carpetaPortal, servidorFTP, oNSerie.getTipocfd());
		}
	}
	
	/**
	 * Deletes every row keyed by this ERP folio from cot_registros, cotizaciones and
	 * detalle_cotizacion, one statement per table. Deleting nothing is not an error.
	 */
	private void borraDocumento(Conexion conn, String folioErp) throws Exception {
		PreparedStatement pst = conn.con.prepareStatement("delete from cot_registros where cve_cotizacion = ?");
		pst.setString(1, folioErp);
		pst.execute();
		pst.close();
		pst = conn.con.prepareStatement("delete from cotizaciones where cve_cotizacion = ?");
		pst.setString(1, folioErp);
		pst.execute();
		pst.close();
		pst = conn.con.prepareStatement("delete from detalle_cotizacion where cve_cotizacion = ?");
		pst.setString(1, folioErp);
		pst.execute();
		pst.close();
	}

	/**
	 * Fills a cNCorreo with the recipient addresses, both file paths, the document type, the names
	 * and the issuer's address. It then reads the mail server settings one parametros row at a
	 * time and hands the message to procesoCorreo.agregarCorreo.
	 */
	private void enviaCorreo(hiloCorreo procesoCorreo, String correos, String rutaXML, String archivoPDF, String tipoDocumento, String nombreCliente, cNEmisor oNEmisor, Conexion conn, String serie, String folio) {
		cNCorreo oNCorreo = new cNCorreo();
		oNCorreo.setCorreos(correos);
		oNCorreo.setRutaXML(rutaXML);
		oNCorreo.setRutaPDF(archivoPDF);
		oNCorreo.setTipoDocumento(tipoDocumento);
		oNCorreo.setNombreCliente(nombreCliente);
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
		oNCorreo.setServidorDeCorreo(conn.obtenerDato("select valor from parametros where cve_parm = 3"));
		oNCorreo.setAutenticacionDeCorreo(conn.obtenerDato("select valor from parametros where cve_parm = 7"));
		oNCorreo.setUsuarioCorreo(conn.obtenerDato("select valor from parametros where cve_parm = 5"));
		oNCorreo.setCuentaCorreo(conn.obtenerDato("select valor from parametros where cve_parm = 4"));
		oNCorreo.setCorreos(correos);
		oNCorreo.setTipoServidor(conn.obtenerDato("select valor from parametros where cve_parm = 2"));
		oNCorreo.setPwdServidor(conn.obtenerDato("select valor from parametros where cve_parm = 6"));
		oNCorreo.setUsoDeTLS(conn.obtenerDato("select valor from parametros where cve_parm = 12"));
		oNCorreo.setSerie(serie);
		oNCorreo.setFolio(folio);
		procesoCorreo.agregarCorreo(oNCorreo);
	}
	
	/**
	 * Builds the text of the upload script as literal statements, one per line: a cot_registros
	 * insert with version '2.0', an update-or-insert of the client, a cotizaciones insert with
	 * fewer columns than the direct one, and one detalle_cotizacion insert per line. Every text
	 * value has its single quotes doubled, so it's becomes 'it''s'.
	 */
	private String obtenerSQL(CFD cfd, cNSerie oNSerie, cNCertificado oNCertificado, cNEmisor oNEmisor, String cadenaOriginal, String selloDigital, String nombreArchivoXML) {
		int anio;
		try {
			anio = Integer.parseInt(cfd.encabezado.getFechaDocumento().substring(0, 4));
		}
		catch (Exception e) {
			System.out.println("Excepcion: " + e.getMessage());
			anio = Calendar.getInstance().get(Calendar.YEAR);
		}
		double tipoDeCambio;
		// The exchange rate comes from the header only for years up to 2011; later documents
		// record 1.0 in imp_tc. The year is parsed the same way as in crearArchivo, with the
		// current year as fallback.
		if (anio <= 2011) tipoDeCambio = cfd.encabezado.getTipoCambio();
		else tipoDeCambio = 1.0d;
		String SQL = "";
		SQL += "insert into cot_registros (version, serie, folio, fecha, noaprobacion, anoaprobacion, formadepago, nocertificado,"
			+ "subtotal, total, tipodecomprobante, emisorrfc, emisornombre, emisorcalle, emisornoexterior, emisornointerior, "
			+ "emisorcolonia, emisorlocalidad, emisorreferencia, emisormunicipio, emisorestado, emisorpais, emisorcodigopostal, "
			+ "expedidocalle, expedidonoexterior, expedidonointerior, expedidocolonia, expedidolocalidad, expedidoreferencia, "
			+ "expedidomunicipio, expedidoestado, expedidopais, expedidocodigopostal, "
			+ "receptorrfc, receptornombre, receptorcalle, receptornoexterior,"
			+ "receptornointerior, receptorcolonia, receptorlocalidad, receptormunicipio, receptorestado, receptorpais, "
			+ "receptorcodigopostal, cve_cotizacion, cadenaoriginal, sellodigital, xml, estado, cancelado, enviado) values ('2.0', ";

		SQL += "'" + cfd.encabezado.getSerie().replace("'", "''") + "', ";
		// The folio is parsed to an int and appended without quotes, so '0015' is written 15.
		// Amounts are appended as Java double text, e.g. 1250.5 becomes 1250.5.
		SQL += Integer.parseInt(cfd.encabezado.getFolioSat()) + ", ";
		SQL += "'" + cfd.encabezado.getFechaDocumento().replace("'", "''") + "', ";
		SQL += oNSerie.getNumaprobacion() + ", ";
		SQL += "'" + oNSerie.getAnoaprobacion() + "', ";
		SQL += "'" + cfd.encabezado.getFormaPago().replace("'", "''") + "', ";
		SQL += "'" + oNCertificado.getNoCertificado().replace("'", "''") + "', ";
		SQL += cfd.encabezado.getImporteSubtotal() + ", ";
		SQL += cfd.encabezado.getImporteTotal() + ", ";
		SQL += "'" + (oNSerie.getTipocfd() == 5 ? "egreso" : "ingreso") + "', ";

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
		SQL += "'" + selloDigital.replace("'", "''") + "', ";
		SQL += "'" + nombreArchivoXML.replace("'", "''") + "', ";
		SQL += "'1','N','N')\n";
		SQL += "update receptores set ";
		SQL += "rfc='" + cfd.encabezado.getRfcCliente().replace("'", "''") + "',";
		SQL += "nombre='" + cfd.encabezado.getNombreCliente().replace("'", "''") + "',";
		SQL += "calle='" + cfd.encabezado.getCalle().replace("'", "''") + "',";
		SQL += "numexterior='" + cfd.encabezado.getNumExterior().replace("'", "''") + "',";
		SQL += "numinterior='" + cfd.encabezado.getNumInterior().replace("'", "''") + "',";
		SQL += "colonia='" + cfd.encabezado.getColonia().replace("'", "''") + "',";
		SQL += "localidad='" + cfd.encabezado.getLocalidad().replace("'", "''") + "',";
		SQL += "municipio='" + cfd.encabezado.getMunicipio().replace("'", "''") + "',";
		SQL += "estado='" + cfd.encabezado.getEstado().replace("'", "''") + "',";
		SQL += "pais='" + cfd.encabezado.getPais().replace("'", "''") + "',";
		SQL += "cp='" + cfd.encabezado.getCodigoPostal().replace("'", "''") + "',";
		SQL += "contacto='" + cfd.encabezado.getContacto().replace("'", "''") + "',";
		SQL += "email='" + cfd.encabezado.getEmail().replace("'", "''") + "',";
		SQL += "addenda='" + cfd.encabezado.getClaveAddenda().replace("'", "''") + "'";
		SQL += " where csc = '" + cfd.encabezado.getNumCliente().replace("'", "''") + "'\n";
		// In T-SQL, @@ROWCOUNT holds the number of rows touched by the previous statement, so the
		// insert runs only when no receptores row has this csc.
		SQL += "IF @@ROWCOUNT=0\n";
		SQL += "insert into receptores (rfc,";
		SQL += "nombre,";
		SQL += "calle,";
		SQL += "numexterior,";
		SQL += "numinterior,";
		SQL += "colonia,";
		SQL += "localidad,";
		SQL += "municipio,";
		SQL += "estado,";
		SQL += "pais,";
		SQL += "cp,";
		SQL += "contacto,";
		SQL += "email,";
		SQL += "addenda,";
		SQL += "csc) values (";
		SQL += "'" + cfd.encabezado.getRfcCliente().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getNombreCliente().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getCalle().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getNumExterior().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getNumInterior().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getColonia().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getLocalidad().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getMunicipio().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getEstado().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getPais().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getCodigoPostal().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getContacto().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getEmail().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getClaveAddenda().replace("'", "''") + "',";
		SQL += "'" + cfd.encabezado.getNumCliente().replace("'", "''") + "')\n";
		SQL += "insert into cotizaciones (cve_cotizacion,cve_cliente,imp_total,imp_tc,ind_cotizacioncerrada,letras,imp_subtotal,imp_iva,"
			+ "imp_retencion,pct_iva,pct_retencion,condpago,serie,folio,nooperacion,importeutilizado,importedevolucion,clavepemex,es,nota,"
			+ "formato,addenda) values ";
		SQL += "('" + cfd.encabezado.getFolioErp().replace("'", "''") + "',"; // cve_cotizacion
		SQL += "'" + cfd.encabezado.getNumCliente().replace("'", "''") + "',"; // cve_cliente
		SQL += cfd.encabezado.getImporteTotal()+ ","; //imp_total
		SQL += tipoDeCambio + ","; // imp_tc
		SQL += "'S',"; // ind_cotizacioncerrada
		SQL += "'" + cfd.encabezado.getImporteTotalEnLetras().replace("'", "''") + "',"; // letras
		SQL += cfd.encabezado.getImporteSubtotal() + ","; // imp_subtotal
		SQL += cfd.encabezado.getImporteIva() + ","; // imp_iva
		SQL += cfd.encabezado.getImporteRetencion() + ","; // imp_retencion
		SQL += cfd.encabezado.getPorcentajeIva() + ","; // pct_iva
		SQL += cfd.encabezado.getPorcentajeRetencion() + ","; // pct_retencion
		SQL += "'" + cfd.encabezado.getFormaPago().replace("'", "''") + "',"; // condpago
		SQL += "'" + cfd.encabezado.getSerie().replace("'", "''") + "',"; // serie
		SQL += "'" + cfd.encabezado.getFolioSat().replace("'", "''") + "',"; // folio
		SQL += "'" + cfd.encabezado.getTipoOperacion().replace("'", "''") + "',"; // nooperacion
		// The IEPS rate and amount fill importeutilizado and importedevolucion, the same mapping
		// insertIntoCotizaciones uses.
		SQL += cfd.encabezado.getPorcentajeIeps() + ","; // importeutilizado 
		SQL += cfd.encabezado.getImporteIeps() + ","; // importedevolucion
		SQL += "'" + cfd.encabezado.getClaveClientePemex().replace("'", "''") + "',"; // clavepemex
		SQL += "'" + cfd.encabezado.getEs().replace("'", "''") + "',"; // es
		SQL += "'" + cfd.encabezado.getNota().replace("'", "''") + "',"; // nota
		SQL += "'" + cfd.encabezado.getFormato().replace("'", "''") + "',"; // formato
		SQL += "'" + cfd.encabezado.getAddenda().replace("'", "''") + "')\n"; // addenda
		// Detail lines get only twelve columns here. Concept and note are cut to 100 characters
		// before quotes are doubled, so the cut applies to the real text and the stored value
		// stays within 100 characters.
		for (int x = 0; x < cfd.detalle.length; x++) {
			SQL += "insert into detalle_cotizacion (cve_cotizacion,num_referencia,cantidad,precio_publico,imp_partida,des_comentarios_partida,"
				+ "des_beneficios,des_unidadmedida,st1,stotal,imp_pu,posicion) values ";
			SQL += "('" + cfd.detalle[x].getFolioERP().replace("'", "''") + "',"; 		// cve_cotizacion,
			SQL += "'" + cfd.detalle[x].getCodigo().replace("'", "''") + "',"; 	// num_referencia,
			SQL += cfd.detalle[x].getCantidad() + ","; 	// cantidad,
			SQL += cfd.detalle[x].getPrecioUnitario() + ","; 	// precio_publico,
			SQL += cfd.detalle[x].getImportePartida() + ","; 		// imp_partida,
			SQL += "'" + cfd.detalle[x].getConcepto().substring(0, Math.min(100, cfd.detalle[x].getConcepto().length())).replace("'", "''") + "',"; 		// des_comentarios_partida,
			SQL += "'" + cfd.detalle[x].getNotaL().substring(0, Math.min(100, cfd.detalle[x].getNotaL().length())).replace("'", "''") + "',"; 	// des_beneficios,
			SQL += "'" + cfd.detalle[x].getUnidadMedida().replace("'", "''") + "',"; 	// des_unidadmedida,
			SQL += cfd.detalle[x].getImportePartida() + ","; 		// st1,
			SQL += cfd.detalle[x].getImportePartida() + ","; 		// stotal,
			SQL += cfd.detalle[x].getPrecioUnitario()+ ","; 	// imp_pu,
			SQL += cfd.detalle[x].getPosicion() + ")\n"; 			// posicion
		}
		return SQL;
	}
	/**
	 * Must be called before crearArchivo. The field keeps the reference passed in, so later
	 * changes to that Properties object are seen by the next call.
	 */
	void setParametros(Properties parametros) {
		this.parametros = parametros;
	}
}
