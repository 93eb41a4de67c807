/*
 * Runs as a background thread that sends queued CFDI mail jobs. Each job goes out as an HTML
 * message, with the document's XML and PDF attached from cot_registros, and on success the row is
 * marked as sent. Producers add jobs with agregarCorreo, and the run loop polls the queue, sends
 * the head job, then removes it. The queue methods and enviarCorreo are synchronized on this
 * instance, so adding a job waits while an SMTP send is in progress. setParametros and
 * setTxtCorreo must be called before the first job is taken, because enviarCorreo reads both.
 */
package negocio;

import datos.Conexion;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JLabel;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class hiloCorreo extends Thread {

    /**
     * Pending jobs in arrival order, shared between producer threads and this thread; every access
     * goes through a synchronized method.
     */
    private final ArrayList<cNCorreo> oNCorreos = new ArrayList<>();
    public JLabel lblColaCorreos;
    public Conexion conexion;
    /**
     * HTML template whose #NOMBRE, #SERIE and #FOLIO markers are replaced for each message; null
     * until setTxtCorreo is called.
     */
    private String txtCorreo;
    private Properties parametros;
    private static Logger log = Logger.getLogger(hiloCorreo.class);

    public hiloCorreo(JLabel lblColaCorreos, Conexion conexion) {
        this.lblColaCorreos = lblColaCorreos;
        this.conexion = conexion;
        try {
            /* ****************************************************
             * Cargando configuración de log4j desde el classpath
             */
            Properties props = new Properties();
            // If the resource is absent the stream is null, load throws, and the catch only prints
            // the trace, leaving log4j unconfigured.
            props.load(this.getClass().getResourceAsStream("/interfaz/log4j.properties"));
            PropertyConfigurator.configure(props);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // The loop has no exit; an exception from one iteration is logged and polling continues.
        while (true) {
            try {
                // Short pause between polls; dormir takes milliseconds, so this is 30 ms.
                this.dormir(30);
                // Peeks at the head job without removing it, so the queue still holds it while the
                // send is attempted.
                cNCorreo oNCorreo = obtenSiguienteCorreo();
                if (oNCorreo != null) {
                    lblColaCorreos.setText("Enviando correo a " + oNCorreo.getNombreCliente());
                    try {
                        // The row is marked only when enviarCorreo returns true; a false return
                        // (no valid recipient) leaves enviado unchanged.
                        if (enviarCorreo(oNCorreo)) {
                            // Actualizar marca
                            conexion.ejecutar("update cot_registros set enviado = 'S' where serie = ? and folio = ?", oNCorreo.getSerie(), oNCorreo.getFolio());
                            lblColaCorreos.setText("Se ha enviado el correo a " + oNCorreo.getNombreCliente());
                        }
                    } catch (Exception e) {
                        log.info("Hubo un error al enviar el correo; el mensaje fue: " + e.getMessage());
                        e.printStackTrace();
                    }
                    // Runs after a successful send, a false return or an exception alike, so a job
                    // is attempted once and then dropped from the queue.
                    removerCorreoDeLista(oNCorreo);
                }
            } catch (Exception ex) {
                log.info(ex.getMessage());
            }
        }
    }

    public synchronized void agregarCorreo(cNCorreo correo) {
        oNCorreos.add(correo);
    }

    private synchronized boolean enviarCorreo(cNCorreo oNCorreo) throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();

        // Nombre del host de correo SMTP
        props.setProperty("mail.smtp.host", parametros.getProperty("mail.smtp.host"));

        // Puerto de correo saliente (normalmente es 25)
        if (!parametros.getProperty("mail.smtp.port").equals("")) {
            // The port is set only when non-empty, otherwise the JavaMail default applies; the
            // equals call requires the property to exist.
            props.setProperty("mail.smtp.port", parametros.getProperty("mail.smtp.port"));
        }

        // When capasegura is absent, neither STARTTLS nor SSL is enabled.
        if (parametros.getProperty("capasegura") != null) {
            // Capa segura (TLS o SSL)
            if (parametros.getProperty("capasegura").equalsIgnoreCase("TLS")) {
                props.setProperty("mail.smtp.starttls.enable", "true");
            }

            if (parametros.getProperty("capasegura").equalsIgnoreCase("SSL")) {
                props.setProperty("mail.smtp.ssl.enable", "true");
            }
        }

        // Usuario con el que el sistema envía correos
        props.setProperty("mail.smtp.user", parametros.getProperty("mail.smtp.user"));

        props.setProperty("mail.smtp.auth", parametros.getProperty("mail.smtp.auth"));

        // Crea una sesión y crea un mensaje con esta sesión
        Session session = Session.getDefaultInstance(props);
        MimeMessage message = new MimeMessage(session);

        // Quien envia el correo (lo que se va a ver en correo.from)
        message.setFrom(new InternetAddress(parametros.getProperty("mail.smtp.remitente"), oNCorreo.getNombreEmisor()));

        String[] direcciones = oNCorreo.getCorreos().split(";");

        //Funciona con multiples destinatarios
        for (int i = 0; i < direcciones.length; i++) {
            // Addresses that fail the pattern are skipped silently rather than aborting the
            // message.
            if (isValidEmailAddress(direcciones[i])) {
                try {
                    // correo.to (no altera el campo From)
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(direcciones[i], false));
                } catch (AddressException e) {
                    System.out.println(e.getMessage());
                }
            }
        }

        // Agregando asunto
        String asunto = "Ha recibido un CFDI (" + oNCorreo.getTipoDocumento() + ") para " + oNCorreo.getNombreCliente();
        message.setSubject(asunto);

        String mensaje = txtCorreo;
        mensaje = mensaje.replace("#NOMBRE", oNCorreo.getNombreCliente());
        mensaje = mensaje.replace("#SERIE", oNCorreo.getSerie());
        mensaje = mensaje.replace("#FOLIO", oNCorreo.getFolio());

        // Se resuelve la cuestión de caracteres especiales (ñ y acentos)
        Charset csets = Charset.forName("ISO-8859-1");
        // Re-encoding through ISO-8859-1 keeps accented letters and ñ, but any character outside
        // Latin-1 becomes '?'.
        mensaje = csets.decode(ByteBuffer.wrap(mensaje.getBytes(csets))).toString();

        // Se crea la parte del mensaje
        MimeBodyPart texto = new MimeBodyPart();
        texto.setContent(mensaje, "text/html");

        ByteArrayDataSource datosXML = null;

        ByteArrayDataSource datosPDF = null;
        String nombreArchivo = "";
        try {
            // If several rows match, the last one wins. If none match or the query fails, both
            // data sources stay null and nombreArchivo stays empty.
            ResultSet rs = conexion.ejecutarSQL("SELECT pdf,xml_doc,xml FROM cot_registros WHERE serie = ? and folio = ?", oNCorreo.getSerie(), oNCorreo.getFolio());
            while (rs.next()) {
                nombreArchivo = rs.getString("xml");
                // Se necesita el CFDI en xml y en pdf para mandarlos como adjuntos
                String xml = rs.getString("xml_doc");
                // The XML text is turned into UTF-8 bytes for the attachment.
                byte[] bytesXML = xml.getBytes("UTF-8");
                byte[] bytesPDF = rs.getBytes("pdf");
                datosXML = new ByteArrayDataSource(bytesXML, "text/xml");
                datosPDF = new ByteArrayDataSource(bytesPDF, "application/pdf");
            }
        } catch (Exception e) {
            // Lookup errors are logged and the message is still built with whatever attachment
            // data was set.
            log.info("Error buscando CFDI en la base de datos: " + e.getMessage());
            e.printStackTrace();
        }

        // Se adjunta el XML
        MimeBodyPart adjuntoXML = new MimeBodyPart();
        adjuntoXML.setDataHandler(new DataHandler(datosXML));
        adjuntoXML.setFileName(nombreArchivo);

        // Se adjunta el PDF
        MimeBodyPart adjuntoPDF = new MimeBodyPart();
        adjuntoPDF.setDataHandler(new DataHandler(datosPDF));
        // The PDF name is derived from the XML name, for example "A123.xml" becomes "A123.pdf".
        adjuntoPDF.setFileName(nombreArchivo.replace(".xml", ".pdf"));

        // Crea el Multipart donde se agregaran las partes
        MimeMultipart multiParte = new MimeMultipart();
        // Part order is body text, then XML, then PDF.
        multiParte.addBodyPart(texto);
        multiParte.addBodyPart(adjuntoXML);
        multiParte.addBodyPart(adjuntoPDF);

        message.setContent(multiParte);

        // Connects only when at least one address survived validation; otherwise returns false, so
        // the row stays unmarked.
        if (message.getAllRecipients() != null && message.getAllRecipients().length > 0) {
            // Enviar el mensaje
            Transport t = session.getTransport(parametros.getProperty("mailer"));

            System.out.println("Conectando con el servidor: " + parametros.getProperty("mail.smtp.host") + " usuario " + parametros.getProperty("mail.smtp.user"));
            //No se especifica el host, port ni TLS porque vienen en props

            t.connect(parametros.getProperty("mail.smtp.user"), parametros.getProperty("mail.smtp.contrasena"));

            System.out.println("Enviando correo...");
            try {
                t.sendMessage(message, message.getAllRecipients());
            } finally {
                System.out.println("Cerrar conexión");
                // Closing in finally releases the connection even when sending throws; the
                // exception still propagates to run.
                t.close();
            }
            return true;
        }

        return false;
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        String expression = "^[\\w\\-]([\\.\\w\\-]*[\\w])?@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }

    private void dormir(int milisegundos) {
        try {
            // On interruption the message is printed and the method returns early; the poll loop
            // continues.
            sleep(milisegundos);
        } catch (InterruptedException ex) {
            System.out.println(ex.getMessage());
        }
    }

    private synchronized cNCorreo obtenSiguienteCorreo() {
        // Toma el primer correo de la cola, sin quitarlo
        cNCorreo ret = null;
        Iterator<cNCorreo> i = oNCorreos.iterator();
        if (i.hasNext()) {
            ret = i.next();
        }
        // Wakes one thread, if any, waiting on this object's monitor.
        notify();
        return ret;
    }

    private synchronized void removerCorreoDeLista(cNCorreo oNCorreo) {
        // Removes every queued entry for which equals returns true, not only the first.
        for (Iterator<cNCorreo> i = oNCorreos.iterator(); i.hasNext();) {
            cNCorreo c = i.next();
            if (c.equals(oNCorreo)) {
                i.remove();
            }
        }
        notify();
    }

    /**
     * Not synchronized; call before starting the thread so the run loop sees the template.
     */
    void setTxtCorreo(String txtCorreo) {
        this.txtCorreo = txtCorreo;
    }

    /**
     * Supplies the host, port, capasegura, credentials, remitente and mailer values read by
     * enviarCorreo.
     */
    void setParametros(Properties parametros) {
        this.parametros = parametros;
    }
}
