/*
 * Tests that run queued documents through Procesos.procesar against a local PAC server and the
 * program's screen with FTP set, then check the outcome through SQL queries and the files under
 * repositorio and logs. The static pac and p are shared by every test, and some tests stop and
 * restart the PAC and reassign pac. Each test queues its own folio and number so that rows from
 * one test do not match another test's queries.
 */
package negocio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import interfaz.Arnes;
import interfaz.cIPantallaPrincipal;
import pac.ServidorPAC;

/** J6 and J7: sealing and stamping a CFDI through the PAC stand-in, and re-sending what the PAC could not take. */
public class TimbradoTest {

    /**
     * iniciarPAC also sets http.proxyHost and http.proxyPort to this port, so the program's HTTP
     * calls reach the server started on it.
     */
    static final int PUERTO = 18089;
    /**
     * Reassigned whenever a test restarts the PAC, so detener in the after-class method stops the
     * instance that is running at that point.
     */
    static ServidorPAC pac;
    static cIPantallaPrincipal p;

    @BeforeClass
    public static void iniciar() throws Exception {
        pac = Procesos.iniciarPAC(PUERTO);
        p = Procesos.pantallaConFTP();
    }

    @AfterClass
    public static void detener() {
        pac.detener();
    }

    /**
     * Returns one value from the query through the program's own connection, so every assertion
     * compares strings such as "1" or "36".
     */
    static String dato(String sql) {
        return p.conexion.obtenerDato(sql);
    }

