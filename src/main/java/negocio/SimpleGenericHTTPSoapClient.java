/*
 * Serialises the root element of a DOM document and pastes it between a hand-written soap:Envelope
 * and soap:Body. It encodes the request as UTF-8 and POSTs it to the URL fixed at construction,
 * then reads the whole reply into memory and decodes it as UTF-8. A new connection is opened and
 * closed on every call, so one instance can be reused.
 */
package negocio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

// Cliente SOAP 1.1: envía el elemento del documento dentro de un sobre SOAP y regresa el cuerpo de la respuesta
public class SimpleGenericHTTPSoapClient {

    private final String url;

    public SimpleGenericHTTPSoapClient(String url) {
        this.url = url;
    }

    public String sendSOAPMessage(Document documento) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The element is embedded inside the envelope, where a second XML declaration would make
        // the request malformed.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter cuerpo = new StringWriter();
        transformer.transform(new DOMSource(documento.getDocumentElement()), new StreamResult(cuerpo));
        String sobre = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + cuerpo + "</soap:Body></soap:Envelope>";
        byte[] peticion = sobre.getBytes("UTF-8");

        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setRequestMethod("POST");
        conexion.setDoOutput(true);
        conexion.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The header is sent as an empty quoted string, so it is present even though no action is
        // named.
        conexion.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream os = conexion.getOutputStream()) {
            os.write(peticion);
        }
        // Un SOAP Fault llega con estado 500: también se regresa su cuerpo
        InputStream is = (conexion.getResponseCode() >= 400) ? conexion.getErrorStream() : conexion.getInputStream();
        ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
        // getErrorStream can return null when there is no body, and the method then returns an
        // empty string.
        if (is != null) {
            is.transferTo(respuesta);
            is.close();
        }
        conexion.disconnect();
        return respuesta.toString("UTF-8");
    }
}
