/*
 * Queues three documents on a started service and waits until the header queue is empty and five
 * status rows exist. It then checks the error codes recorded for each document and that the screen
 * shows nothing left to process.
 */
package interfaz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J3 and J4: the started service polls the queue, loads and deletes each document, validates it and records its errors. */
public class PoleoTest {

    /**
     * Joins one document's error codes in ascending order with commas, for example "1,6"; with no
     * rows, group_concat gives null.
     */
    private String errores(cIPantallaPrincipal p, String folioErp) {
        return p.conexion.obtenerDato("select group_concat(codigoerror order by codigoerror) from errores where folioerp = '" + folioErp + "'");
    }

    @Test
    public void tomaLosDocumentosEnOrdenYRegistraSusErrores() throws Exception {
        cIPantallaPrincipal p = Arnes.servicio();
        // POL3 already has a cot_registros row before it is queued, the case that adds code 12 to
        // its errors.
        p.conexion.ejecutar("insert into cot_registros (cve_cotizacion, serie, folio, fecha, xml) values ('POL3', 'A', 903, '2026-12-10 09:30:00', 'POL3.xml')");
        Arnes.encolar(p, "POL1", "901", "XAXX010101000", "CARTA", "");
        Arnes.encolar(p, "POL2", "902", "MAL-RFC", "CARTA", "");
        Arnes.encolar(p, "POL3", "903", "XAXX010101000", "CARTA", "");
        assertEquals("0", Arnes.esperar(p, "select count(*) from conn_encabezado", "0"));
        assertEquals("0", p.conexion.obtenerDato("select count(*) from conn_detalle"));
        // Five status rows for three documents; POL2 must have one with estatus 1 under series A
        // and folio 902.
        assertEquals("5", Arnes.esperar(p, "select count(*) from conn_estatus where folioerp like 'POL%'", "5"));
        // The licence stays in force: every station is refused (6)
        assertEquals("6", errores(p, "POL1"));
        assertEquals("1,6", errores(p, "POL2"));
        assertEquals("6,12", errores(p, "POL3"));
        assertEquals("POL1", p.conexion.obtenerDato("select folioerp from errores where folioerp like 'POL%' limit 1"));
        assertEquals("1", p.conexion.obtenerDato("select count(*) from conn_estatus where folioerp = 'POL2' and serie = 'A' and folio = '902' and estatus = 1"));
        assertEquals("Documentos a procesar: 0", p.lblDoctosAProcesar.getText());
        assertEquals(0, p.modeloEncabezado.getRowCount());
    }
}
