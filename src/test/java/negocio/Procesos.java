package negocio;

import java.util.Properties;

import datos.cNCertificado;
import interfaz.Arnes;
import interfaz.cIPantallaPrincipal;
import pac.ServidorPAC;

/**
 * Runs a queued document the way hiloProceso does once CFD.esValido accepts it (here the licence
 * refuses every station, so the tests call the sealing behind that check), with the issuer, the CSD
 * and the client and mail queues of the program's own cNPoleo.
 */
public class Procesos {

    /** Starts the PAC stand-in and points this JVM at it, as the start command does. */
    public static ServidorPAC iniciarPAC(int puerto) throws Exception {
        // Java's default HTTP handler reads http.proxyHost and http.proxyPort, so plain-HTTP
        // requests from this JVM go to ServidorPAC on this port. The settings stay for the whole
        // JVM, not just this call.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(puerto));
        ServidorPAC pac = new ServidorPAC(puerto);
        pac.iniciar();
        return pac;
    }

    /** The program's objects with FTP set and the clients' queue running, as the service has them. */
    public static cIPantallaPrincipal pantallaConFTP() throws Exception {
        cIPantallaPrincipal p = Arnes.pantalla();
        parametros(p).setProperty("servidorFTP", "127.0.0.1");
        poleo(p).procesoClientes.start();
        return p;
    }

    /** A certificate of another key (its number in the same 20 ASCII digits), to make the issuer's seal fail. */
    public static byte[] certificadoAjeno() throws Exception {
        // Only the certificate is kept, so the new key goes to /dev/null. This needs openssl on
        // the PATH and a Unix /dev/null. readAllBytes returns when openssl closes its output.
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout",
                "/dev/null", "-outform", "DER", "-subj", "/CN=OTRO", "-set_serial", "0x3330303031303030303030333030303939393939").start();
        return openssl.getInputStream().readAllBytes();
    }

    /**
     * Re-wires the screen's cNPoleo with its parameters, CSD and issuer on every call. Callers get
     * a ready poleo whatever the setup order, and see changes made to those shared objects.
     */
    public static cNPoleo poleo(cIPantallaPrincipal p) throws Exception {
        cNPoleo poleo = (cNPoleo) Arnes.campo(p, "oNPoleo");
        poleo.setPropiedades(Arnes.parametros(p));
        poleo.setCSD((cNCertificado) Arnes.campo(p, "oNCertificado"));
        poleo.setEmisor((cNEmisor) Arnes.campo(p, "oNEmisor"));
        return poleo;
    }

    /** Loads the document as hiloProceso's constructor does and deletes its input rows as cNPoleo does. */
    public static CFD cargar(cIPantallaPrincipal p, String folioErp) throws Exception {
        cNPoleo poleo = poleo(p);
        CFD cfd = new CFD(p);
        cfd.setEncabezado(p.conexion, folioErp);
        cfd.setDetalle(p.conexion, folioErp);
        cfd.setEmisor(poleo.oNEmisor);
        cfd.setParametros(Arnes.parametros(p));
        // The input rows are deleted only after setEncabezado and setDetalle have read them.
        // Deleting first would leave nothing to load.
        p.conexion.ejecutar("delete from conn_encabezado where folioErp = ?", folioErp);
        p.conexion.ejecutar("delete from conn_detalle where folioErp = ?", folioErp);
        return cfd;
    }

    /** What hiloProceso.run does once the document is valid: seal it in the mode of the parameters, then print it. */
    public static CFD procesar(cIPantallaPrincipal p, String folioErp) throws Exception {
        cNPoleo poleo = poleo(p);
        CFD cfd = cargar(p, folioErp);
        Properties parametros = Arnes.parametros(p);
        // indModalidad must be set, since a missing one throws NullPointerException here. Any
        // value other than CFDI goes to sellar.
        if (parametros.getProperty("indModalidad").equals("CFDI")) {
            cfd.sellarCFDI(poleo.oNEmisor, poleo.oNCertificado, poleo.procesoClientes, poleo.procesoCorreos);
            // Cancellations are not checked with validaSellado.
            if (!cfd.encabezado.getTipoDocumento().equalsIgnoreCase("CANCELACION")) {
                cfd.validaSellado(p.conexion, folioErp);
            }
        } else {
            cfd.sellar(poleo.oNEmisor, poleo.oNCertificado, poleo.procesoClientes, poleo.procesoCorreos);
        }
        // Any value containing an S, such as "SI", turns on printing. A missing value turns it
        // off.
        if (parametros.getProperty("impresionAutomatica") != null && parametros.getProperty("impresionAutomatica").contains("S")) {
            cfd.imprimirCFD(p.conexion, parametros.getProperty("repositorio"));
        }
        return cfd;
    }

    public static Properties parametros(cIPantallaPrincipal p) throws Exception {
        return Arnes.parametros(p);
    }
}
