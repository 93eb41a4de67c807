/*
 * STAND-IN (stubs/): the Microsoft SQL Server JDBC driver, under its class name, which datos.Conexion
 * loads. There is no SQL Server here: it takes the program's URL
 * jdbc:sqlserver://HOST[:PORT];databaseName=DB;user=U;password=P;
 * and hands the connection on to MariaDB Connector/J on the same host (port 3306 unless one is named).
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver {

    private static final String PREFIJO = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIJO);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] partes = url.substring(PREFIJO.length()).split(";");
        String servidor = partes[0].replace('\\', ':').split(":")[0];
        // Without a port, 3306 is used instead of the 1433 the real driver assumes, and a named
        // instance after a backslash is dropped rather than looked up.
        String puerto = partes[0].matches(".*:\\d+") ? partes[0].replaceAll(".*:", "") : "3306";
        Properties propiedades = new Properties();
        propiedades.putAll(info);
        String base = "";
        for (int i = 1; i < partes.length; i++) {
            String[] par = partes[i].split("=", 2);
            if (par.length < 2) {
                continue;
            }
            if (par[0].equalsIgnoreCase("databaseName")) {
                base = par[1];
            } else {
                propiedades.setProperty(par[0], par[1]);
            }
        }
        return new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + servidor + ":" + puerto + "/" + base, propiedades);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // In this stub the array is empty; the real driver describes its connection properties
        // here.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
