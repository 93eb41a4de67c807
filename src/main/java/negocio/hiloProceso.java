package negocio;

import datos.cNCertificado;

import interfaz.cIPantallaPrincipal;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Thread that seals one ERP document. The header and detail are loaded from the database in the
 * constructor, on the calling thread.
 */
public class hiloProceso extends Thread {

    // Objeto que gestiona todo el documento
    private CFD cfd;
    private cIPantallaPrincipal pantalla;
    private String folioERP;
    // Manda los parámetros del EMISOR
    private cNEmisor oNEmisor;
    // Manda los parámetros del CERTIFICADO
    private cNCertificado oNCertificado;
    // Cola de procesamiento para todos los documentos
    private hiloClientes procesoClientes;
    // Cola de procesamiento para el correo
    private hiloCorreo procesoCorreo;
    private Properties parametros;
    private static Logger log = Logger.getLogger(hiloProceso.class);

    public hiloProceso(hiloClientes procesoClientes, cNCertificado oNCertificado, cNEmisor oNEmisor, String folioERP, cIPantallaPrincipal pantalla, hiloCorreo procesoCorreo) {
        this.procesoClientes = procesoClientes;
        this.oNCertificado = oNCertificado;
        this.oNEmisor = oNEmisor;
        this.folioERP = folioERP;
        this.pantalla = pantalla;
        this.procesoCorreo = procesoCorreo;
        // Loading happens here so that getIdEncabezado and getIdsDetalle work before start.
        this.cfd = new CFD(pantalla);
        cfd.setEncabezado(pantalla.conexion, folioERP);
        cfd.setDetalle(pantalla.conexion, folioERP);
        cfd.setEmisor(this.oNEmisor);

        try {
            /* ****************************************************
             * Cargando configuración de log4j desde el classpath
             */

            Properties props = new Properties();
            props.load(this.getClass().getResourceAsStream("/interfaz/log4j.properties"));
            PropertyConfigurator.configure(props);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Regresa el ID del encabezado
    public int getIdEncabezado() {
        return cfd.encabezado.getId();
    }

    /**
     * Ids come back in detail order; with no detail lines the array is empty.
     */
    public int[] getIdsDetalle() {
        int tamanio = cfd.detalle.length;
        int[] retorno = new int[tamanio];
        
        for (int i = 0; i < tamanio; i++) {
            retorno[i] = cfd.detalle[i].getId();
        }
        
        return retorno;
    }

    @Override
    public void run() {
        this.dormir();

        // Cargando parámetros de impresión
        cfd.setParametros(parametros);

        // Generación del documento
        boolean valido = cfd.esValido(pantalla.conexion);

        // An invalid document ends the thread without recording anything here.
        if (valido) {

            try {
                // Only exactly "CFDI" takes the CFDI path; every other value seals the classic
                // way. A missing key throws and is recorded as error 4.
                if (parametros.getProperty("indModalidad").equals("CFDI")) {
                    cfd.sellarCFDI(oNEmisor, oNCertificado, procesoClientes, procesoCorreo);
                    //Se valida el sellado solo si no es cancelación
                    if(!cfd.encabezado.getTipoDocumento().equalsIgnoreCase("CANCELACION")){
                        // The comparison ignores case, so "cancelacion" also skips validation.
                        cfd.validaSellado(pantalla.conexion, folioERP);//Validar sello antes de imprimir
                    }
                    
                } else {
                    cfd.sellar(oNEmisor, oNCertificado, procesoClientes, procesoCorreo);
                }

                // Imprimir de manera automática si está habilitado. 
                if (parametros.getProperty("impresionAutomatica") != null && parametros.getProperty("impresionAutomatica").contains("S")) {
                    // contains("S") means values like "S" or "SI" turn on printing, but a
                    // lowercase "s" does not.
                    cfd.imprimirCFD(pantalla.conexion, parametros.getProperty("repositorio"));
                }
                
                System.out.println("Final del sellado");
            } catch (Exception ex) {
                // Este es para capturar cualquier error; se registra con código 4
                this.insertarError(4, ex.getMessage());
                
                // Mensaje informativo                
                log.error(ex.getMessage());
                
                ex.printStackTrace();
                
                // Mostrar errores de manera automática
                pantalla.actionPerformedVerErrores();
            }            
        }
    }

    private void insertarError(int codigoError, String mensajeError) {
        cfd.insertarError(codigoError, mensajeError);
    }

    public void setParametros(Properties parametros) {
        this.parametros = parametros;
    }

    private void dormir() {
        try {
            sleep(10);
        } catch (InterruptedException ex) {
            log.info(ex.getMessage());
        }
    }
}
