package interfaz;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Properties;

import javax.swing.JLabel;

import negocio.ModeloDatos;
import negocio.cNPoleo;
import sun.misc.Unsafe;

/**
 * Builds the program's own objects as the constructor of cIPantallaPrincipal does (iniciaParametros,
 * comprobarHASH, the labels, the table model, cNPoleo, cIErrores), without the licence check, which
 * refuses on this machine, and without the window's layout. Runs in the working folder that
 * stubs/preparar.sh made (target/prueba), against its database.
 */
public class Arnes {

    private static cIPantallaPrincipal servicio;

    /**
     * allocateInstance skips the constructor and every field initializer, so each field the code
     * below needs is set here by hand.
     */
    public static cIPantallaPrincipal pantalla() throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        cIPantallaPrincipal p = (cIPantallaPrincipal) ((Unsafe) f.get(null)).allocateInstance(cIPantallaPrincipal.class);
        // parametros would be null otherwise, and iniciaParametros fills this empty object.
        Field parametros = cIPantallaPrincipal.class.getDeclaredField("parametros");
        parametros.setAccessible(true);
        parametros.set(p, new Properties());
        // Exceptions from these two surface with their own messages (see invocar), which
        // InicioTest checks.
        invocar(p, "iniciaParametros");
        invocar(p, "comprobarHASH");
        p.lblProcesando = new JLabel("Status: Esperando...");
        p.lblColaCorreos = new JLabel("Enviando correo 0 de 0");
        p.lblDoctosAProcesar = new JLabel("Documentos a procesar: 0");
        p.modeloEncabezado = new ModeloDatos();
        // cNPoleo receives the window only after the labels and the model exist.
        p.oNPoleo = new cNPoleo(p);
        p.oIErrores = new cIErrores(p);
        p.oIErrores.setResizable(false);
        p.oIErrores.setBounds(100, 100, 600, 300);
        p.oIErrores.setAlwaysOnTop(true);
        return p;
    }

    /** One running service for the whole test run, as Main starts it after the window. */
    public static synchronized cIPantallaPrincipal servicio() throws Exception {
        // Synchronized with a lazy null check: the first caller builds and starts the service, and
        // every later caller shares that instance and its threads.
        if (servicio == null) {
            servicio = pantalla();
            servicio.iniciarServicio();
        }
        return servicio;
    }

    public static Properties parametros(cIPantallaPrincipal p) throws Exception {
        Field parametros = cIPantallaPrincipal.class.getDeclaredField("parametros");
        parametros.setAccessible(true);
        return (Properties) parametros.get(p);
    }

    /**
     * getDeclaredField sees only fields declared on the object's runtime class, not inherited
     * ones.
     */
    public static Object campo(Object objeto, String nombre) throws Exception {
        Field f = objeto.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(objeto);
    }

    static void invocar(Object objeto, String metodo) throws Exception {
        // Finds only a method with no parameters that is declared on the runtime class itself.
        Method m = objeto.getClass().getDeclaredMethod(metodo);
        m.setAccessible(true);
        try {
            m.invoke(objeto);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the method's own exception and
            // message.
            throw (Exception) e.getCause();
        }
    }

    /** Queues a document of one item in conn_encabezado/conn_detalle, as the ERP does. */
    public static void encolar(cIPantallaPrincipal p, String folioErp, String folioSat, String rfc, String formato,
            String extra) throws Exception {
        // Only folioErp is escaped. The other arguments go into the statements as given, and extra
        // is a raw SET list such as "email = ''".
        folioErp = folioErp.replace("'", "''"); // as a text literal in the statements below
        p.conexion.ejecutar("insert into conn_encabezado (cia, tipoDocumento, serie, folioSat, folioErp, fechaCarga,"
                + " fechaDocumento, formato, impresora, numCliente, rfcCliente, nombreCliente, calle, numExterior,"
                + " colonia, localidad, municipio, estado, pais, codigoPostal, email, es, formaPago, tipoOperacion,"
                + " importeTotalEnLetras, moneda, regimenfiscal, lugarexpedicion, importeSubtotal, importeIva,"
                + " porcentajeIva, importeTotal, tipoCambio, leyenda, nota) values ('1', 'FACTURA', 'A', '" + folioSat + "', '"
                + folioErp + "', '2026-12-10T09:00:00', '2026-12-10T09:30:00', '" + formato + "', '', 'C1', '" + rfc
                + "', 'CLIENTE DE PRUEBA SA', 'JUAREZ', '5', 'CENTRO', 'MONTERREY', 'MONTERREY', 'NUEVO LEON', 'MEXICO',"
                + " '64000', 'cliente@cliente.example', 'E1', 'PAGO EN UNA SOLA EXHIBICION', 'EFECTIVO',"
                + " 'CIENTO DIECISEIS PESOS 00/100 M.N.', 'MXN', 'REGIMEN GENERAL', 'MONTERREY, NUEVO LEON', 100, 16, 16,"
                + " 116, 1, 'Leyenda de prueba', 'Nota de prueba')");
        p.conexion.ejecutar("insert into conn_detalle (folioErp, posicion, codigo, cantidad, concepto, notaL, unidadMedida,"
                + " precioUnitario, importePartida, pct_iva, iva, precioPublico, importeTotal) values ('" + folioErp
                + "', 1, 'P001', 2, 'PRODUCTO DE PRUEBA', '', 'PIEZA', 50, 100, 16, 16, 58, 116)");
        // An empty extra leaves the inserted values as they are.
        if (!extra.isEmpty()) {
            p.conexion.ejecutar("update conn_encabezado set " + extra + " where folioErp = '" + folioErp + "'");
        }
    }

    /** Waits until the query's single value equals the expected one (the service threads work on their own). */
    public static String esperar(cIPantallaPrincipal p, String sql, String esperado) throws Exception {
        String valor = null;
        // At most 200 polls 100 ms apart, about 20 s. Returns the last value read even when it
        // never matched, so the caller's assertion shows it. esperado must not be null.
        for (int i = 0; i < 200; i++) {
            ResultSet rs = p.conexion.ejecutarSQL(sql);
            valor = rs.next() ? rs.getString(1) : null;
            if (esperado.equals(valor)) {
                break;
            }
            Thread.sleep(100);
        }
        return valor;
    }
}