    static String leer(String ruta) throws Exception {
        return new String(Files.readAllBytes(new File(ruta).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sellaTimbraGuardaYEncolaElCorreo() throws Exception {
        // The mail queue's list is read by reflection and its size taken first, so the last
        // assertion counts only the two mails this test adds, whatever earlier tests queued.
        List<?> correos = (List<?>) Arnes.campo(Procesos.poleo(p).procesoCorreos, "oNCorreos");
        int encolados = correos.size();
        Arnes.encolar(p, "TIM1", "11", "XAXX010101000", "EDOCTA", "numerodecuenta = '4455', resumendecobranza ="
                + " '1|COMBUSTIBLE|100|16|COMISION|2|COMISION|10|1.6|IVACOMISION'");
        // Fills detail columns that the queued row does not set; they are read back in TIM1's
        // original string, checked further down.
        p.conexion.ejecutar("update conn_detalle set numtarjeta = 'T-9|X', claveestacion = 'E001|X', fechahora ="
                + " '2026-12-09T08:00:00', rfc = 'XAXX010101000', foliooperacion = 'F1' where folioErp = 'TIM1'");
        Arnes.encolar(p, "TIM2", "12", "XAXX010101000", "CARTA", "addenda = '<Addenda><Pedido numero=\"77\"/></Addenda>'");
        CFD edocta = Procesos.procesar(p, "TIM1");
        Procesos.procesar(p, "TIM2");

        for (String folio : new String[] {"TIM1", "TIM2"}) {
            // 172 matches the Base64 length of a 128-byte signature: 128 bytes make 43 groups of 3
            // (the last one padded), each written as 4 characters, and 43 × 4 = 172.
            assertEquals("172", dato("select length(sellodigital) from cot_registros where cve_cotizacion = '" + folio + "'"));
            // 36 is a UUID in its usual form: 32 hex digits plus 4 hyphens.
            assertEquals("36", dato("select length(uuid) from cot_registros where cve_cotizacion = '" + folio + "'"));
            assertTrue(dato("select cadenaoriginal from cot_registros where cve_cotizacion = '" + folio + "'").startsWith("||1.0|"));
            assertEquals("1", dato("select count(*) from cotizaciones where cve_cotizacion = '" + folio + "'"));
            assertEquals("0", dato("select estatus from conn_estatus where folioerp = '" + folio + "'"));
        }
        // Equals the number given to TIM2, the last document this test processed in series A.
        assertEquals("12", dato("select folio from folios where serie = 'A'"));
        // The file name joins the issuer's RFC, the mode and series A with folio 11, which is
        // TIM1's number.
        String xml = "repositorio/facturas/202612/xml/AAA010101AAA_CFDI_A11_20261210.xml";
        String escrito = leer(xml);
        assertTrue(escrito.contains("tfd:TimbreFiscalDigital") && escrito.contains("ecc:EstadoDeCuentaCombustible"));
        assertTrue(escrito.contains("<ecc:Traslado impuesto=\"IEPS\""));
        assertTrue(edocta.getCadenaOriginal().contains("|Tarjeta|4455|"));
        // The copy placed in upload must match the stored XML byte for byte once both are decoded
        // as UTF-8.
        assertEquals(escrito, leer("repositorio/upload/AAA010101AAA_CFDI_A11_20261210.xml"));
        assertTrue(leer("repositorio/upload/TIM1.sql").contains("insert into cot_registros"));
        assertTrue(leer("repositorio/facturas/202612/xml/AAA010101AAA_CFDI_A12_20261210.xml").contains("<Pedido numero=\"77\""));
        assertTrue(dato("select xml_doc from cot_registros where cve_cotizacion = 'TIM2'").contains("<Pedido"));
        assertEquals("2", dato("select count(*) from detalle_cotizacion where cve_cotizacion in ('TIM1', 'TIM2')"));
        // Clients are saved on the procesoClientes thread started in pantallaConFTP, so esperar
        // polls until the row appears instead of reading it once.
        assertEquals("CLIENTE DE PRUEBA SA", Arnes.esperar(p, "select nombre from receptores where csc = 'C1'", "CLIENTE DE PRUEBA SA"));
        assertEquals(encolados + 2, correos.size());
    }

    @Test
    public void unFolioConApostrofoYUnNombreConNullSeTimbranYGuardanIntegros() throws Exception {
        // The apostrophe in the folio and a name that begins with NULL check quoting; in the
        // queries below the apostrophe is doubled, as in 'TIM''5'.
        Arnes.encolar(p, "TIM'5", "15", "XAXX010101000", "CARTA", "nombreCliente = 'NULLAM SERVICIOS SA'");
        Procesos.procesar(p, "TIM'5");
        assertEquals("36", dato("select length(uuid) from cot_registros where cve_cotizacion = 'TIM''5'"));
        assertTrue(dato("select xml_doc from cot_registros where cve_cotizacion = 'TIM''5'").contains("nombre=\"NULLAM SERVICIOS SA\""));
        // compareTo orders the strings by character, not by value: "2" and "10" both pass, while
        // "1" and "0" fail.
        assertTrue(dato("select length(pdf) from cot_registros where cve_cotizacion = 'TIM''5'").compareTo("1") > 0);
        assertTrue(leer("repositorio/upload/TIM'5.sql").contains("'TIM''5'"));
    }

    @Test
    public void unRegistroSinSelloSeBorraConSuError() throws Exception {
        Arnes.encolar(p, "TIM6", "16", "XAXX010101000", "CARTA", "");
        // Loads the document without sealing it, then inserts registry rows with no seal or UUID,
        // so validaSellado must record error 3 and delete both rows.
        CFD cfd = Procesos.cargar(p, "TIM6");
        p.conexion.ejecutar("insert into cot_registros (cve_cotizacion, serie, folio, fecha, xml) values ('TIM6', 'A', 16, '2026-12-10 09:30:00', 'TIM6.xml')");
        p.conexion.ejecutar("insert into cotizaciones (cve_cotizacion) values ('TIM6')");
        cfd.validaSellado(p.conexion, "TIM6");
        assertEquals("1", dato("select count(*) from errores where folioerp = 'TIM6' and codigoerror = 3"));
        assertEquals("0", dato("select count(*) from cot_registros where cve_cotizacion = 'TIM6'"));
        assertEquals("0", dato("select count(*) from cotizaciones where cve_cotizacion = 'TIM6'"));
    }

    @Test
    public void unClienteQueNoSePuedeGuardarNoDetieneALosDemas() throws Exception {
        // The trigger makes only the insert of client C9 fail; the finally block drops it so later
        // tests can still save clients.
        p.conexion.ejecutar("create trigger receptor_rechazado before insert on receptores for each row"
                + " if new.csc = 'C9' then signal sqlstate '45000' set message_text = 'rechazado'; end if");
        try {
            Arnes.encolar(p, "TIM7", "17", "XAXX010101000", "CARTA", "numCliente = 'C9'");
            Arnes.encolar(p, "TIM8", "18", "XAXX010101000", "CARTA", "numCliente = 'C10'");
            Procesos.procesar(p, "TIM7");
            Procesos.procesar(p, "TIM8");
            // C10 is queued after C9, so its row shows the clients thread went on after C9's
            // insert failed.
            assertEquals("1", Arnes.esperar(p, "select count(*) from receptores where csc = 'C10'", "1"));
        } finally {
            p.conexion.ejecutar("drop trigger receptor_rechazado");
        }
    }

    @Test
    public void elPacRechazaUnSelloQueNoCorrespondeAlCertificado() throws Exception {
        cNPoleo poleo = Procesos.poleo(p);
        // The original certificate bytes are kept and put back in finally, because the poleo and
        // its certificate are shared by every test.
        byte[] certificado = poleo.oNCertificado.getCertificadoBinario();
        poleo.oNCertificado.setCertificadoBinario(Procesos.certificadoAjeno());
        try {
            Arnes.encolar(p, "TIM3", "13", "XAXX010101000", "CARTA", "");
            Procesos.procesar(p, "TIM3");
        } finally {
            poleo.oNCertificado.setCertificadoBinario(certificado);
        }
        assertEquals("1", dato("select count(*) from errores where folioerp = 'TIM3' and codigoerror = 302"));
        // One or more status rows with 302 pass, because any count other than "0" starts with a
        // character above "0".
        assertTrue(dato("select count(*) from conn_estatus where folioerp = 'TIM3' and estatus = 302").compareTo("0") > 0);
        assertEquals("0", dato("select count(*) from cot_registros where cve_cotizacion = 'TIM3'"));
    }

    /** The re-sending thread, started as iniciarServicio starts it. */
    static HiloReenvios reenvios() throws Exception {
        HiloReenvios reenvios = new HiloReenvios();
        reenvios.setParametros(Procesos.parametros(p));
        reenvios.setConexion(p.conexion);
        // Set as a daemon so the thread, which keeps running, does not hold the JVM open when the
        // tests end.
        reenvios.setDaemon(true);
        reenvios.start();
        return reenvios;
    }

    /** The folder is made immutable (chattr, as root) so that the re-sent file cannot be deleted. */
    @Test
    public void unReenvioQueNoSePuedeBorrarNoDetieneElHilo() throws Exception {
        File fallidos = new File("repositorio/enviosfallidos");
        // With the PAC stopped, TIM9 cannot be stamped and its file goes to enviosfallidos; the
        // finally block restarts the PAC even if procesar throws.
        pac.detener();
        try {
            Arnes.encolar(p, "TIM9", "19", "XAXX010101000", "CARTA", "");
            Procesos.procesar(p, "TIM9");
        } finally {
            pac = Procesos.iniciarPAC(PUERTO);
        }
        // chattr +i makes the folder immutable, which needs root on a Linux file system; waitFor
        // makes sure the flag is set before the thread starts.
        new ProcessBuilder("chattr", "+i", fallidos.getPath()).start().waitFor();
        try {
            HiloReenvios reenvios = reenvios();
            // The thread must re-queue TIM9 even though it cannot delete the file afterwards.
            assertEquals("1", Arnes.esperar(p, "select count(*) from conn_encabezado where folioErp = 'TIM9'", "1"));
            // Polls for up to 50 × 100 ms = 5 s; TIMED_WAITING shows the thread came back to its
            // timed wait instead of ending.
            for (int i = 0; i < 50 && reenvios.getState() != Thread.State.TIMED_WAITING; i++) {
                Thread.sleep(100);
            }
            assertEquals(Thread.State.TIMED_WAITING, reenvios.getState());
        } finally {
            // The flag is cleared before the loop, since no file in an immutable folder can be
            // deleted; the rows are removed so TIM9 stays out of the queue.
            new ProcessBuilder("chattr", "-i", fallidos.getPath()).start().waitFor();
            for (File f : fallidos.listFiles()) {
                f.delete();
            }
            p.conexion.ejecutar("delete from conn_encabezado where folioErp = 'TIM9'");
            p.conexion.ejecutar("delete from conn_detalle where folioErp = 'TIM9'");
        }
    }

    @Test
    public void sinPacGuardaElDocumentoYLoVuelveAEncolar() throws Exception {
        pac.detener();
        Arnes.encolar(p, "TIM4", "14", "XAXX010101000", "CARTA", "");
        Procesos.procesar(p, "TIM4");
        assertEquals("1", dato("select count(*) from errores where folioerp = 'TIM4' and codigoerror = 11"));
        assertTrue(dato("select count(*) from conn_estatus where folioerp = 'TIM4' and estatus = 11").compareTo("0") > 0);
        File fallidos = new File("repositorio/enviosfallidos");
        // Exactly one file is expected, so the folder must hold nothing else, which the cleanup in
        // the earlier re-send test provides.
        assertEquals(1, fallidos.list().length);
        assertTrue(new File("logs/documentoNoTimbradoA-14.xml").isFile());

        reenvios();
        assertEquals("1", Arnes.esperar(p, "select count(*) from conn_encabezado where folioErp = 'TIM4'", "1"));
        // The re-queued detail keeps the concept of the original row, so the re-sent file held the
        // whole document.
        assertEquals("1", dato("select count(*) from conn_detalle where folioErp = 'TIM4' and concepto = 'PRODUCTO DE PRUEBA'"));
        // Same 5-second polling, this time until the thread has deleted the re-sent file.
        for (int i = 0; i < 50 && fallidos.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, fallidos.list().length);

        pac = Procesos.iniciarPAC(PUERTO);
        // With the PAC back, the same folio is processed again and is stamped this time.
        Procesos.procesar(p, "TIM4");
        assertEquals("36", dato("select length(uuid) from cot_registros where cve_cotizacion = 'TIM4'"));
    }
}
