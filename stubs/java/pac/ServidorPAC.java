/*
 * STAND-IN (stubs/): the PAC's stamping web service (timbrarCFDI) and its cancellation service, which a
 * real install reaches over the internet. A small SOAP server on the JDK's HttpServer that does a PAC's
 * work: it checks the seal of the CFDI against the certificate in it over the cadena original (made
 * with the same xslt/cadenaoriginal_3_2.xslt of the working folder it runs in) and adds a
 * TimbreFiscalDigital 1.0 sealed with its own key; it checks the XML signature of a cancellation
 * request with the certificate the request carries and answers the SAT's acuse: 201 cancelled, 202
 * already cancelled, 205 unknown UUID (it knows the UUIDs it stamped since it started).
 * The program reaches it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); the URLs in the code stay as they are.
 * Start: java -cp target/edifactmx.jar:target/lib/* pac.ServidorPAC [PORT]   (default 8089)
 */
package pac;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves SOAP requests on 127.0.0.1. A body element named timbrarCFDI is stamped, and any other
 * body element is treated as a cancellation; either result, or a soap:Fault, is wrapped in one
 * envelope. Stamping decodes the Base64 CFDI and verifies its sello with the embedded certificate
 * over the cadena original, built from the working folder's xslt directory. It then appends a
 * TimbreFiscalDigital signed with a 1024-bit RSA key made at construction and records the UUID in
 * timbrados. Cancellation verifies the request's XML signature, reports each UUID's status from
 * that same map and marks it cancelled.
 */
public class ServidorPAC {

    static final String CFDI = "http://www.sat.gob.mx/cfd/3";
    static final String TFD = "http://www.sat.gob.mx/TimbreFiscalDigital";
    /** Certificate number of the stand-in's own key (the SAT's, on a real PAC). */
    static final String NO_CERTIFICADO_SAT = "00001000000000000001";

    private final HttpServer servidor;
    private final KeyPair llaves;
    /** UUIDs stamped here, and whether each one has been cancelled. */
    final Map<String, Boolean> timbrados = new ConcurrentHashMap<>();

