/*
 * Covers the PDF of a stamped CFDI, its mail and its automatic printing, sharing a local stamping
 * service, an SMTP test server and one screen. iniciar starts the mail thread of the screen's
 * poller itself, setting the mail text before start and the parameters after. Mail checks poll the
 * received messages, or the thread's queue, with short sleeps, because sending happens on that
 * thread. Printing is checked by counting jobs in print queues through lpstat.
 */
package negocio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import interfaz.Arnes;
import interfaz.cIPantallaPrincipal;
import pac.ServidorPAC;

/** J8, J9 and J10: the PDF of a stamped CFDI by the PHP template, the mail with the XML and the PDF, the printing. */
public class PdfCorreoTest {

    static ServidorPAC pac;
    static GreenMail smtp;
    static cIPantallaPrincipal p;
    /**
     * Filled with the SAT folio; the name joins the issuer RFC, CFDI, series A, the folio and the
     * document date.
     */
    static final String PDF = "repositorio/facturas/202612/pdf/AAA010101AAA_CFDI_A%s_20261210.pdf";

    @BeforeClass
    public static void iniciar() throws Exception {
        pac = Procesos.iniciarPAC(18090);
        smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.setUser("facturas@emisor.example", "facturas", "secreto");
        smtp.start();
        p = Arnes.pantalla();
        Procesos.parametros(p).setProperty("servidorFTP", "127.0.0.1");
        hiloCorreo correos = Procesos.poleo(p).procesoCorreos;
        correos.setTxtCorreo(Procesos.parametros(p).getProperty("textoCorreo"));
        correos.start();
        correos.setParametros(Procesos.parametros(p));
    }

    @AfterClass
    public static void detener() {
        pac.detener();
        smtp.stop();
    }

    static String textoPDF(byte[] pdf) throws Exception {
        try (PDDocument documento = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(documento);
        }
    }

    @Test
    public void creaElPdfConLaPlantillaYLoEnviaPorCorreo() throws Exception {
        // Three addresses split by ";", one of them invalid; the mail must reach only the two
        // valid ones.
        Arnes.encolar(p, "PDF1", "21", "XAXX010101000", "SINPLANTILLA", "email = 'uno@cliente.mx;correo invalido;dos@cliente.mx'");
        Procesos.procesar(p, "PDF1");
        byte[] pdf = Files.readAllBytes(new File(String.format(PDF, "21")).toPath());
        String texto = textoPDF(pdf);
        assertTrue(texto, texto.contains("FACTURA A 21") && texto.contains("PRODUCTO DE PRUEBA")
                && texto.contains(p.conexion.obtenerDato("select uuid from cot_registros where cve_cotizacion = 'PDF1'")));
        // The upload copy must match the PDF byte for byte, and the stored pdf length must equal
        // the file length.
        assertArrayEquals(pdf, Files.readAllBytes(new File("repositorio/upload/AAA010101AAA_CFDI_A21_20261210.pdf").toPath()));
        assertEquals(String.valueOf(pdf.length), p.conexion.obtenerDato("select length(pdf) from cot_registros where cve_cotizacion = 'PDF1'"));
        // After generation, no .php file other than the FORMATO_ templates may remain in qrcode.
        assertTrue(new File("qrcode").list((d, n) -> n.endsWith(".php") && !n.startsWith("FORMATO_")).length == 0);

        // Waits up to about twenty seconds for two messages, but inspects only the first.
        for (int i = 0; i < 200 && smtp.getReceivedMessages().length < 2; i++) {
            Thread.sleep(100);
        }
        MimeMessage correo = smtp.getReceivedMessages()[0];
        assertEquals("Ha recibido un CFDI (FACTURA) para CLIENTE DE PRUEBA SA", correo.getSubject());
        assertEquals(2, correo.getRecipients(Message.RecipientType.TO).length);
        MimeMultipart partes = (MimeMultipart) correo.getContent();
        // Part 0 is the text, part 1 the XML and part 2 the PDF.
        assertEquals("Estimado CLIENTE DE PRUEBA SA: le enviamos su factura A 21.", partes.getBodyPart(0).getContent());
        assertEquals("AAA010101AAA_CFDI_A21_20261210.xml", partes.getBodyPart(1).getFileName());
        assertEquals("AAA010101AAA_CFDI_A21_20261210.pdf", partes.getBodyPart(2).getFileName());
        assertEquals("S", Arnes.esperar(p, "select enviado from cot_registros where cve_cotizacion = 'PDF1'", "S"));
    }

