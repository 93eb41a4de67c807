/*
 * Checks the start of the main screen: the loaded parameters, the issuer, the private key of the
 * certificate, and the image written to img from the Base64 text of parameter 500. It also checks
 * that the start throws a specific message when the certificate, the issuer data or the series are
 * missing. Each broken case is repaired before the next one runs.
 */
package interfaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.Test;

import datos.cNCertificado;
import negocio.cNEmisor;

/** J1: the start loads the registry, the parameters, the CSD, the issuer and the series, and writes the images. */
public class InicioTest {

    @Test
    public void cargaRegistroParametrosCertificadoYEmisor() throws Exception {
        // Deleting the image first means that only a file written by this start can pass the byte
        // comparison.
        new File("img/logo1.jpg").delete();
        cIPantallaPrincipal p = Arnes.pantalla();
        Properties parametros = Arnes.parametros(p);
        assertEquals("edifactmx_prueba", parametros.getProperty("bdSQL"));
        assertEquals("CFDI", parametros.getProperty("indModalidad"));
        assertEquals("PRUEBAS", parametros.getProperty("timbrado.ambiente"));
        assertEquals("AAA010101AAA", parametros.getProperty("suscriptorRFC"));
        assertEquals(new File("repositorio").getAbsolutePath(), parametros.getProperty("repositorio"));
        assertEquals("false", parametros.getProperty("mail.smtp.auth"));
        assertEquals("AAA010101AAA", ((cNEmisor) Arnes.campo(p, "oNEmisor")).getRfc());
        assertNotNull(((cNCertificado) Arnes.campo(p, "oNCertificado")).getLlavePrivadaBinaria());
        byte[] logo = Base64.getDecoder().decode(p.conexion.obtenerDato("select valor from parametros where cve_parm = 500"));
        assertArrayEquals(logo, Files.readAllBytes(new File("img/logo1.jpg").toPath()));
    }

    @Test
    public void sinCertificadoEmisorOSeriesNoArranca() throws Exception {
        cIPantallaPrincipal p = Arnes.pantalla();
        arranqueFalla(p, "update certificados set id = 2", "update certificados set id = 1",
                "No se ha configurado un certificado de sello digital");
        arranqueFalla(p, "update emisores set cp = ''", "update emisores set cp = '64000'",
                "No se han configurado los datos del emisor o se encuentran incompletos");
        // The folio rows are copied into a backup table before they are deleted, so that the
        // repair can restore them and then drop the backup.
        arranqueFalla(p, "create table folios_respaldo as select * from folios; delete from folios",
                "insert into folios select * from folios_respaldo; drop table folios_respaldo",
                "No se han configurado datos de series y folios");
    }

    /**
     * Runs each "; "-separated statement of romper, then expects a new screen to throw an
     * exception whose message contains mensaje; fail throws an AssertionError, which the Exception
     * catch does not swallow. The repair runs in finally, so a failing case does not leave broken
     * data for the next one.
     */
    private void arranqueFalla(cIPantallaPrincipal p, String romper, String reparar, String mensaje) throws Exception {
        for (String sql : romper.split("; ")) {
            p.conexion.ejecutar(sql);
        }
        try {
            Arnes.pantalla();
            fail("arrancó sin: " + mensaje);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(mensaje));
        } finally {
            for (String sql : reparar.split("; ")) {
                p.conexion.ejecutar(sql);
            }
        }
    }
}
