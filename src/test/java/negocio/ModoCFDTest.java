/*
 * Runs the CFD 2.2 mode on a screen with FTP set. iniciar switches indModalidad to CFD, points
 * mail at the test SMTP port and sets parameter 8 in the database, which detener empties again.
 * One test stamps one document per PDF format and checks the PDF text, status, detail rows, files,
 * folio counter, mail queue growth and customer update. Others cover numbered multi-page output, a
 * folio outside the series range, and cancellation.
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

/** J14 and J15: the older CFD 2.2 mode, with a PDF drawn by each format's class, and its cancellation. */
public class ModoCFDTest {

    static cIPantallaPrincipal p;
    static GreenMail smtp;

    @BeforeClass
    public static void iniciar() throws Exception {
        p = Procesos.pantallaConFTP();
        Procesos.parametros(p).setProperty("indModalidad", "CFD");
        // Port 3025 is where GreenMail's ServerSetupTest.SMTP listens.
        Procesos.parametros(p).setProperty("mail.smtp.host", "localhost:3025");
        p.conexion.ejecutar("update parametros set valor = '127.0.0.1' where cve_parm = 8");
        smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.setUser("facturas@emisor.example", "facturas", "secreto");
        smtp.start();
    }

    @AfterClass
    public static void detener() throws Exception {
        smtp.stop();
        p.conexion.ejecutar("update parametros set valor = '' where cve_parm = 8");
    }

    static String dato(String sql) {
        return p.conexion.obtenerDato(sql);
    }

    /**
     * Returns the page count, a "|" and the extracted text, so callers can parse the count before
     * the first "|".
     */
    static String textoPDF(String folioSat) throws Exception {
        File archivo = new File("repositorio/facturas/202612/pdf/AAA010101AAA_CFD_A" + folioSat + "_20261210.pdf");
        try (PDDocument pdf = Loader.loadPDF(archivo)) {
            return pdf.getNumberOfPages() + "|" + new PDFTextStripper().getText(pdf);
        }
    }

    @Test
    public void sellaCadaFormatoConSuPdf() throws Exception {
        // Reads the mail thread's queue by reflection and keeps its size, since earlier tests may
        // have queued mail; one more entry per format is expected.
        java.util.List<?> correos = (java.util.List<?>) Arnes.campo(Procesos.poleo(p).procesoCorreos, "oNCorreos");
        int encolados = correos.size();
        // Resets customer C1 with an old name and a referencia; after processing, the name must be
        // replaced and the referencia kept.
        p.conexion.ejecutar("delete from receptores where csc = 'C1'");
        p.conexion.ejecutar("insert into receptores (csc, rfc, nombre, referencia) values ('C1', 'XAXX010101000', 'NOMBRE ANTERIOR', 'FRENTE AL PARQUE')");
        String[] formatos = {"CARTA", "ATIO", "ATIOHS", "EDOCTA", "GUADALUPANA", "TECSIEN", "TICKET", "AUTOPRONTO"};
        for (int i = 0; i < formatos.length; i++) {
            // SAT folios run from 41 to 48 for the eight formats, which is why the series A
            // counter is then expected to read 48.
            String folioErp = "CFD" + i, folioSat = String.valueOf(41 + i);
            Arnes.encolar(p, folioErp, folioSat, "XAXX010101000", formatos[i], "resumendecobranza = '1|COMBUSTIBLE|100|16|COMISION|2|ABONO|50||'");
            // Fills card, station, time, RFC and operation fields on the detail row, so formats
            // that print them have values.
            p.conexion.ejecutar("update conn_detalle set numtarjeta = 'T-9', claveestacion = 'E001', fechahora = '2026-12-09T08:00:00',"
                    + " rfc = 'XAXX010101000', foliooperacion = 'F1' where folioErp = '" + folioErp + "'");
            CFD cfd = Procesos.procesar(p, folioErp);
            // The format name is the assertion message, so a failure shows which format lacks the
            // product text.
            assertTrue(cfd.encabezado.getFormato(), textoPDF(folioSat).contains("PRODUCTO DE PRUEBA"));
            assertEquals("0", dato("select estatus from conn_estatus where folioerp = '" + folioErp + "'"));
            assertEquals("1", dato("select count(*) from detalle_cotizacion where cve_cotizacion = '" + folioErp + "'"));
        }
        String xml = Files.readString(new File("repositorio/facturas/202612/xml/AAA010101AAA_CFD_A41_20261210.xml").toPath());
        assertTrue(xml.contains("xmlns=\"http://www.sat.gob.mx/cfd/2\"") && xml.contains("noAprobacion=\"12345\""));
        // The original chain must begin with version 2.2, series A, folio 41, then the document
        // date and the fixed values of the expected prefix.
        assertTrue(dato("select cadenaoriginal from cot_registros where cve_cotizacion = 'CFD0'").startsWith("||2.2|A|41|2026-12-10T09:30:00|12345|2010|"));
        assertEquals("172", dato("select length(sellodigital) from cot_registros where cve_cotizacion = 'CFD0'"));
        assertEquals("48", dato("select folio from folios where serie = 'A'"));
        assertTrue(new File("repositorio/upload/CFD0.sql").isFile());
        assertTrue(new File("repositorio/upload/AAA010101AAA_CFD_A41_20261210.pdf").isFile());
        assertEquals(encolados + 8, correos.size());
        // Waits for the customer name to change, then checks that the referencia survived.
        assertEquals("CLIENTE DE PRUEBA SA", Arnes.esperar(p, "select nombre from receptores where csc = 'C1'", "CLIENTE DE PRUEBA SA"));
        assertEquals("FRENTE AL PARQUE", dato("select referencia from receptores where csc = 'C1'"));
    }

