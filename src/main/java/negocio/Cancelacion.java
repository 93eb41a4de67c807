/*
 * Records the cancellation of a fiscal document identified by its ERP folio and tells the customer
 * about it. The SQL helpers key the rows of cot_registros by cve_cotizacion and pass each text
 * value through escapar before placing it inside a quoted literal. insertaCancelacion reads a
 * stored row for the folio and inserts a copy marked 'C', then returns that statement.
 * copiaArchivoUpload writes an UPDATE and a given statement to a .sql file so they can be applied
 * later. enviarCorreoCancelacion builds an HTML notice, derives the SMTP settings from the
 * configured server string, and sends the mail only when at least one address is accepted.
 */
package negocio;

import datos.Conexion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Cancelacion {
    /**
     * Duplica las comillas simples para poder incluir el valor dentro de una cadena SQL
     */
    private static String escapar(Object valor) {
        // String.valueOf turns null into the text "null", so a null value becomes that literal
        // rather than SQL NULL. A quote inside the value is doubled, so it's becomes it''s.
        return String.valueOf(valor).replace("'", "''");
    }

    /**
     * Verifica si existe el documento con el codigo del documento original
     */
    public static int documentosEncontrados(Conexion conexion, String folioERP) {
        String sql = "SELECT count(*) FROM cot_registros WHERE cve_cotizacion='" + escapar(folioERP) + "'";
        // Integer.parseInt throws NumberFormatException when obtenerDato does not return plain
        // digits. A result of 0 means that no row has that folio.
        return Integer.parseInt(conexion.obtenerDato(sql));
    }

    /**
     * Marca como cancelados los registros del documento en la tabla cot_registros
     */
    public static void actualizaCancelacionCotRegistros(Conexion conexion, String folioERP) throws Exception {
        // Every row with this folio is updated, so a document stored as several rows is marked
        // cancelled as a whole.
        conexion.ejecutar("UPDATE cot_registros SET cancelado='C' WHERE cve_cotizacion='" + escapar(folioERP) + "'");
    }

    /**
     * Inserta la cancelación en la tabla cot_registros para tener la presencia de la cancelación en la tabla
     * @param encabezado Encabezado del CFD que se está cancelando
     */
    public static String insertaCancelacion(Conexion conexion, cNEncabezado encabezado) throws Exception {
        ResultSet rs2 = conexion.ejecutarSQL("SELECT * FROM cot_registros WHERE cve_cotizacion='" + escapar(encabezado.getFolioErp()) + "'");
        // The result of next() is not checked, so the folio must already have at least one row.
        // The values are copied from the first row returned.
        rs2.next();
        // The customer, approval, amount, xml and type columns come from the stored row, while
        // serie, SAT folio and date come from the header. estado is set to '0' and cancelado to
        // 'C'. folio, noaprobacion, total and subtotal are placed without quotes, so they must be
        // numeric text.
        String q = "INSERT INTO cot_registros" +
                " (receptorrfc, serie, folio, noaprobacion, anoaprobacion, total, subtotal," +
                " cve_cotizacion," +
                "fecha," +
                " estado, cancelado," +
                "xml, receptornombre, tipodecomprobante)" +
                " VALUES ('" + escapar(rs2.getString("receptorrfc")) + "', '" + escapar(encabezado.getSerie()) + "', " + encabezado.getFolioSat() + "," + rs2.getString("noaprobacion") + ", " +
                 "'" + escapar(rs2.getString("anoaprobacion")) + "', " + rs2.getDouble("total") + "," + rs2.getDouble("subtotal") + ", " +
                "'" + escapar(encabezado.getFolioErp()) + "'," +
                "'" + escapar(encabezado.getFechaDocumento()) + "'," +
                "'0'," +
                "'C'," + "'" + escapar(rs2.getString("xml")) + "'," +
                "'" + escapar(rs2.getString("receptornombre")) + "', " +
                "'" + escapar(rs2.getString("tipodecomprobante")) + "')";
        conexion.ejecutar(q);
        rs2.close();
        // The text returned is the statement that was just executed, in the form
        // copiaArchivoUpload accepts as aSQL.
        return q;
    }

    /**
     * Crea la sentencia SQL en un archivo para que se pueda aplicar posteriormente
     */
    public static void copiaArchivoUpload(CFD cfd, String rutaUpload, String aSQL) throws Exception {
        // The file always starts with the same UPDATE that actualizaCancelacionCotRegistros runs,
        // with aSQL on the next line. For folio F-10 and an INSERT text q, the file holds the
        // UPDATE for 'F-10' followed by q.
        String SQL = "UPDATE cot_registros SET cancelado='C' WHERE cve_cotizacion='" + escapar(cfd.encabezado.getFolioErp()) + "'"
                + "\n" + aSQL;
        File ruta = new File(rutaUpload);
        if (!ruta.isDirectory()) {
            // mkdir creates only the last directory of the path, so the parent of rutaUpload must
            // already exist or the FileOutputStream below fails.
            ruta.mkdir();
        }
        // The file is named <folioErp>_cancelacion.sql, and an existing file with that name is
        // overwritten. try-with-resources closes the stream even if the write fails.
        try (FileOutputStream file = new FileOutputStream(rutaUpload + File.separatorChar + cfd.encabezado.getFolioErp() + "_cancelacion.sql")) {
            // getBytes encodes with the platform default charset.
            file.write(SQL.getBytes());
            file.flush();
        }
    }

    /**
     * Envia el correo de cancelación al cliente
     * @param oNCorreo Configuración del servidor de correo
     * @param cfd Documento siendo evaluado para indicar que fue cancelado y su folio fiscal
     * @throws MessagingException Error al enviar correo
     * @throws UnsupportedEncodingException Charset no soportado
     */
    public static void enviarCorreoCancelacion(cNCorreo oNCorreo, CFD cfd) throws MessagingException, UnsupportedEncodingException {
        // Serie and SAT folio are joined without a separator, so serie A and folio 123 give A123,
        // both here and in the body.
        String subject = "COMPROBANTE FISCAL DIGITAL " + cfd.encabezado.getSerie() + cfd.encabezado.getFolioSat() + " CANCELADO";
        String mensaje = "<style type='text/css'><!--" +
                ".style3 {font-family: Arial, Helvetica, sans-serif}" +
                ".style4 {font-family: Arial, Helvetica, sans-serif; font-weight: bold; }" +
                ".style5 {color: #006699;font-weight: bold;}" +
                ".style6 {font-family: Arial, Helvetica, sans-serif; font-size: 14px; }" +
                ".style7 {font-size: 12px}" +
                "--></style>" +
                "<p class='style4'>Estimado Cliente: </p>" +
                "<p class='style4'>" +
                "HEMOS CANCELADO EL COMPROBANTE FISCAL DIGITAL <span style='font-size:20px'>"+cfd.encabezado.getSerie()+cfd.encabezado.getFolioSat()+"</span>, " +
                "HA QUEDADO SIN EFECTOS FISCALES PARA SU EMPRESA, POR LO QUE " +
                "PEDIMOS ELIMINARLO Y NO INCLUIRLO EN SU CONTABILIDAD, YA QUE PUEDE REPRESENTAR UN PROBLEMA FISCAL PARA USTED O SU " +
                "EMPRESA CUANDO EL SAT REALICE UNA FUTURA AUDITORIA EN SU CONTABILIDAD.</p>";

        mensaje += "<p class='style3'>De acuerdo a la reglamentaci&oacute;n del Servicio de Administraci&oacute;n Tributaria (SAT) publicada en el Diario Oficial de la Federaci&oacute;n " +
                "(RMISC 2004) el 31 de mayo del 2004, la factura  electr&oacute;nica es 100% valida y legal." +
                "</p><p class='style3'>A partir de ahora la entrega del documento fiscal (FACTURA " +
                " ELECTRONICA) ser&aacute; emitida y entregada por correo electr&oacute;nico a nuestros socios de negocio.</p>" +
                "<p class='style3'>Cabe destacar que la factura electr&oacute;nica se entregar&aacute; en formato PDF y " +
                "archivo XML, el cual podr&aacute; imprimir libremente e incluirla en su contabilidad (Articulo 29, Fracci&oacute;n IV de CFF)," +
                " resguardar la impresi&oacute;n y archivo XML por un periodo de 5 a&ntilde;os." +
                "</p><p class='style4'>Importante: Contenido de la Factura Electr&oacute;nica</p><p class='style3'>" +
                "En el anexo 20 del  Diario Oficial de la Federaci&oacute;n, publicado el 1 de septiembre de 2004, en p&aacute;rrafo 2.22.8, " +
                "se estipula que la impresi&oacute;n de la factura electr&oacute;nica, que  adem&aacute;s de los datos fiscales y comerciales, " +
                "deber&aacute; contener la cadena original, el certificado de sello digital, " +
                "el sello digital y la leyenda: &ldquo;Este documento es una representaci&oacute;n " +
                "impresa de un CFD&rdquo;.</p><p class='style3'><a href='http://www.facturacion.example' class='style7'>" +
                "Sistema de facturacion electr&oacute;nica - Facturador / Estaciones</a></p><p class='style3'>" +
                "Si usted desea que llegue el comprobante fiscal a otro correo electronico notifiquelo a:</p><p class='style3'>";

        // The sender account is shown as the address to write to when the customer wants documents
        // sent elsewhere.
        mensaje += "<a href='mailto:"+oNCorreo.getCuentaCorreo()+"'>"+oNCorreo.getCuentaCorreo()+"</a>";
        mensaje += "</p><hr/>" +
                "<p class='style6'>" +
                "<span class='style3'>Saludos cordiales. " +
                "</span></p><p class='style6'>"+oNCorreo.getNombreEmisor()+"<br />"+oNCorreo.getEmisorCalle()+", "+oNCorreo.getEmisorNoExterior()+" "+oNCorreo.getEmisorNoInterior()+", COL. " +
                ""+oNCorreo.getEmisorColonia()+"<br /> Tel. "+oNCorreo.getEmisorTelefono()+"<br />" +
                ""+oNCorreo.getEmisorMunicipio()+", "+oNCorreo.getEmisorEstado()+", "+oNCorreo.getEmisorPais()+", C.P.:"+oNCorreo.getEmisorCP()+"<br /><br />" +
                "</p>" +
                "</body></html>";
        String[] protocoloYServidor = oNCorreo.getServidorDeCorreo().split("//");
        String protocolo = protocoloYServidor.length == 2 ? protocoloYServidor[0] : "";
        String servidor = protocoloYServidor.length == 2 ? protocoloYServidor[1] : oNCorreo.getServidorDeCorreo();
        // Host and port are split at ':', so "host:465" sets port 465. A string without ':' sets
        // no port property, and JavaMail's default SMTP port applies.
        String[] servidorYPuerto = servidor.split(":");
        Properties props = new Properties();
        if (servidorYPuerto.length == 2) {
            servidor = servidorYPuerto[0];
        }
        //Si el usuario del servidor de correo tiene algun puerto especial preparar mensaje
        props.setProperty("mail.smtp.host", servidor);
        if (servidorYPuerto.length == 2) {
            props.setProperty("mail.smtp.port", servidorYPuerto[1]);
        }
        props.setProperty("mail.smtp.user", oNCorreo.getUsuarioCorreo());
        // Authentication is turned on only for the exact value "S"; null or any other value leaves
        // it off.
        if (oNCorreo.getAutenticacionDeCorreo() != null && oNCorreo.getAutenticacionDeCorreo().equals("S")) {
            props.setProperty("mail.smtp.auth", "true");
        }
        System.out.println("protocolo encontrado " + protocolo);
        // Only the "ssl:" prefix, in any letter case, enables SSL. Any other protocol text is
        // ignored.
        if (protocolo.equalsIgnoreCase("ssl:")) {
            System.out.println("Habilitando SSL");
            props.setProperty("mail.smtp.ssl.enable", "true");
        }
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(oNCorreo.getCuentaCorreo(), oNCorreo.getNombreEmisor()));

        // Customer addresses are separated by ';'. Each entry must pass
        // hiloCorreo.isValidEmailAddress and is then parsed non-strictly. An entry that still
        // fails parsing is logged and skipped, so the remaining addresses are still added.
        String[] direcciones = oNCorreo.getCorreos().split(";");
        //Obtener los correos
        for (int i = 0; i < direcciones.length; i++) {
            if (hiloCorreo.isValidEmailAddress(direcciones[i])) {
                try {
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(direcciones[i], false));
                } catch (AddressException e) {
                    System.out.println(e.getMessage());
                }
            }
        }

        /*
         * Tipos de destinatarios:
         *    RecipientType.TO   Principal.
         *    RecipientType.CC   Con copia.
         *    RecipientType.BCC  Con copia oculta.
         */

        // Se le añade el Asunto al mensaje.
        message.setSubject(subject);
        MimeBodyPart texto = new MimeBodyPart();
        texto.setContent(mensaje, "text/html");
        MimeMultipart multiParte = new MimeMultipart();
        multiParte.addBodyPart(texto);
        message.setContent(multiParte);
        // getAllRecipients returns null when no recipient was added, so both checks are needed.
        // With no accepted address, nothing is sent and only a console message is printed.
        if (message.getAllRecipients() != null && message.getAllRecipients().length > 0) {
            // The transport protocol comes from getTipoServidor. close runs in finally, so the
            // connection is released even when sending fails.
            Transport t = session.getTransport(oNCorreo.getTipoServidor());
            t.connect(oNCorreo.getUsuarioCorreo(), oNCorreo.getPwdServidor());
            try {
                t.sendMessage(message, message.getAllRecipients());
            } finally {
                t.close();
            }
        } else {
            System.out.println("No existen correos del cliente!!");
        }


    }
}
