/*
 * Runs as a background worker that writes queued customer records into the receptores table. Other
 * threads add records through agregaReceptor; every 30 ms the loop takes the first queued record,
 * inserts or updates it by its csc value, and then removes it from the queue. Every method that
 * touches the list is synchronized on this object, so adding and removing cannot interleave, and
 * each notify wakes one thread waiting on this object's monitor, if any.
 */
package negocio;

import datos.Conexion;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class hiloClientes extends Thread {
    Conexion conexion;
    /**
     * Queue in insertion order; a record stays in it while being written and leaves only after the
     * write succeeds or fails with SQLException.
     */
    private ArrayList<cNReceptores> oNReceptores;

    public hiloClientes(Conexion con){
        conexion=con;
        oNReceptores = new ArrayList<>();
    }

    @Override
    public void run(){
        cNReceptores receptor = null;
        while(true){
            try{
                sleep(30);
                receptor = obtenSiguienteCliente();
                if(receptor!=null){
                    insertaReceptor(receptor);
                    removerClienteDeLista(receptor);
                }
            }catch(InterruptedException ex){
                ex.printStackTrace();
            }catch(SQLException ex){
                ex.printStackTrace();
                // A failed record is dropped rather than retried, so the next pass moves on to the
                // following one.
                removerClienteDeLista(receptor);
            }
        }
    }

    /**
     * Runs with the object's lock held, so agregaReceptor waits while a record is being written.
     * The count picks between two statements whose placeholders share one order, ending with csc,
     * so the same sixteen setString calls serve both.
     */
    private synchronized boolean insertaReceptor(cNReceptores receptor) throws SQLException{
        PreparedStatement pstExiste = conexion.con.prepareStatement("select count(*) from receptores where csc = ?");
        pstExiste.setString(1, receptor.getCsc());
        ResultSet rsExiste = pstExiste.executeQuery();
        rsExiste.next();
        int existe = rsExiste.getInt(1);
        rsExiste.close();
        pstExiste.close();
        String sql;
        if(existe==0)
            sql = "insert into receptores (rfc,nombre,calle,numexterior,numinterior,colonia,localidad,referencia,municipio,estado,pais,cp,contacto,email,addenda,csc) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        else
            sql = "update receptores set rfc=?,nombre=?,calle=?,numexterior=?,numinterior=?,colonia=?,localidad=?,referencia=?,municipio=?,estado=?,pais=?,cp=?,contacto=?,email=?,addenda=? where csc = ?";
        PreparedStatement pst = conexion.con.prepareStatement(sql);
        // Each value is cut to a fixed maximum: a 15-character rfc keeps its first 13, while
        // shorter values pass whole because Math.min then picks their own length.
        pst.setString(1, receptor.getRfc().substring(0,Math.min(13,receptor.getRfc().length())));
        pst.setString(2, receptor.getNombre().substring(0,Math.min(150,receptor.getNombre().length())));
        pst.setString(3, receptor.getCalle().substring(0,Math.min(100,receptor.getCalle().length())));
        pst.setString(4, receptor.getNumexterior().substring(0,Math.min(20,receptor.getNumexterior().length())));
        pst.setString(5, receptor.getNuminterior().substring(0,Math.min(20,receptor.getNuminterior().length())));
        pst.setString(6, receptor.getColonia().substring(0,Math.min(50,receptor.getColonia().length())));
        pst.setString(7, receptor.getLocalidad().substring(0,Math.min(50,receptor.getLocalidad().length())));
        pst.setString(8, receptor.getReferencia().substring(0,Math.min(50,receptor.getReferencia().length())));
        pst.setString(9, receptor.getMunicipio().substring(0,Math.min(50,receptor.getMunicipio().length())));
        pst.setString(10, receptor.getEstado().substring(0,Math.min(50,receptor.getEstado().length())));
        pst.setString(11, receptor.getPais().substring(0,Math.min(50,receptor.getPais().length())));
        pst.setString(12, receptor.getCp().substring(0,Math.min(5,receptor.getCp().length())));
        pst.setString(13, receptor.getContacto().substring(0,Math.min(100,receptor.getContacto().length())));
        pst.setString(14, receptor.getEmail().substring(0,Math.min(200,receptor.getEmail().length())));
        pst.setString(15, receptor.getAddenda().substring(0,Math.min(50,receptor.getAddenda().length())));
        pst.setString(16, receptor.getCsc().substring(0,Math.min(20,receptor.getCsc().length())));
        pst.execute();
        pst.close();
        return true;
    }

    /**
     * Reports whether any record is queued, under the same lock as the other list methods.
     */
    private synchronized boolean hayReceptores(){
        boolean ret=oNReceptores.size()>0;
        notify();
        return ret;
    }

    public synchronized void agregaReceptor(cNReceptores receptor){
        oNReceptores.add(receptor);
        notify();
    }

    /**
     * Removes every entry for which equals holds, so a record queued twice leaves in one call.
     */
    private synchronized void removerClienteDeLista(cNReceptores receptor){
        Iterator<cNReceptores> i = oNReceptores.iterator();
        cNReceptores r;
        while(i.hasNext()){
            r=i.next();
            if(r.equals(receptor))
                i.remove();
        }
        notify();
    }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    private synchronized cNReceptores obtenSiguienteCliente(){
        cNReceptores ret=null;
        Iterator<cNReceptores> i = oNReceptores.iterator();
        if(i.hasNext())
            ret=i.next();
        notify();
        return ret;
    }
}
