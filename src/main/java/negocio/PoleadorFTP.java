/*
 * Runs as a background thread that, until it is interrupted, pushes every file in the repository's
 * "upload" subfolder to the fixed remote directory "/atioqueue" through MyFtp.enviarACorporativo,
 * then sleeps half an hour. setParametros must be called before start(), because run reads the
 * server and credentials from those properties.
 */
package negocio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class PoleadorFTP extends Thread{
	private String rutaPoleo;
	private static Logger log = Logger.getLogger(PoleadorFTP.class);
	private Properties parametros;
	
	public PoleadorFTP() {
		try (InputStream configuracion = getClass().getResourceAsStream("/interfaz/log4j.properties")) {
			Properties props = new Properties();
			props.load(configuracion);
			PropertyConfigurator.configure(props);
		} catch (IOException ex) {
			java.util.logging.Logger.getLogger(PoleadorFTP.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
    public void run() {
		log.info("Inicio de envío de archivos por FTP al corporativo");
		// For example, a "repositorio" value of "/datos" on Unix gives "/datos/upload".
		rutaPoleo=parametros.getProperty("repositorio").concat(File.separatorChar+"upload");
		String servidorFTP = parametros.getProperty("servidorFTP");//URL
		// If the user or password keys are absent, an anonymous login with an empty password is
		// used.
		String usuarioFTP = parametros.getProperty("usuarioFTP", "anonymous");//Quién se conecta
		String pwdFTP = parametros.getProperty("passwordFTP", "");//Password de quién se conecta
		while (!isInterrupted()){
        	MyFtp xftp = new MyFtp(servidorFTP, usuarioFTP, pwdFTP, rutaPoleo, "/atioqueue");
        	try {
        		// False means the folder could not be listed or some file failed to store. Stored
        		// files are deleted, so the next cycle retries only the ones that failed.
        		if (!xftp.enviarACorporativo())
        			log.info("Se presentó un error al enviar por FTP");
        	}catch (IOException e) {
        		log.info("Se presentó un error al enviar por FTP:\n"+e.getMessage());
				e.printStackTrace();
			}
			dormir();
		}
    }
    
    private void dormir(){
    	try {
			sleep(1800000);//30 minutos
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			// Catching InterruptedException clears the thread's interrupt flag. Setting it again
			// lets the while condition in run see it and stop the loop.
			interrupt();
		}
    }
    
    public void setParametros(Properties parametros) {
		this.parametros = parametros;
	}

}