    @Test
    public void sinDireccionesValidasNoSeMarcaComoEnviado() throws Exception {
        Arnes.encolar(p, "PDF5", "25", "XAXX010101000", "CARTA", "email = 'correo invalido'");
        Procesos.procesar(p, "PDF5");
        // The queue must drain within about ten seconds, yet enviado stays "N" because there was
        // no valid address.
        java.util.List<?> cola = (java.util.List<?>) Arnes.campo(Procesos.poleo(p).procesoCorreos, "oNCorreos");
        for (int i = 0; i < 100 && !cola.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cola.isEmpty());
        assertEquals("N", p.conexion.obtenerDato("select enviado from cot_registros where cve_cotizacion = 'PDF5'"));
    }

    @Test
    public void unFormatoConPlantillaPropiaLaUsa() throws Exception {
        // Writes a template that includes the CARTA one and adds a line; the document with format
        // PROPIO is expected to show that line.
        Files.write(new File("qrcode/FORMATO_PROPIO.php").toPath(),
                "<?php include 'FORMATO_CARTA.php'; $pdf->Text(10, 250, 'PLANTILLA PROPIA'); ?>".getBytes());
        Arnes.encolar(p, "PDF2", "22", "XAXX010101000", "PROPIO", "email = ''");
        Procesos.procesar(p, "PDF2");
        assertTrue(textoPDF(Files.readAllBytes(new File(String.format(PDF, "22")).toPath())).contains("PLANTILLA PROPIA"));
    }

    static long trabajos(String cola) throws Exception {
        // Counts output lines of lpstat for one queue; "-W all" lists completed jobs as well, so
        // the count grows by one per printed job.
        Process lpstat = new ProcessBuilder("lpstat", "-W", "all", "-o", cola).start();
        return new String(lpstat.getInputStream().readAllBytes()).lines().count();
    }

    /** J10 (needs CUPS with the queues of stubs/impresora.sh): automatic printing on the document's printer, or the default one. */
    @Test
    public void imprimeEnLaImpresoraDelDocumentoOEnLaPredeterminada() throws Exception {
        Procesos.parametros(p).setProperty("impresionAutomatica", "S");
        try {
            Arnes.encolar(p, "PDF3", "23", "XAXX010101000", "CARTA", "impresora = 'Facturas', email = ''");
            // An unknown printer name is expected to send the job to the default queue, named
            // "PDF".
            Arnes.encolar(p, "PDF4", "24", "XAXX010101000", "CARTA", "impresora = 'NOEXISTE', email = ''");
            long facturas = trabajos("Facturas");
            long predeterminada = trabajos("PDF");
            Procesos.procesar(p, "PDF3");
            assertEquals(facturas + 1, trabajos("Facturas"));
            Procesos.procesar(p, "PDF4");
            assertEquals(predeterminada + 1, trabajos("PDF"));
        } finally {
            // Puts "N" back in finally because the parameters are shared with the other tests.
            Procesos.parametros(p).setProperty("impresionAutomatica", "N");
        }
    }

    @Test
    public void soloSeEnviaADireccionesValidas() {
        assertTrue(hiloCorreo.isValidEmailAddress("uno@cliente.mx"));
        // Text without "@" and an address with no part before "@" are both rejected.
        assertTrue(!hiloCorreo.isValidEmailAddress("correo invalido") && !hiloCorreo.isValidEmailAddress("@cliente.mx"));
    }
}
