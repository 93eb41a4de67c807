/*
 * Runs on its own thread. It fills in data for cot_registros rows missing xml_doc or pdf by
 * reading the files from the repositorio directory, then fills the date column from fecha wherever
 * date is null. init must configure log4j before ejecuta runs; any exception stops the pass and is
 * logged, and the end message is logged either way.
 */
package interfaz;

import datos.Conexion;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ProcesoActualizacion extends Thread {
    public static final String UTF8_BOM = "\uFEFF";
    private static Logger log = Logger.getLogger(ProcesoActualizacion.class);

    private Conexion conexion;
    private Properties parametros;

    ProcesoActualizacion(Properties parametros, Conexion conexion) {
        this.parametros = parametros;
        this.conexion = conexion;
    }

    @Override
    public void run() {
        try {
            this.init();
            this.ejecuta();
        } catch (Exception e) {
            log.error(e);

        }

        log.info("Proceso de actualización de registros previos al E3000 terminado");
    }

    private void ejecuta() throws Exception {
        log.info("Iniciar búsqueda de CFDIs no actualizados en la base de datos");
        String q = "select fecha,xml,id from cot_registros where (xml_doc is null or pdf is null)";
        ResultSet registros = this.conexion.ejecutarSQL(q);
        while (registros.next()) {
            String datosXML = null;
            FileInputStream fis = null;
            String fecha = registros.getString("fecha");
            String nombrearchivoxml = registros.getString("xml");
            int id = registros.getInt("id");
            // The first eight characters of fecha, with dashes removed, name the date folder; a
            // value starting yyyy-MM-dd keeps "yyyy-MM-" and becomes "yyyyMM".
            fecha = fecha.substring(0, 8).replace("-", "");
            String xml = parametros.getProperty("repositorio") + File.separatorChar + "facturas" + File.separatorChar
                    + fecha + File.separatorChar + "xml" + File.separatorChar + nombrearchivoxml;
            // The PDF is expected beside the XML, under a pdf folder, with the same name and .xml
            // replaced by .pdf.
            String pdf = parametros.getProperty("repositorio") + File.separatorChar + "facturas" + File.separatorChar
                    + fecha + File.separatorChar + "pdf" + File.separatorChar
                    + nombrearchivoxml.replace(".xml", ".pdf");
            File f = new File(xml);
            File fpdf = new File(pdf);
            if (f.isFile()) {
                fis = new FileInputStream(f);
                byte[] b = new byte[(int) f.length()];
                fis.read(b);
                fis.close();
                fis = null;
                datosXML = new String(b, "UTF-8");
                // Strip the byte order mark if present
                if (datosXML.startsWith(UTF8_BOM))
                    datosXML = datosXML.substring(1);
            } else
                log.error("Error al actualizar los registros de la base de datos:" + xml + " no es archivo");
            // A missing file is only logged; its parameter is then bound as null, and the row is
            // still updated.
            if (fpdf.isFile())
                fis = new FileInputStream(fpdf);
            else
                log.error("Error al actualizar los registros de la base de datos:" + pdf + " no es archivo");
            q = "update cot_registros set xml_doc = ?,pdf = ? where id = ?";
            PreparedStatement ps = this.conexion.con.prepareStatement(q);
            ps.setString(1, datosXML);
            ps.setBinaryStream(2, fis);
            ps.setInt(3, id);
            ps.executeUpdate();
            ps.close();
            if (fis != null)
                fis.close();
            // Each row is committed on its own, so rows finished before a failure stay saved.
            this.conexion.con.commit();
        }
        log.info("Fin de actualización de registros de la base de datos");
        log.info("Inicio de corrección de fecha de registros anteriores al E3000");
        // The seconds between the fixed reference time and fecha are converted to bigint before
        // multiplying by 1000 to get milliseconds, so a fecha one day later gives 86400 and then
        // 86400000 without int overflow.
        q = "UPDATE cot_registros SET date = (convert(bigint, DATEDIFF(s,'19700101 05:00:00:000',fecha))*1000) where date is null";
        this.conexion.ejecutar(q);
        this.conexion.con.commit();
        log.info("Fin de corrección de fecha de registros anteriores al E3000");
    }

    private void init() throws Exception {
        Properties props = new Properties();
        // The configuration is read from the classpath resource each time run starts.
        props.load(this.getClass().getResourceAsStream("/interfaz/log4j.properties"));
        PropertyConfigurator.configure(props);
    }
}