    public ServidorPAC(int puerto) throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(1024);
        llaves = generador.generateKeyPair();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", this::atender);
    }

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new ServidorPAC(puerto).iniciar();
        System.out.println("PAC de prueba escuchando en 127.0.0.1:" + puerto);
    }

    public void iniciar() {
        servidor.start();
    }

    public void detener() {
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) {
        String respuesta;
        int estado = 200;
        try {
            Document peticion = leer(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Element cuerpo = primerElemento(peticion.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0));
            respuesta = "timbrarCFDI".equals(cuerpo.getLocalName()) ? timbrar(cuerpo) : cancelar(cuerpo);
        } catch (Exception e) {
            estado = 500;
            respuesta = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escapar(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        try {
            byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body>" + respuesta + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            intercambio.sendResponseHeaders(estado, bytes.length);
            try (OutputStream os = intercambio.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            intercambio.close();
        }
    }

    // ---------------------------------------------------------------- timbrarCFDI

    private String timbrar(Element peticion) throws Exception {
        String documentoXML = texto(peticion, "documentoXML");
        int codigo;
        String descripcion;
        String timbrado = "";
        Document cfdi = null;
        try {
            cfdi = leer(new String(Base64.getMimeDecoder().decode(documentoXML), StandardCharsets.UTF_8));
        } catch (Exception e) {
            cfdi = null;
        }
        Element comprobante = (cfdi == null) ? null : cfdi.getDocumentElement();
        if (comprobante == null || !CFDI.equals(comprobante.getNamespaceURI()) || !"Comprobante".equals(comprobante.getLocalName())) {
            codigo = 301;
            descripcion = "XML mal formado";
        } else if (!selloValido(comprobante)) {
            codigo = 302;
            descripcion = "Sello mal formado o inválido";
        } else {
            codigo = 100;
            descripcion = "Comprobante timbrado satisfactoriamente";
            agregarTimbre(cfdi, comprobante);
            timbrado = Base64.getEncoder().encodeToString(escribir(cfdi).getBytes(StandardCharsets.UTF_8));
        }
        return "<ns1:timbrarCFDIResponse xmlns:ns1=\"http://pruebas.example/service/\"><return>"
                + "<codigoResultado>" + codigo + "</codigoResultado><codigoDescripcion>" + escapar(descripcion)
                + "</codigoDescripcion><documentoTimbrado>" + timbrado + "</documentoTimbrado></return></ns1:timbrarCFDIResponse>";
    }

    private boolean selloValido(Element comprobante) {
        try {
            X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(comprobante.getAttribute("certificado"))));
            Signature firma = Signature.getInstance("SHA1withRSA");
            firma.initVerify(certificado.getPublicKey());
            firma.update(cadenaOriginal(comprobante.getOwnerDocument(), "cadenaoriginal_3_2.xslt").getBytes(StandardCharsets.UTF_8));
            return firma.verify(Base64.getMimeDecoder().decode(comprobante.getAttribute("sello")));
        } catch (Exception e) {
            return false;
        }
    }

    private void agregarTimbre(Document cfdi, Element comprobante) throws Exception {
        Element timbre = cfdi.createElementNS(TFD, "tfd:TimbreFiscalDigital");
        String uuid = UUID.randomUUID().toString().toUpperCase();
        timbre.setAttribute("version", "1.0");
        timbre.setAttribute("UUID", uuid);
        timbre.setAttribute("FechaTimbrado", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        timbre.setAttribute("selloCFD", comprobante.getAttribute("sello"));
        timbre.setAttribute("noCertificadoSAT", NO_CERTIFICADO_SAT);
        Document soloTimbre = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        soloTimbre.appendChild(soloTimbre.importNode(timbre, true));
        timbre.setAttribute("selloSAT", firmar(cadenaOriginal(soloTimbre, "cadenaoriginal_TFD_1_0.xslt")));
        Element complemento = cfdi.createElementNS(CFDI, "cfdi:Complemento");
        complemento.appendChild(timbre);
        comprobante.appendChild(complemento);
        timbrados.put(uuid, false);
    }

    String firmar(String texto) throws Exception {
        Signature firma = Signature.getInstance("SHA1withRSA");
        firma.initSign(llaves.getPrivate());
        firma.update(texto.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(firma.sign());
    }

    // ---------------------------------------------------------------- cancellation

    private String cancelar(Element peticion) throws Exception {
        Document solicitud = leer(texto(peticion, "mensajeXml"));
        StringBuilder acuse = new StringBuilder("<Acuse xmlns=\"http://cancelacfd.sat.gob.mx\" Fecha=\""
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\" RfcEmisor=\""
                + escapar(solicitud.getDocumentElement().getAttribute("RfcEmisor")) + "\">");
        if (!firmaValida(solicitud)) {
            acuse.append("<Error>La firma de la solicitud de cancelación no es válida</Error>");
        } else {
            org.w3c.dom.NodeList uuids = solicitud.getElementsByTagNameNS("*", "UUID");
            for (int i = 0; i < uuids.getLength(); i++) {
                String uuid = uuids.item(i).getTextContent().trim().toUpperCase();
                // The status comes only from this in-memory map, and RfcEmisor is never compared
                // with the issuer of the UUID; the SAT also refuses a UUID that belongs to another
                // issuer.
                Boolean cancelado = timbrados.get(uuid);
                String estatus = (cancelado == null) ? "205" : (cancelado ? "202" : "201");
                timbrados.computeIfPresent(uuid, (u, c) -> true);
                acuse.append("<Folios><UUID>").append(escapar(uuid)).append("</UUID><EstatusUUID>").append(estatus)
                        .append("</EstatusUUID></Folios>");
            }
        }
        acuse.append("</Acuse>");
        return "<ns1:cancelaCFDIResponse xmlns:ns1=\"http://edifact.com.mx/xsd\"><ns1:return>" + escapar(acuse.toString())
                + "</ns1:return></ns1:cancelaCFDIResponse>";
    }

    private boolean firmaValida(Document solicitud) {
        try {
            Node firma = solicitud.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature").item(0);
            Node certificado = solicitud.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "X509Certificate").item(0);
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificado.getTextContent())));
            javax.xml.crypto.dsig.dom.DOMValidateContext contexto = new javax.xml.crypto.dsig.dom.DOMValidateContext(x509.getPublicKey(), firma);
            // The SAT's cancellation requests are signed with RSA-SHA1, which the JDK's secure validation refuses
            contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            return javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto);
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- XML

    /** Text between the first and the last "||" of the XSLT's result, as the program takes it. */
    static String cadenaOriginal(Document documento, String xslt) throws Exception {
        Transformer transformador = TransformerFactory.newInstance().newTransformer(
                new StreamSource(new File("xslt", xslt)));
        StringWriter salida = new StringWriter();
        transformador.transform(new DOMSource(documento), new StreamResult(salida));
        String cadena = salida.toString();
        return cadena.substring(cadena.indexOf("||"), cadena.lastIndexOf("||") + 2);
    }

    static Document leer(String xml) throws Exception {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        fabrica.setNamespaceAware(true);
        fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return fabrica.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String escribir(Node nodo) throws Exception {
        Transformer transformador = TransformerFactory.newInstance().newTransformer();
        transformador.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter salida = new StringWriter();
        transformador.transform(new DOMSource(nodo), new StreamResult(salida));
        return salida.toString();
    }

    static Element primerElemento(Node padre) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Petición SOAP sin cuerpo");
    }

    static String texto(Element padre, String nombre) {
        Node nodo = padre.getElementsByTagNameNS("*", nombre).item(0);
        return (nodo == null) ? "" : nodo.getTextContent();
    }

    static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