    @Test
    public void muchasPartidasOcupanVariasPaginasNumeradas() throws Exception {
        Arnes.encolar(p, "CFD9", "60", "XAXX010101000", "CARTA", "");
        // Adds 59 detail rows at positions 2 to 60 to the queued one, enough to spill onto more
        // than one page.
        for (int i = 2; i <= 60; i++) {
            p.conexion.ejecutar("insert into conn_detalle (folioErp, posicion, codigo, cantidad, concepto, notaL, unidadMedida,"
                    + " precioUnitario, importePartida) values ('CFD9', " + i + ", 'P" + i + "', 1, 'PARTIDA " + i + "', '', 'PIEZA', 1, 1)");
        }
        Procesos.procesar(p, "CFD9");
        String texto = textoPDF("60");
        // The page count is parsed from before the first "|", and the last page must read "Página:
        // n/n" with that count.
        int paginas = Integer.parseInt(texto.substring(0, texto.indexOf('|')));
        assertTrue(texto, paginas > 1 && texto.contains("PARTIDA 60") && texto.contains("Página: " + paginas + "/" + paginas));
    }

    @Test
    public void unFolioFueraDelRangoDeLaSerieSeRechaza() throws Exception {
        // Folio 5000 lies outside the series range; the document is only loaded, not processed,
        // and validation must fail with codes 2 and 6.
        Arnes.encolar(p, "CFD8", "5000", "XAXX010101000", "CARTA", "");
        CFD cfd = Procesos.cargar(p, "CFD8");
        assertTrue(!cfd.esValido(p.conexion));
        assertEquals("2,6", dato("select group_concat(codigoerror order by codigoerror) from errores where folioerp = 'CFD8'"));
    }

    @Test
    public void cancelaUnCfd() throws Exception {
        Arnes.encolar(p, "CFD7", "59", "XAXX010101000", "CARTA", "numCliente = 'C7', email = 'cliente@cliente.mx'");
        Procesos.procesar(p, "CFD7");
        Arnes.esperar(p, "select count(*) from receptores where csc = 'C7'", "1");
        // The same ERP and SAT folio is queued again as CANCELACION; afterwards one row with
        // estado 1 and one with estado 0 must both be marked "C".
        Arnes.encolar(p, "CFD7", "59", "", "CARTA", "tipoDocumento = 'CANCELACION'");
        Procesos.procesar(p, "CFD7");
        assertEquals("C", dato("select cancelado from cot_registros where cve_cotizacion = 'CFD7' and estado = '1'"));
        assertEquals("1", dato("select count(*) from cot_registros where cve_cotizacion = 'CFD7' and estado = '0' and cancelado = 'C'"));
        assertTrue(Files.readString(new File("repositorio/upload/CFD7_cancelacion.sql").toPath()).contains("INSERT INTO cot_registros"));
        // This class has its own SMTP server, and one message is expected there in total.
        assertEquals(1, smtp.getReceivedMessages().length);
    }
}
