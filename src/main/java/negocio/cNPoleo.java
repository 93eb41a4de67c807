/*
 * Polls an input header table in the background and hands each pending document to its own sealing
 * worker. The constructor takes the connection and table model from the main screen, creates the
 * emitter, certificate, client worker and mail worker, and loads logging settings. setPropiedades
 * has to be called before start, because run reads the mail text from parametros first; setCSD and
 * setEmisor replace the objects given to workers created afterwards. Each loop pass sleeps, counts
 * pending headers, refreshes the screen model, and if any exist builds a worker for the first row,
 * deletes its input rows and then starts it.
 */
package negocio;

import datos.Conexion;
import datos.cNCertificado;

import interfaz.cIPantallaPrincipal;

import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class cNPoleo extends Thread{
    private Conexion conexion;
    private ModeloDatos modelo;
    public Object[][] data = null;
    public cIPantallaPrincipal pantalla;
    public cNEmisor oNEmisor;
    public cNCertificado oNCertificado;
    public hiloClientes procesoClientes;
    public hiloCorreo procesoCorreos;
    private Properties parametros;
    private static Logger log = Logger.getLogger(cNPoleo.class);
    
    public cNPoleo(cIPantallaPrincipal pantalla){
        conexion = pantalla.conexion;
        modelo = pantalla.modeloEncabezado;
        this.pantalla=pantalla;

        oNEmisor = new cNEmisor();

        // Crear certificado
        oNCertificado = new cNCertificado();
        
        // Crear proceso de clientes
        procesoClientes = new hiloClientes(conexion);
        
        // Crear proceso de correos
        procesoCorreos = new hiloCorreo(pantalla.lblColaCorreos, conexion);
        
        // Cargar Log properties
        try{
            Properties props = new Properties();
            // A missing or unreadable resource is caught and printed, and the constructor still
            // finishes without these settings applied.
            props.load(getClass().getResourceAsStream("/interfaz/log4j.properties"));
            PropertyConfigurator.configure(props);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    @Override
    public void run(){
        int fin;
        String txtCorreo;
        
        // Obtener texto para correo
        txtCorreo = parametros.getProperty("textoCorreo");
        procesoCorreos.setTxtCorreo(txtCorreo);
        
        // Iniciar proceso de clientes
        procesoClientes.start();
        
        // Iniciar proceso de correos
        procesoCorreos.start();
        procesoCorreos.setParametros(parametros);
        
        while(true){
            dormir();
            fin = Integer.parseInt(conexion.obtenerDato("select count(*) from conn_encabezado"));
            actualizaTabla(fin);
            // data.length is checked too because actualizaTabla replaces data with an empty array
            // when its query fails, even when fin is above zero.
            if(fin>0 && data.length>0){
                // Row 0 has the lowest id, since the query orders by id, and column 3 holds
                // folioErp, which is what the worker receives.
                hiloProceso procesoSellado = new hiloProceso(procesoClientes,oNCertificado,oNEmisor,data[0][3].toString(),pantalla,procesoCorreos);
                procesoSellado.setParametros(parametros);
                
                // Borrar los datos de input; se reintenta hasta que tenga exito
                boolean errorAlBorrar = true;
                // The whole block, header and every detail id, is retried until one pass runs with
                // no exception; the worker is not started before that.
                do{
                    try{
                        conexion.ejecutar("delete from conn_encabezado where id = "+procesoSellado.getIdEncabezado());
                        int[] idsDetalle = procesoSellado.getIdsDetalle();
                        for(int x=0;x<idsDetalle.length;x++)
                            conexion.ejecutar("delete from conn_detalle where id = "+idsDetalle[x]);
                        errorAlBorrar = false;
                    }catch(Exception ex){
                        errorAlBorrar = true;
                        log.info("Ha habido un problema intentando borrar registros input:\n"+ex.getMessage());
                    }
                }while(errorAlBorrar);
                // Starting only after the deletes means the next poll cannot count or select this
                // same header again.
                procesoSellado.start();
            }
        }
    }
    
    public void actualizaTabla(int fin){
        ResultSet rs;
        
        pantalla.lblDoctosAProcesar.setText("Documentos a procesar: "+fin);
        if(fin>0)
            pantalla.lblProcesando.setText("Status: Procesando...");
        else
            pantalla.lblProcesando.setText("Status: Esperando...");

        try{
            rs = conexion.ejecutarSQL("select tipoDocumento,serie,folioSat,folioErp from conn_encabezado order by id");
            // Sized from the earlier count, so fin = 3 gives three rows of four columns; if the
            // table has fewer rows by now, reading past the end throws and the catch leaves an
            // empty array.
            data = new Object[fin][4];
            for(int i = 0; i < fin; i++){
                rs.next();
                data[i][0] = rs.getString("tipoDocumento");
                data[i][1] = rs.getString("serie");
                data[i][2] = rs.getString("folioSat");
                data[i][3] = rs.getString("folioErp");
            }
        }catch(Exception ex){
            log.info("Imposible traer datos de documentos nuevos: "+ex.getMessage());
            ex.printStackTrace();
            data = new Object[0][4];
        }
        // The model's data is replaced first and listeners told afterwards, so the table redraws
        // from the new array.
        modelo.datos = data;
        modelo.fireTableDataChanged();
    }
    
    public void setPropiedades(Properties par){
        parametros=par;
    }
    
    public void setCSD(cNCertificado oNCertificado){
        this.oNCertificado=oNCertificado;
    }
    
    public void setEmisor(cNEmisor oNEmisor){
        this.oNEmisor=oNEmisor;
    }
    
    /**
     * Waits 10 ms; an interrupt is only logged and the polling loop carries on.
     */
    private void dormir(){
        try{
            sleep(10);
        }catch(InterruptedException ex){
            log.info(ex.getMessage());
        }
    }
}
