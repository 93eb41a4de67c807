/*
 * Wraps one JDBC Connection, chosen among three database engines by the cualSMBD constant, and
 * runs parameterized statements on it. ejecutar and ejecutarSQL open the connection on first use,
 * bind each value by position and, for updates, commit at once. obtenerDato and toString read
 * results back as Strings. The public con field is shared with callers that prepare their own
 * statements on it.
 */
package datos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class Conexion {
    private String servidor = "";
    private String db = "";
    private String user = "";
    private String pass = "";
    private int cualSMBD = 0;
    public static final int SQLSERVER = 1;
    public static final int MYSQL = 2;
    public static final int SQLANYWHERE = 3;

    public Conexion(String servidor, String db, String user, String pass, int cualSMBD) {
        this.servidor = servidor;
        this.db = db;
        this.user = user;
        this.pass = pass;
        this.cualSMBD = cualSMBD;
    }

    public void conectar() throws Exception {
        String connectionUrl = "";
        // Each engine has its own driver class and URL form: SQL Server takes the credentials
        // inside the URL, while the other two pass them as arguments. Any other cualSMBD value
        // matches no case and leaves con as it was.
        switch (this.cualSMBD) {
            case SQLSERVER:
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
                connectionUrl = "jdbc:sqlserver://" + this.servidor + ";" + "databaseName=" + this.db + ";user="
                        + this.user + ";password=" + this.pass + ";";
                this.con = DriverManager.getConnection(connectionUrl);
                break;
            case MYSQL:
                Class.forName("com.mysql.jdbc.Driver");
                this.con = DriverManager.getConnection("jdbc:mysql://" + this.servidor + "/" + this.db, this.user, this.pass);
                break;
            case SQLANYWHERE:
                Class.forName("com.sybase.jdbc4.jdbc.SybDriver");
                this.con = DriverManager
                        .getConnection("jdbc:sybase:Tds:" + this.servidor + "?ServiceName=" + this.db, this.user, this.pass);
        }
    }

    public void desconectar() throws Exception {
        this.con.close();
    }

    public void ejecutar(String sql, Object... valores) throws Exception {
        if (this.con == null) {
            conectar();
        }
        PreparedStatement stm = this.con.prepareStatement(sql);
        // Values bind in order to placeholders 1..n, so ejecutar("... where id = ?", 7) sets 7 as
        // parameter 1.
        for (int i = 0; i < valores.length; i++) stm.setObject(i + 1, valores[i]);
        stm.execute();
        this.con.commit();
        stm.close();
    }

    public ResultSet ejecutarSQL(String sql, Object... valores) throws Exception {
        if (this.con == null) {
            conectar();
        }
        // A scrollable result set is requested so that toString can jump to the last row and back
        // with beforeFirst.
        PreparedStatement stm = this.con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < valores.length; i++) stm.setObject(i + 1, valores[i]);
        ResultSet rs = stm.executeQuery();
        // closeOnCompletion closes the statement once the caller closes the returned ResultSet, so
        // closing it is the caller's job.
        stm.closeOnCompletion();

        return rs;
    }

    public String obtenerDato(String sql, Object... valores) {
        String dato = "0";
        try {
            ResultSet rsd = ejecutarSQL(sql, valores);
            // Each row overwrites dato, so the first column of the last row wins; with no rows, or
            // on any error, the default "0" is returned.
            while (rsd.next())
                dato = rsd.getString(1);
            rsd.close();
        } catch (Exception ex) {
            System.out.println("Error al obtener datos de columna:\n" + ex.getMessage());
        }

        return dato;
    }

    public String[][] toString(ResultSet res) throws Exception {
        ResultSetMetaData rsmd = res.getMetaData();

        int col = rsmd.getColumnCount();
        // Move to the last row to obtain the row count
        res.last();
        int fil = res.getRow();
        // With 3 rows and 2 columns the matrix is 3 by 2, and matrix[i][j] comes from column j+1
        // of row i+1.
        String[][] matrix = new String[fil][col];
        res.beforeFirst();

        for (int i = 0; i < fil; i++) {
            res.next();
            for (int j = 0; j < col; j++) {
                matrix[i][j] = res.getString(j + 1);
            }
        }
        return matrix;
    }

    public Connection con = null;
}
