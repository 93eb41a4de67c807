/*
 * Cancels documents stamped through a local stamping service on a fixed port, with an in-process
 * SMTP server catching the mail. Every test shares one screen set up once for the class. timbrar
 * queues and processes a document with a customer number and an email, then waits for its
 * receptores row. cancelar queues the same ERP folio as a CANCELACION and processes it. Results
 * are read back from cot_registros, the cancellation files, the upload SQL, the mail, the
 * regenerated PDF and the error codes in errores.
 */
package negocio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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

/** J13: cancelling a stamped CFDI through the cancellation service, and its error paths. */
public class CancelacionTest {

    /**
     * The same port is used for the first start and for the restart after the test that stops the
     * service.
     */
    static final int PUERTO = 18091;
    static ServidorPAC pac;
    static GreenMail smtp;
    static cIPantallaPrincipal p;

    @BeforeClass
    public static void iniciar() throws Exception {
        pac = Procesos.iniciarPAC(PUERTO);
        smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.setUser("facturas@emisor.example", "facturas", "secreto");
        smtp.start();
        p = Procesos.pantallaConFTP();
    }

    @AfterClass
    public static void detener() {
        pac.detener();
        smtp.stop();
    }

    static String dato(String sql) {
        return p.conexion.obtenerDato(sql);
    }

    static void timbrar(String folioErp, String folioSat) throws Exception {
        Arnes.encolar(p, folioErp, folioSat, "XAXX010101000", "CARTA", "numCliente = 'C" + folioErp + "', email = 'cliente@cliente.mx'");
        Procesos.procesar(p, folioErp);
        Arnes.esperar(p, "select count(*) from receptores where csc = 'C" + folioErp + "'", "1");
    }

    static void cancelar(String folioErp, String folioSat) throws Exception {
        Arnes.encolar(p, folioErp, folioSat, "", "CARTA", "tipoDocumento = 'CANCELACION', fechaDocumento = '2026-12-11T10:00:00'");
        Procesos.procesar(p, folioErp);
    }

    @Test
    public void cancelaUnFolioConApostrofoYRehaceSuPdf() throws Exception {
        // The ERP folio holds an apostrophe, so SQL literals must double it, as the query below
        // does with 'CAN''5'.
        Arnes.encolar(p, "CAN'5", "35", "XAXX010101000", "CARTA", "email = ''");
        Procesos.procesar(p, "CAN'5");
        // Deleting the PDF first makes sure the file read below was produced by the cancellation.
        File cancelado = new File("repositorio/facturas/202612/pdf/AAA010101AAA_CFDI_A35_20261211.pdf");
        cancelado.delete();
        cancelar("CAN'5", "35");
        // concat of cancelado and estado must give "C0".
        assertEquals("C0", dato("select concat(cancelado, estado) from cot_registros where cve_cotizacion = 'CAN''5'"));
        try (PDDocument pdf = Loader.loadPDF(cancelado)) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("CANCELADO"));
        }
    }

    static String errores(String folioErp) {
        return dato("select group_concat(codigoerror order by codigoerror) from errores where folioerp = '" + folioErp + "'");
    }

    @Test
    public void cancelaUnCfdiTimbradoYDespuesLoReportaYaCancelado() throws Exception {
        timbrar("CAN1", "31");
        cancelar("CAN1", "31");
        String carpeta = "cancelaciones/202612/";
        // The cancellation request must carry a SignatureValue, and the acknowledgement must carry
        // EstatusUUID 201, which is also expected in xml_cancelado.
        assertTrue(Files.readString(new File(carpeta + "cancelacion_CAN1.xml").toPath()).contains("SignatureValue"));
        assertTrue(Files.readString(new File(carpeta + "acuseCancelacion_CAN1.xml").toPath()).contains("<EstatusUUID>201</EstatusUUID>"));
        assertEquals("C0", dato("select concat(cancelado, estado) from cot_registros where cve_cotizacion = 'CAN1'"));
        assertTrue(dato("select xml_cancelado from cot_registros where cve_cotizacion = 'CAN1'").contains("201"));
        assertTrue(Files.readString(new File("upload/CAN1_cancelacion.sql").toPath()).contains("cancelado = 'C'"));
        // One message, whose subject names the series and folio as CANCELADO.
        assertEquals(1, smtp.getReceivedMessages().length);
        assertEquals("COMPROBANTE FISCAL DIGITAL A31 CANCELADO", smtp.getReceivedMessages()[0].getSubject());
        try (PDDocument pdf = Loader.loadPDF(new File("repositorio/facturas/202612/pdf/AAA010101AAA_CFDI_A31_20261211.pdf"))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("CANCELADO"));
        }
        // The first cancellation records no errors; cancelling the same document again records
        // code 202.
        assertEquals(null, errores("CAN1"));

        cancelar("CAN1", "31");
        assertEquals("202", errores("CAN1"));
    }

    @Test
    public void unUuidDesconocidoSeReportaComoInexistente() throws Exception {
        // This row's uuid was never stamped through the service, and cancelling it is expected to
        // record code 205.
        p.conexion.ejecutar("insert into cot_registros (serie, folio, fecha, xml, cve_cotizacion, uuid) values ('A', 32,"
                + " '2026-12-10 09:30:00', 'CAN2.xml', 'CAN2', '00000000-0000-0000-0000-000000000000')");
        cancelar("CAN2", "32");
        assertEquals("205", errores("CAN2"));
    }

    @Test
    public void sinServicioSeRegistraElErrorYElProgramaSigue() throws Exception {
        timbrar("CAN3", "33");
        // Stops the service before cancelling and restarts it in finally on the same port, so
        // later tests and detener find it running.
        pac.detener();
        try {
            cancelar("CAN3", "33");
        } finally {
            pac = Procesos.iniciarPAC(PUERTO);
        }
        // Code 5 is recorded and cancelado stays "N".
        assertEquals("5", errores("CAN3"));
        assertEquals("N", dato("select cancelado from cot_registros where cve_cotizacion = 'CAN3'"));
    }

    @Test
    public void unaFirmaQueNoCorrespondeAlCertificadoSeRechaza() throws Exception {
        timbrar("CAN4", "34");
        cNPoleo poleo = Procesos.poleo(p);
        // Swaps in a foreign certificate on the shared poller and restores the saved bytes in
        // finally, so later tests sign with the right one.
        byte[] certificado = poleo.oNCertificado.getCertificadoBinario();
        poleo.oNCertificado.setCertificadoBinario(Procesos.certificadoAjeno());
        try {
            cancelar("CAN4", "34");
        } finally {
            poleo.oNCertificado.setCertificadoBinario(certificado);
        }
        // Code 0 with a description mentioning "firma", and the document is not cancelled.
        assertEquals("0", errores("CAN4"));
        assertTrue(dato("select descripcionerror from errores where folioerp = 'CAN4'").contains("firma"));
        assertEquals("N", dato("select cancelado from cot_registros where cve_cotizacion = 'CAN4'"));
    }
}
