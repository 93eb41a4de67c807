/*
 * Tests the background FTP upload of the repository's upload folder to an embedded FTP server, and
 * the filling of older cot_registros rows from files in the repository. Each FTP test starts a
 * server over a fresh temporary directory on port 21 and stops it in finally. Because the
 * uploading thread runs on its own, the tests poll for files to disappear with short sleeps. The
 * thread check scans every live thread for a PoleadorFTP instance.
 */
package interfaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;

import negocio.MyFtp;
import negocio.PoleadorFTP;
import negocio.ServidorFTP;

/** J11 and J12: the FTP upload of upload/ to the head office, and filling older records from the repository. */
public class CorporativoTest {

    /**
     * Creates any missing parent folders before writing, so tests can place files under repository
     * folders that may not exist yet.
     */
    static File escribir(String ruta, byte[] contenido) throws Exception {
        File archivo = new File(ruta);
        archivo.getParentFile().mkdirs();
        Files.write(archivo.toPath(), contenido);
        return archivo;
    }

    /**
     * True while any live thread is a PoleadorFTP; used to prove that the service did not start
     * one.
     */
    static boolean hiloFTPActivo() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(h -> h instanceof PoleadorFTP);
    }

    @Test
    public void subeLaCarpetaUploadAlCorporativoYBorraLoSubido() throws Exception {
        File remoto = Files.createTempDirectory("ftp").toFile();
        FtpServer ftp = ServidorFTP.iniciar(21, remoto);
        try {
            File xml = escribir("repositorio/upload/F1.xml", "<cfdi/>".getBytes());
            File sql = escribir("repositorio/upload/F1.sql", "insert into cot_registros".getBytes());
            cIPantallaPrincipal p = Arnes.pantalla();
            Properties parametros = Arnes.parametros(p);

            // A wrong password leaves the files in place
            Properties malos = (Properties) parametros.clone();
            malos.setProperty("servidorFTP", "127.0.0.1");
            malos.setProperty("passwordFTP", "otra");
            PoleadorFTP fallido = new PoleadorFTP();
            fallido.setParametros(malos);
            fallido.setDaemon(true);
            fallido.start();
            // After a second and a half the failing poller must have left both files where they
            // were.
            Thread.sleep(1500);
            assertTrue(xml.isFile() && sql.isFile());

            parametros.setProperty("servidorFTP", "127.0.0.1");
            p.iniciarServicio();
            // Waits up to about ten seconds for the XML and five more for the SQL; the checks then
            // require both to be gone and their bytes to be unchanged under atioqueue on the
            // server.
            for (int i = 0; i < 100 && xml.exists(); i++) {
                Thread.sleep(100);
            }
            for (int i = 0; i < 50 && sql.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse(xml.exists() || sql.exists());
            assertArrayEquals("<cfdi/>".getBytes(), Files.readAllBytes(new File(remoto, "atioqueue/F1.xml").toPath()));
            assertArrayEquals("insert into cot_registros".getBytes(), Files.readAllBytes(new File(remoto, "atioqueue/F1.sql").toPath()));
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void sinServidorFTPNoArrancaElHilo() throws Exception {
        cIPantallaPrincipal p = Arnes.pantalla();
        assertEquals("", Arnes.parametros(p).getProperty("servidorFTP"));
        p.iniciarServicio();
        // After a start with the parameter empty, row 200 is deleted so that a second, fresh
        // screen starts without it; finally puts the row back with an empty value so later tests
        // see the same data.
        p.conexion.ejecutar("delete from parametros where cve_parm = 200");
        try {
            Arnes.pantalla().iniciarServicio();
        } finally {
            p.conexion.ejecutar("insert into parametros (cve_parm, valor) values (200, '')");
        }
        // The short pause lets any thread that was started appear before the check.
        Thread.sleep(300);
        assertFalse(hiloFTPActivo());
    }

    @Test
    public void subeSinCarpetaRemotaYBajaALaCarpetaLocal() throws Exception {
        File remoto = Files.createTempDirectory("ftp").toFile();
        FtpServer ftp = ServidorFTP.iniciar(21, remoto);
        try {
            File origen = escribir("salida/R1.xml", "<cfdi/>".getBytes()).getParentFile();
            // A null remote folder makes the upload land in the server root, as the next check
            // expects.
            MyFtp sube = new MyFtp("127.0.0.1", "edifact", "edifact", origen.getPath(), null);
            sube.setFileName("R1.xml");
            assertTrue(sube.put());
            assertTrue(new File(remoto, "R1.xml").isFile());

            File destino = Files.createTempDirectory("entrada").toFile();
            // Downloads from "/" into a new local folder; the checks then expect the bytes to
            // arrive unchanged and the remote copy to be removed.
            MyFtp baja = new MyFtp("127.0.0.1", "edifact", "edifact", destino.getPath(), "/");
            baja.setFileName("R1.xml");
            assertTrue(baja.getFile());
            assertArrayEquals("<cfdi/>".getBytes(), Files.readAllBytes(new File(destino, "R1.xml").toPath()));
            assertFalse(new File(remoto, "R1.xml").exists());
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void llenaXmlYPdfDeRegistrosAnteriores() throws Exception {
        cIPantallaPrincipal p = Arnes.pantalla();
        String carpeta = "repositorio/facturas/201105/";
        // The XML starts with a byte-order mark, and the check below expects xml_doc to hold the
        // text without it.
        escribir(carpeta + "xml/ANT1.xml", "\uFEFF<cfdi:Comprobante folio=\"1\"/>".getBytes("UTF-8"));
        // Seven bytes, matching the PDF length of "7" expected for ANT1.
        escribir(carpeta + "pdf/ANT1.pdf", new byte[] {'%', 'P', 'D', 'F', 0, 1, 2});
        // ANT2 has no files in the folder, so its xml_doc is expected to stay null.
        p.conexion.ejecutar("insert into cot_registros (serie, folio, fecha, xml, cve_cotizacion) values"
                + " ('B', 1, '2011-05-03 10:00:00', 'ANT1.xml', 'ANT1'), ('B', 2, '2011-05-04 10:00:00', 'ANT2.xml', 'ANT2')");
        ProcesoActualizacion proceso = new ProcesoActualizacion(Arnes.parametros(p), p.conexion);
        proceso.start();
        // The join waits at most ten seconds, and the checks run whether or not the process has
        // finished.
        proceso.join(10000);
        assertEquals("<cfdi:Comprobante folio=\"1\"/>", p.conexion.obtenerDato("select xml_doc from cot_registros where cve_cotizacion = 'ANT1'"));
        assertEquals("7", p.conexion.obtenerDato("select length(pdf) from cot_registros where cve_cotizacion = 'ANT1'"));
        assertEquals(null, p.conexion.obtenerDato("select xml_doc from cot_registros where cve_cotizacion = 'ANT2'"));
    }
}
