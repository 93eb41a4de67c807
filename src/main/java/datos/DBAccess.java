/*
 * Holds a Conexion and a CFD reference; conectar reopens the shared connection when it no longer
 * passes a validity check.
 */
package datos;

import java.sql.SQLException;

import negocio.CFD;

public class DBAccess {
    private final Conexion conexion;
    private CFD cfd;

    public DBAccess(Conexion conexion) {
        this.conexion = conexion;
    }

    public void setCFD(CFD cfd) {
        this.cfd = cfd;
    }

    public void conectar() {
        try {
            // isValid waits at most one second, and any failure here is printed and swallowed so
            // the caller continues.
            if (!conexion.con.isValid(1)) {
                conexion.desconectar();
                conexion.conectar();
            }
        } catch (Exception ex) {
            System.out.println("Ha habido un error: " + ex.getMessage());
        }
    }

    public boolean insertarCFDI() throws SQLException {
        return true;
    }
}
