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

    public static cIPantallaPrincipal pantalla() throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        cIPantallaPrincipal p = (cIPantallaPrincipal) ((Unsafe) f.get(null)).allocateInstance(cIPantallaPrincipal.class);
        Field parametros = cIPantallaPrincipal.class.getDeclaredField("parametros");
        parametros.setAccessible(true);
        parametros.set(p, new Properties());
        invocar(p, "iniciaParametros");
        invocar(p, "comprobarHASH");
        p.lblProcesando = new JLabel("Status: Esperando...");
        p.lblColaCorreos = new JLabel("Enviando correo 0 de 0");
        p.lblDoctosAProcesar = new JLabel("Documentos a procesar: 0");
        p.modeloEncabezado = new ModeloDatos();
        p.oNPoleo = new cNPoleo(p);
        p.oIErrores = new cIErrores(p);
        return p;
    }

    /** One running service for the whole test run, as Main starts it after the window. */
    public static synchronized cIPantallaPrincipal servicio() throws Exception {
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

    public static Object campo(Object objeto, String nombre) throws Exception {
        Field f = objeto.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(objeto);
    }

    static void invocar(Object objeto, String metodo) throws Exception {
        Method m = objeto.getClass().getDeclaredMethod(metodo);
        m.setAccessible(true);
        try {
            m.invoke(objeto);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Waits until the query's single value equals the expected one (the service threads work on their own). */
    public static String esperar(cIPantallaPrincipal p, String sql, String esperado) throws Exception {
        String valor = null;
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
