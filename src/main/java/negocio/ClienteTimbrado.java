/*
 * Sends a CFDI XML document to a stamping web service over SOAP and turns the reply into a
 * BRespuestaTimbrado. The XML is given to the constructor, and setParametros must be called before
 * enviarPeticionTimbrado. The properties supply suscriptorRFC and timbrado.ambiente, and
 * directorioActual when a failure is logged. enviarPeticionTimbrado stores the request and
 * response text in fields that parseResponse reads and that guardarMensajesSOAP writes to disk
 * when the reply cannot be read. Result code 11 marks a failed send, and code 10 marks a reply
 * that was unreadable or was a SOAP fault.
 */
package negocio;

import datos.BRespuestaTimbrado;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ClienteTimbrado {
    private String strXML;
    public final static int ambientePruebas=1;
    public final static int ambienteProduccion=2;
    public final static int ambienteDesarrollo=3;
    public final static int ambienteProduccion2=4;

    public final static String hostURLDEV="http://desarrollo.example/service/timbrarCFDI.php?wsdl";
    public final static String hostURLDEV2="http://desarrollo2.example:8301/service/timbrarCFDI.php?wsdl";
    public final static String hostURLTEST="http://pruebas.example/service/timbrarCFDI.php?wsdl";
    public final static String hostURL="https://pac.example/service/timbrarCFDI.php?wsdl";
    public final static String hostURL2="http://pac2.example/service/timbrarCFDI.php?wsdl";

    private String strSOAPRequest;
    private String strSOAPResponse;
    private Properties parametros;
    private static Logger log = Logger.getLogger(ClienteTimbrado.class);
    /**
     * Configures log4j from a classpath resource. Any failure, including a missing resource, is
     * only printed, and the object is still built with its XML.
     */
    ClienteTimbrado(String strXML) {
        this.strXML = strXML;
        try (InputStream configuracion = this.getClass().getResourceAsStream("/interfaz/log4j.properties")) {
            Properties props = new Properties();
            props.load(configuracion);
            PropertyConfigurator.configure(props);
        }
        catch(Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Timbra un documento XML. Es necesario primero haber establecido los datos en el objeto a travez del objeto secundario parametros antes de llamar esta función.
     */
    public BRespuestaTimbrado enviarPeticionTimbrado() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
        Document documento = documentBuilder.newDocument();
        // generate request to timbrar
        Element timbrarCFDI = documento.createElementNS("http://pruebas.example/service/", "tns:timbrarCFDI");
        Element suscriptorRFC = documento.createElement("suscriptorRFC");
        suscriptorRFC.setTextContent(this.parametros.getProperty("suscriptorRFC"));
        Element agenteTI = documento.createElement("agenteTI");
        agenteTI.setTextContent("AGENTE_TI_RFC"); //El agente de TI es fijo para este sistema
        Element documentoXML = documento.createElement("documentoXML");
        // The CFDI is set as text content, so on serialization its markup is escaped inside
        // documentoXML rather than nested as elements.
        documentoXML.setTextContent(this.strXML);
        timbrarCFDI.appendChild(suscriptorRFC);
        timbrarCFDI.appendChild(agenteTI);
        timbrarCFDI.appendChild(documentoXML);
        documento.appendChild(timbrarCFDI);
        // The development URL is the default. "PRUEBAS" or "PRODUCCION", in any letter case,
        // switch to the test or production URL. timbrado.ambiente must be set, because
        // equalsIgnoreCase is called on its value.
        String swURL = hostURLDEV;
        if (parametros.getProperty("timbrado.ambiente").equalsIgnoreCase("PRUEBAS")) {
            swURL = hostURLTEST;
        }
        if (parametros.getProperty("timbrado.ambiente").equalsIgnoreCase("PRODUCCION")) {
            swURL = hostURL;
        }
        String respuestaSOAP = null;
        // A send failure is only logged. respuestaSOAP then stays null and is reported below as
        // code 11.
        try {
            SimpleGenericHTTPSoapClient soapClient = new SimpleGenericHTTPSoapClient(swURL);
            respuestaSOAP = soapClient.sendSOAPMessage(documento);
        }
        catch(Exception er) {
            log.info("Se presentó una excepción al enviar petición de timbrado. La dirección del PAC fue: " + swURL);
            log.info(er.getMessage());
            er.printStackTrace();
        }

        BRespuestaTimbrado respuesta;

        if (respuestaSOAP == null) {
            respuesta = new BRespuestaTimbrado();
            respuesta.setCodigoResultado(11);
            respuesta.setCodigoDescripcion("Error al enviar petición");
            log.fatal("No se logró enviar mensaje al PAC. El resultado devuelto es nulo");
        }
        else {
            // A literal "null" at the very start of the reply is removed, so "null<Envelope>"
            // becomes "<Envelope>". The text must be stored in strSOAPResponse before
            // parseResponse reads it.
            String strTimbrado = respuestaSOAP.replaceFirst("^null","");
            this.strSOAPResponse = strTimbrado;

            // Transform request document to String
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(documento);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
            this.strSOAPRequest = sw.toString();
            respuesta = this.parseResponse();
        }




        return respuesta;
    }

    private BRespuestaTimbrado parseResponse() {
        BRespuestaTimbrado response = new BRespuestaTimbrado();
        try {
            // Generate DOM document from xml received
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // A reply that carries a DOCTYPE declaration is rejected and ends in the code 10 path.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            Document resultado = documentBuilder.parse(new InputSource(new StringReader(this.strSOAPResponse)));

            //Check if a fault is being received instead
            NodeList faults = resultado.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/","Fault");
            if (faults.getLength() > 0) {
                //El servidor regresó un fault
                String faultcode = resultado.getElementsByTagName("faultcode").item(0).getTextContent();
                String faultstring = resultado.getElementsByTagName("faultstring").item(0).getTextContent();
                throw new Exception("El servidor regres\u00f3 " + faultcode + ": " + faultstring);
            }
            // A missing element makes item(0) null, and a non-numeric code makes parseInt fail.
            // Both end in the catch, so the caller receives a response object instead of an
            // exception.
            int codigoResultado = Integer.parseInt(resultado.getElementsByTagName("codigoResultado").item(0).getTextContent());
            String codigoDescripcion = resultado.getElementsByTagName("codigoDescripcion").item(0).getTextContent();
            String documentoTimbrado = resultado.getElementsByTagName("documentoTimbrado").item(0).getTextContent();
            response.setCodigoResultado(codigoResultado);
            response.setCodigoDescripcion(codigoDescripcion);
            response.setDocumentoTimbrado(documentoTimbrado);
        }
        catch(Exception ex) {
            String err = "Error leyendo resultado de timbrar: " + ex.getMessage();
            log.error(err);
            response.setCodigoResultado(10);
            response.setCodigoDescripcion(err);
            this.guardarMensajesSOAP();
        }
        return response;
    }

    private void guardarMensajesSOAP() {
        FileOutputStream salida = null;
        // Messages are written to <directorioActual>/logs as request.xml and response.xml,
        // overwriting the files from any earlier failure.
        String carpetaLogs = parametros.getProperty("directorioActual") + File.separatorChar + "logs";
        File directorio = new File(carpetaLogs);
        if (!directorio.isDirectory()) directorio.mkdirs();
        try {
            salida = new FileOutputStream(carpetaLogs + File.separatorChar + "request.xml");
            salida.write(this.strSOAPRequest.getBytes());
            salida.close();
            salida = new FileOutputStream(carpetaLogs + File.separatorChar + "response.xml");
            salida.write(this.strSOAPResponse.getBytes());
            salida.close();
        } catch (IOException ex) {
            log.error(null, ex);
        }
        finally {
            // Closing again in finally covers a write that threw before its own close. Closing an
            // already closed FileOutputStream has no effect.
            try {
                if (salida != null) {
                    salida.close();
                }
            }
            catch(IOException ex) { log.error(null, ex); }
        }
    }

    /**
     * Must be called before enviarPeticionTimbrado. The Properties object is kept by reference.
     */
    void setParametros(Properties par) {
        this.parametros = par;
    }
}
