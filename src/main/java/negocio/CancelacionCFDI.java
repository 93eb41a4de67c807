/*
 * Builds a cancellation request for one fiscal document, signs it with the issuer's certificate
 * and key, sends it to a SOAP service, and acts on the acknowledgment. generaXML makes the
 * unsigned request from database values, and cancela signs it, wraps it in a request template,
 * sends it, stores the acknowledgment and reads each folio status. By status, cancela marks the
 * record as cancelled, emails the customer, writes an SQL file for upload, or inserts a row into
 * the errores table. The package-private setters and setRutaUpload must run before cancela, which
 * reads their fields without checking them.
 */
package negocio;

import datos.Conexion;
import datos.cNCertificado;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.ssl.PKCS8Key;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the data for one document cancellation; serie, folioSat and fechaCancelacion are fixed by
 * the constructor and used in messages, error rows and file names.
 */
public class CancelacionCFDI {

	// pruebas
	public static final int ambientePruebas = 1;
	// Produccion
	public static final int ambienteProduccion = 2;
	// Desarrollo
	public static final int ambienteDesarrollo = 3;

	/**
	 * Service endpoints; cancela picks one of these three from its ambiente argument.
	 */
	public final static String hostURLDEV = "http://dev-master.example:8443/GeneraCertificadosEstacionWs/services/ParseStringXml?wsdl";
	public final static String hostURLTEST = "http://cancelacion-pruebas.example/service/cancelarCFDI.php?wsdl";
	public final static String hostURL = "https://www.timbrado.example:8443/GeneraCertificadosEstacionWs/services/ParseStringXml?wsdl";
	
	/**
	 * Series and SAT folio, joined into the email subject, error descriptions and saved
	 * acknowledgment names.
	 */
	private String serie;
	private String folioSat;
	/**
	 * Date of the cancelled document; its first seven characters, with hyphens removed, name the
	 * monthly log folder (YYYY-MM... becomes YYYYMM).
	 */
	private String fechaCancelacion;
	/**
	 * Acknowledgment text taken from the service reply, kept so callers can read it after cancela
	 * returns.
	 */
	private String strAcuse;
	/**
	 * Recipient list, separated by semicolons, passed to the mail object when status 201 is
	 * returned.
	 */
	private String correos;
	/**
	 * Folder for the SQL file written when an FTP server is configured.
	 */
	private String rutaUpload;
	/**
	 * Base folder holding the request template, the saved outgoing request and the logs subfolder.
	 */
	private String directorioActual;
	/**
	 * Supplies the DER certificate bytes, the encrypted PKCS#8 key bytes and its password for
	 * signing.
	 */
	private cNCertificado certificado;
	private static Logger log = Logger.getLogger(CancelacionCFDI.class);
	/**
	 * Configuration read by key: mail.smtp.* settings, capasegura, mailer and servidorFTP.
	 */
	private Properties parametros;
	private cNEmisor emisor;
	public void setRutaUpload(String rutaUpload) {
		this.rutaUpload = rutaUpload;
	}

	public String getStrAcuse() {
		return strAcuse;
	}

	public void setStrAcuse(String strAcuse) {
		this.strAcuse = strAcuse;
	}
	/**
	 * Also loads log4j settings from the classpath; any failure there is printed and does not stop
	 * construction.
	 */
	public CancelacionCFDI(String serie, String folioSat, String fechaCancelacion) {
		this.serie = serie;
		this.folioSat = folioSat;
		this.fechaCancelacion = fechaCancelacion;
		try{
			Properties props= new Properties();
			props.load(this.getClass().getResourceAsStream("/interfaz/log4j.properties"));
			PropertyConfigurator.configure(props);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the unsigned cancellation XML for one folio by string concatenation. The UUID comes
	 * from cot_registros by folioERP, and an empty string is used when no row or an error occurs,
	 * which leaves the UUID element empty. The issuer RFC is read from the emisores row with
	 * csc=1. Only '&' is escaped, so the RFC attribute stays well formed if it contains that
	 * character. The fecha value is inserted as given, and the UUID is uppercased.
	 */
	public String generaXML(Conexion conexion,String folioERP,String fecha,String carpeta){
		String uuid=obtenerDatoConParametro(conexion, "select uuid from cot_registros where cve_cotizacion = ?", folioERP);
		String rfc=conexion.obtenerDato("select rfc from emisores where csc=1");
		rfc = rfc.replace("&", "&amp;");

		String xmlString=""+
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						"<Cancelacion xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
						"xmlns=\"http://cancelacfd.sat.gob.mx\" " +
						"Fecha=\""+fecha+"\" RfcEmisor=\""+rfc+"\">"+

						"<Folios>"+
							"<UUID>"+uuid.toUpperCase()+"</UUID>"+
						"</Folios>"+
						"</Cancelacion>";
		return xmlString;
	}

	/**
	 * Signs xmlString, writes it and sends it inside the request template, then handles the reply.
	 * It returns true only when every Folios node reports status 201. It returns false when the
	 * acknowledgment has no Folios node or any folio has another status, including 202, although
	 * 202 still updates the record. Parsing, signing, file and network failures propagate as
	 * exceptions. Database failures do not propagate, because ejecutarSentencia logs and swallows
	 * them.
	 */
	public boolean cancela(String xmlString, String carpeta, String folioERP, int ambiente, Conexion conexion) throws Exception {
		// Firma envuelta: digest SHA1, transformacion enveloped y canonicalizacion inclusiva
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// An empty URI references the whole document, and the enveloped transform removes the
		// Signature element itself before digesting.
		Reference ref = fac.newReference("", fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),
				Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null)),
				null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null),
				Collections.singletonList(ref));

		// El certificado del emisor va en el KeyInfo
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificado.getCertificadoBinario()));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		List<Object> x509Content = new ArrayList<>();
		// KeyInfo carries both the issuer name with serial number and the full certificate.
		x509Content.add(kif.newX509IssuerSerial(cert.getIssuerDN().getName(), cert.getSerialNumber()));
		x509Content.add(cert);
		X509Data xd = kif.newX509Data(x509Content);
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for signing and for the getElementsByTagNameNS lookups
		// below; the same factory also parses the service reply.
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmlString)));

		InputStream bis = new ByteArrayInputStream(certificado.getLlavePrivadaBinaria());
		// Decrypts the PKCS#8 key with the certificate password; the plain bytes are then turned
		// into an RSA private key.
		PKCS8Key key = new PKCS8Key(bis, certificado.getPassword().toCharArray());
		PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(key.getDecryptedBytes());
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = kf.generatePrivate(privKeySpec);

		// Using the root element as parent appends the Signature as the root's last child, giving
		// the enveloped form.
		DOMSignContext dsc = new DOMSignContext(privateKey, doc.getDocumentElement());

	    XMLSignature signature = fac.newXMLSignature(si, ki);
	    signature.sign(dsc);

		// The signed request is kept as cancelacion_<folioERP>.xml in carpeta and read back just
		// below.
		OutputStream os = new FileOutputStream(carpeta+File.separatorChar+"cancelacion_"+folioERP+".xml");
		// Output the resulting document.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(os));
		os.close();
		//Ahora tomar xml a enviar, hacer el soap y Enviar
		Document docPeticion=dbf.newDocumentBuilder().parse(directorioActual+File.separatorChar+"enviaAcuseCancelacion.xml");
		Element root = docPeticion.getDocumentElement();
		String strArchivoCancelacion = convertXMLFileToString(carpeta+File.separatorChar+"cancelacion_"+folioERP+".xml");
		Node mensajeXml = root.getElementsByTagNameNS("http://edifact.com.mx/xsd", "mensajeXml").item(0);
		// The signed XML is stored as text, so its markup is escaped when the request is
		// serialized.
		mensajeXml.setTextContent(strArchivoCancelacion);
		//Guardar el xml que enviaré
		TransformerFactory tranFactory = TransformerFactory.newInstance();
		Transformer aTransformer = tranFactory.newTransformer();
		Source src = new DOMSource(docPeticion);
		// Writes a copy of the outgoing request into directorioActual before it is sent.
		Result dest = new StreamResult(new File(directorioActual+File.separatorChar+"xmlFileName.xml"));
		aTransformer.transform(src, dest);
		// Servicio segun el ambiente
		String swURL=hostURLTEST;
		if(ambiente==ambientePruebas){
			swURL=hostURLTEST;
		}
		if(ambiente==ambienteProduccion){
			swURL=hostURL;
		}
		if(ambiente==ambienteDesarrollo){
			swURL=hostURLDEV;
		}
		
		SimpleGenericHTTPSoapClient soapClient = new SimpleGenericHTTPSoapClient(swURL);
		// Removes a literal leading "null" from the reply so the rest parses as XML.
		String strCancelacion = soapClient.sendSOAPMessage(docPeticion).replaceFirst("^null", "");
		//Analizar el acuse xml
		Document acuse = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(strCancelacion)));
		//obtener return
		Node nodeReturn = acuse.getElementsByTagNameNS("http://edifact.com.mx/xsd", "return").item(0);
		// The return element holds the acknowledgment as text, which is saved and then parsed
		// again as its own document.
		strCancelacion=nodeReturn.getTextContent();
		//guardar acuse
		os = new FileOutputStream(carpeta+File.separatorChar+"acuseCancelacion_"+folioERP+".xml");
		os.write(strCancelacion.getBytes());
		os.close();
		//devolver acuseXML
		setStrAcuse(strCancelacion);
		Document docAcuse = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(strCancelacion)));

		// Lookup is by plain tag name, so Folios, UUID, EstatusUUID and Error are matched without
		// namespace.
		NodeList nlFolios=docAcuse.getElementsByTagName("Folios");
		String UUIDCancelado="";
		int estatusUUID=0;
		boolean retorno=true;
		//si no hay nodes folios entonces hay errores
		if(nlFolios.getLength()==0){
			NodeList errores=docAcuse.getElementsByTagName("Error");
			String textoError="";
			if(errores.getLength()>0){
				textoError = "\n";
				textoError+=errores.item(0).getTextContent();
			}
			ejecutarSentencia(conexion, "insert into errores (folioerp,serie,foliosat,fechadocumento,codigoerror,descripcionerror) values (?,?,?,?,?,?)",
								folioERP, serie, folioSat, fechaCancelacion, Integer.valueOf(estatusUUID), "Ha habido un error al cancelar el cfdi "+serie+" "+folioSat+textoError);
			int existenciaDeArchivos=0;
			String nombreArchivo="acuseCancelacion_"+serie+"-"+folioSat;
			String nombreBase=nombreArchivo;
			// Creates logs/YYYYMM under directorioActual, with parents, when it is missing.
			File carpetaLogs=new File(directorioActual+File.separatorChar+"logs"+File.separatorChar+fechaCancelacion.substring(0, 7).replace("-",""));
			if (!carpetaLogs.exists()){
				carpetaLogs.mkdirs();
			}
			File f = new File(carpetaLogs.getPath()+File.separatorChar+nombreArchivo+".xml");
			// Finds a free name: for serie A and folio 123 it tries acuseCancelacion_A-123.xml,
			// then acuseCancelacion_A-123(1).xml, (2), and so on.
			while(f.exists()){
				nombreArchivo=nombreBase+"("+(++existenciaDeArchivos)+")";
				f = new File(carpetaLogs.getPath()+File.separatorChar+nombreArchivo+".xml");
			}
			FileOutputStream file = new FileOutputStream(carpetaLogs.getPath()+File.separatorChar+nombreArchivo+".xml");
			file.write(strCancelacion.getBytes());
			file.flush();
			file.close();
			//Escribir archivo de log
			FileWriter fstream = new FileWriter(carpetaLogs.getPath()+File.separatorChar+"log.txt",true);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("Error al cancelar. El acuse recibido es guardado con el nombre: "+
						nombreArchivo+".xml"+"\r\n");
			out.close();
			return false;
		} else {
			for(int x=0;x<nlFolios.getLength();x++){
				Node nodeFolios = nlFolios.item(x);
				// Reads the UUID and EstatusUUID children of this Folios node; a missing child
				// leaves the value from the previous node in place.
				for(int y=0;y<nodeFolios.getChildNodes().getLength();y++) {
					String nombreNodo = nodeFolios.getChildNodes().item(y).getNodeName();
					if (nombreNodo.equals("UUID")){
						UUIDCancelado=nodeFolios.getChildNodes().item(y).getTextContent();
					}
					if (nombreNodo.equals("EstatusUUID")){
						// A status that is not an integer throws NumberFormatException out of
						// cancela.
						estatusUUID=Integer.parseInt(nodeFolios.getChildNodes().item(y).getTextContent());
					}
				}
				String mensaje = "";
				switch (estatusUUID) {
				case 201: // Cancelado
					// Marks the record as cancelled and stores the acknowledgment text, matched by
					// UUID.
					ejecutarSentencia(conexion, "update cot_registros set cancelado = 'C', estado='0',xml_cancelado=? where uuid = ?", strCancelacion, UUIDCancelado);
					//Enviar Email
					String temporal = parametros.getProperty("mail.smtp.host");
					// An empty mail.smtp.host disables the email; the key must still be present,
					// because a null value would fail on equals.
					if (!temporal.equals("")){
						cNCorreo objCorreo = crearCNCorreo();
						objCorreo.setCorreos(correos);
						try{
							enviarCorreoCancelacion(objCorreo);
						}catch(Exception e){
							String sql = "insert into errores (folioerp,serie,foliosat,fechadocumento,codigoerror,descripcionerror) values (?,?,?,?,?,?)";
							try{
								PreparedStatement pst=conexion.con.prepareStatement(sql);
								// Code 9 marks a mail failure. The description is cut to at most
								// 249 characters, and this does not change the return value.
								mensaje = "No se pudo enviar correo de Cancelación del documento "+ serie +" "+ folioSat+":\n" + e.getMessage();
								pst.setString(1, folioERP);
								pst.setString(2, serie);
								pst.setString(3, folioSat);
								pst.setString(4, fechaCancelacion);
								pst.setInt(5, 9);
								pst.setString(6, mensaje.substring(0,Math.min(249,mensaje.length())));
								pst.execute();
								pst.close();
								log.info("Error al enviar correo de cancelación:\n" + e.getMessage());
							}catch(Exception ex){
								log.info("Imposible insertarError:\n" + ex.getMessage());
							}
						}
					}
					//guardar para ftp
					
					temporal = parametros.getProperty("servidorFTP");
					if (!temporal.equals("")){
						// Doubles single quotes in the UUID so it stays a valid SQL string literal
						// in the generated statement.
						String SQL="update cot_registros set estado='0',cancelado = 'C' where uuid = '"+UUIDCancelado.replace("'","''")+"'";
						File ruta=new File(rutaUpload);
						if(!ruta.isDirectory()){
							// mkdir creates only the last folder level, so the parent of
							// rutaUpload must already exist.
							ruta.mkdir();
						}
						// Writes one statement to <folioERP>_cancelacion.sql; the same folio
						// overwrites its earlier file.
						FileOutputStream file = new FileOutputStream(rutaUpload+File.separatorChar+folioERP+"_cancelacion.sql");
						file.write(SQL.getBytes());
						file.flush();
						file.close();
					}					
					
					
					break;
				case 202: // Ya esta cancelado el comprobante
					mensaje = "UUID "+UUIDCancelado+" Previamente cancelado\n"+"(CFDI "+serie+" "+folioSat+")";
					// Also records the cancellation locally; the error row added below still makes
					// cancela return false.
					ejecutarSentencia(conexion, "update cot_registros set cancelado = 'C',estado='0',xml_cancelado=? where uuid = ?", strCancelacion, UUIDCancelado);
					break;
				case 203: // UUID es invalido para el emisor
					mensaje = "UUID "+UUIDCancelado+" No corresponde al emisor\n"+"(CFDI "+serie+" "+folioSat+")";
					break;
				case 204: // no aplica
					mensaje = "UUID "+UUIDCancelado+" No aplicable para cancelación\n"+"(CFDI "+serie+" "+folioSat+")";
					break;
				case 205: // no existe
					mensaje = "UUID "+UUIDCancelado+" No existe\n"+"(CFDI "+serie+" "+folioSat+")";
					break;
				default: 
					mensaje = "Ha habido un error al cancelar el cfdi "+serie+" "+folioSat+"\nCodigo devuelto: "+estatusUUID;
				}
				// Every status except 201 stores an error row with the status as code and sets the
				// result to false.
				if (estatusUUID!=201){
					ejecutarSentencia(conexion, "insert into errores (folioerp,serie,foliosat,fechadocumento,codigoerror,descripcionerror) values (?,?,?,?,?,?)",
							folioERP, serie, folioSat, fechaCancelacion, Integer.valueOf(estatusUUID), mensaje);
					retorno=false;
				}
			}
			
		}
		
		return retorno;
	}

	/**
	 * Binds the values in order to placeholders 1..n using setObject. Any failure is only logged,
	 * so callers cannot tell that the statement did not run. The statement is closed in every
	 * case.
	 */
	private static void ejecutarSentencia(Conexion conexion, String sql, Object... valores) {
		PreparedStatement pst = null;
		try {
			pst = conexion.con.prepareStatement(sql);
			for (int i = 0; i < valores.length; i++) {
				pst.setObject(i + 1, valores[i]);
			}
			pst.execute();
		} catch (Exception e) {
			log.info("Error al ejecutar sentencia:\n" + e.getMessage());
		} finally {
			if (pst != null) {
				try { pst.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * Returns the first column of the first row for one string parameter. It returns "" when there
	 * is no row, when the value is SQL NULL, or on any error, which is logged.
	 */
	private static String obtenerDatoConParametro(Conexion conexion, String sql, String valor) {
		PreparedStatement pst = null;
		try {
			pst = conexion.con.prepareStatement(sql);
			pst.setString(1, valor);
			ResultSet rs = pst.executeQuery();
			String dato = rs.next() ? rs.getString(1) : "";
			rs.close();
			return dato == null ? "" : dato;
		} catch (Exception e) {
			log.info("Error al obtener dato:\n" + e.getMessage());
			return "";
		} finally {
			if (pst != null) {
				try { pst.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * Parses the file and serializes it again with a default Transformer to get the text. On any
	 * failure it prints the message and returns null.
	 */
	private static String convertXMLFileToString(String xmlFileNameIn) {
		try {

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setIgnoringElementContentWhitespace(true);
			documentBuilderFactory.setNamespaceAware(true);
			InputStream inputStream = new FileInputStream(new File(xmlFileNameIn));
			Document doc = documentBuilderFactory.newDocumentBuilder().parse(inputStream);
			inputStream.close();
			StringWriter stw = new StringWriter();
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			serializer.transform(new DOMSource(doc), new StreamResult(stw));
			return stw.toString();}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return null;
	}


	/**
	 * Sends the HTML cancellation notice to each valid address in the mail object. The subject
	 * joins serie and folioSat with no separator, so A and 123 give A123. Transport errors
	 * propagate to the caller, which records them. A bad single address only prints its message
	 * and is skipped.
	 */
	private void enviarCorreoCancelacion(cNCorreo oNCorreo) throws MessagingException, UnsupportedEncodingException{
		String subject = "COMPROBANTE FISCAL DIGITAL "+ serie + folioSat + " CANCELADO";
		String mensaje= "<style type='text/css'><!--"+
		".style3 {font-family: Arial, Helvetica, sans-serif}"+
		".style4 {font-family: Arial, Helvetica, sans-serif; font-weight: bold; }"+
		".style5 {color: #006699;font-weight: bold;}"+
		".style6 {font-family: Arial, Helvetica, sans-serif; font-size: 14px; }"+
		".style7 {font-size: 12px}--></style>"+
		"<p class='style4'>Estimado Cliente: </p>";

		mensaje += "<p class='style4'>HEMOS CANCELADO EL CFDI <span style='font-size:20px'>"+ serie + folioSat + "</span>, HA QUEDADO SIN EFECTOS FISCALES PARA SU EMPRESA, POR LO QUE ";
		mensaje += "PEDIMOS ELIMINARLO Y NO INCLUIRLO EN SU CONTABILIDAD, YA QUE PUEDE REPRESENTAR UN PROBLEMA FISCAL PARA USTED O SU ";
		mensaje += "EMPRESA CUANDO EL SAT REALICE UNA FUTURA AUDITORIA EN SU CONTABILIDAD.</p>";

		mensaje += "<p class='style3'>De acuerdo a la reglamentaci&oacute;n del Servicio de Administraci&oacute;n Tributaria (SAT) publicada en el Diario Oficial de la Federaci&oacute;n (RMISC 2004) el 31 de mayo del 2004, la factura  electr&oacute;nica es 100% valida y legal.</p><p class='style3'>A partir de ahora la entrega del documento fiscal (FACTURA  ELECTRONICA) ser&aacute; emitida y entregada por correo electr&oacute;nico a nuestros socios de negocio.</p>"+
		"<p class='style3'>Cabe destacar que la factura electr&oacute;nica se entregar&aacute; en formato PDF y archivo XML, el cual podr&aacute; imprimir libremente e incluirla en su contabilidad (Articulo 29, Fracci&oacute;n IV de CFF), resguardar la impresi&oacute;n y archivo XML por un periodo de 5 a&ntilde;os.</p>"+
		"<p class='style4'>Importante: Contenido de la Factura Electr&oacute;nica</p>"+
		"<p class='style3'>En el anexo 20 del  Diario Oficial de la Federaci&oacute;n, publicado el 1 de septiembre de 2004, en p&aacute;rrafo 2.22.8, se estipula que la impresi&oacute;n de la factura electr&oacute;nica, que  adem&aacute;s de los datos fiscales y comerciales, deber&aacute; contener la cadena original del complemento de certificaci&oacute;n del SAT, el certificado de sello digital del emisor y del PAC, el sello digital del emisor y del PAC, el c&oacute;digo de barras bidimensional, asi como la leyenda: &ldquo;Este documento  es una representaci&oacute;n impresa de un CFDI&rdquo;.</p>"+
		"<p class='style3'><a href='http://www.facturacion.example' class='style7'>Sistema de facturacion electr&oacute;nica - Facturador / Estaciones</a></p>"+
		"<p class='style3'>Si usted desea que llegue el comprobante fiscal a otro correo electronico notifiquelo a:</p>"+
		"<p class='style3'>";


		// The contact link shows the sender account that crearCNCorreo copies from
		// mail.smtp.remitente.
		mensaje += "<a href='mailto:" + oNCorreo.getCuentaCorreo() + "'>" + oNCorreo.getCuentaCorreo() + "</a>";
		mensaje += "</p>" +
		"<hr/><p class='style6'><span class='style3'>Saludos cordiales. </span></p>"+
		"<p class='style6'>" + oNCorreo.getNombreEmisor()+"<br />"+
		oNCorreo.getEmisorCalle() +", "+oNCorreo.getEmisorNoExterior()+" "+oNCorreo.getEmisorNoInterior()+", COL. "+oNCorreo.getEmisorColonia() +"<br /> Tel. "+
		oNCorreo.getEmisorTelefono() +"<br />"+
		oNCorreo.getEmisorMunicipio()+", "+oNCorreo.getEmisorEstado()+", " + oNCorreo.getEmisorPais()+", C.P.:" + oNCorreo.getEmisorCP() + "<br /><br /></p></body></html>";

		Properties props = new Properties();
		props.setProperty("mail.smtp.host", parametros.getProperty("mail.smtp.host") ); 
		// The port is set only when the value is non-empty; an absent key would fail on equals.
		if(!parametros.getProperty("mail.smtp.port").equals("")) props.setProperty("mail.smtp.port", parametros.getProperty("mail.smtp.port") );

		// capasegura TLS turns on STARTTLS and SSL turns on implicit SSL; any other value adds
		// neither.
		if(parametros.getProperty("capasegura")!=null){
			if(parametros.getProperty("capasegura").equalsIgnoreCase("TLS")) props.setProperty("mail.smtp.starttls.enable", "true");
			if(parametros.getProperty("capasegura").equalsIgnoreCase("SSL")) props.setProperty("mail.smtp.ssl.enable", "true");
		}
		props.setProperty("mail.smtp.user", parametros.getProperty("mail.smtp.user")); 
		props.setProperty("mail.smtp.auth", parametros.getProperty("mail.smtp.auth"));
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(parametros.getProperty("mail.smtp.remitente") , oNCorreo.getNombreEmisor()));
		String [] direcciones = oNCorreo.getCorreos().split(";");

		for(int i=0; i<direcciones.length; i++){
			if(isValidEmailAddress(direcciones[i])){
				try{
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(direcciones[i], false));
				}catch(AddressException e){
					System.out.println(e.getMessage());
				}
			}
		}
		message.setSubject(subject);

		MimeBodyPart texto = new MimeBodyPart();
		texto.setContent(mensaje, "text/html");
		
		MimeMultipart multiParte = new MimeMultipart();
		multiParte.addBodyPart(texto);
		message.setContent(multiParte);

		// Connects only when at least one address was accepted, using the protocol named by the
		// mailer key; the transport is closed even if sending fails.
		if(message.getAllRecipients() != null && message.getAllRecipients().length > 0){
			Transport t = session.getTransport(parametros.getProperty("mailer"));
			System.out.println("Conectando con el servidor: " + parametros.getProperty("mail.smtp.host")+" usuario "+oNCorreo.getUsuarioCorreo());
			t.connect(parametros.getProperty("mail.smtp.user"), parametros.getProperty("mail.smtp.contrasena")); 
			System.out.println("Enviando correo...");
			try {
				t.sendMessage(message, message.getAllRecipients());	
			} finally {
				System.out.println("Cerrando conexión");
				t.close();
			}
		}
		else{
			System.out.println("No existen correos del cliente!!");
		}
	}


	private boolean isValidEmailAddress(String emailAddress){
		String expression = "^[\\w\\-]([\\.\\w\\-]*[\\w])?@([\\w\\-]+\\.)+[A-Z]{2,}$";
		Pattern pattern = Pattern.compile(expression,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

	/**
	 * Copies the mail settings and the issuer's name and address into a new mail object. emisor
	 * must be set first. The server type is the literal "mailer", not the value of that key.
	 */
	private cNCorreo crearCNCorreo(){
		cNCorreo objCorreo = new cNCorreo();
		objCorreo.setCuentaCorreo(parametros.getProperty("mail.smtp.remitente"));
		objCorreo.setServidorDeCorreo(parametros.getProperty("mail.smtp.host"));
		objCorreo.setUsuarioCorreo(parametros.getProperty("mail.smtp.user"));
		objCorreo.setAutenticacionDeCorreo(parametros.getProperty("mail.smtp.auth"));
		objCorreo.setPwdServidor(parametros.getProperty("mail.smtp.contrasena"));
		objCorreo.setTipoServidor("mailer");
		objCorreo.setUsoDeTLS(parametros.getProperty("capasegura"));
		objCorreo.setNombreEmisor(emisor.getNombre());
		objCorreo.setEmisorCalle(emisor.getCalle());
		objCorreo.setEmisorNoExterior(emisor.getNumexterior());
		objCorreo.setEmisorNoInterior(emisor.getNuminterior());
		objCorreo.setEmisorColonia(emisor.getColonia());
		objCorreo.setEmisorTelefono(emisor.getTelefono());
		objCorreo.setEmisorMunicipio(emisor.getMunicipio());
		objCorreo.setEmisorEstado(emisor.getEstado());
		objCorreo.setEmisorPais(emisor.getPais());
		objCorreo.setEmisorCP(emisor.getCp());
		return objCorreo;
	}
	/**
	 * These package-private setters supply state that cancela and the mail methods use, so they
	 * must be called before cancela.
	 */
	void setCorreos(String email) {
		this.correos=email;
		
	}
	void setDirectorioActual(String directorio){
		this.directorioActual= directorio;
	}
	void setCertificado(cNCertificado oNCertificado){
		this.certificado=oNCertificado;
	}
	void setParametros(Properties par){
		this.parametros=par;
	}
	void setEmisor(cNEmisor oNEmisor){
		this.emisor=oNEmisor;
	}
}
