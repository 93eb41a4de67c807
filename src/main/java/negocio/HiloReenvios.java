package negocio;

import datos.Conexion;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Background thread that retries failed submissions. Every 10 minutes it reads each .xml in
 * "enviosfallidos" under the "repositorio" parameter, inserts it into conn_detalle and
 * conn_encabezado, and deletes the file once committed. setParametros and setConexion must be
 * called before start, because run and insertaConn use both.
 */
public class HiloReenvios extends Thread {
	private static Logger log = Logger.getLogger(HiloReenvios.class);
	
	private Properties parametros;
	private Conexion conexion;
	
	public HiloReenvios() {
		try {
			Properties props = new Properties();
			// log4j is not configured yet at this point, so a load failure is reported through
			// java.util.logging instead.
			props.load(getClass().getResourceAsStream("/interfaz/log4j.properties"));
			PropertyConfigurator.configure(props);
		} catch (IOException ex) {
			java.util.logging.Logger.getLogger(HiloReenvios.class.getName()).log(Level.SEVERE, null, ex);
		}
		
	}
	
	public void run(){
		// With repositorio "/data" on Unix this gives "/data/enviosfallidos".
		String stringEnviosFallidos = parametros.getProperty("repositorio")+File.separatorChar+"enviosfallidos";
		File fileEnviosFallidos = new File(stringEnviosFallidos);
		// Creating the folder on the first run lets list() return names. If it can't be created,
		// list() returns null and the pass just sleeps.
		if (!fileEnviosFallidos.isDirectory())
			fileEnviosFallidos.mkdirs();
		FilenameFilter filter = new FilenameFilter(){
			public boolean accept(File directory, String fileName){
				// The match ignores case, so "A.XML" is accepted as well as "a.xml".
				return fileName.toLowerCase().endsWith(".xml");
			}
		};
		// The loop never exits. An interrupt only shortens the current sleep, because dormir
		// catches it.
		while(true){
			String[] listFiles = fileEnviosFallidos.list(filter);
			for(int i=0; listFiles!=null && i<listFiles.length; i++){
				// Each file gets a fresh DocumentoNoTimbrado, so parsed data from one file is not
				// carried into the next.
				DocumentoNoTimbrado dnt = new DocumentoNoTimbrado();
				dnt.setParametros(parametros);
				log.info(stringEnviosFallidos+File.separatorChar+listFiles[i]);
				try{
					dnt.creaObjetoDOM(stringEnviosFallidos+File.separatorChar+listFiles[i]);
					cNEncabezado encabezado = dnt.obtenerEncabezadoDeDOM();
					ArrayList<cNDetalle> detalle = dnt.obtenerDetalleDeDOM();
					// The file is deleted only after a commit. Any exception leaves it in place,
					// so it is processed again on the next pass, ten minutes later.
					if(insertaConn(encabezado, detalle)){
						File f = new File(stringEnviosFallidos+File.separatorChar+listFiles[i]);
						// A file that can't be deleted stays in the folder and is processed again
						// on the next pass.
						if(!f.delete())
							log.fatal("Imposible borrar el archivo reenviado: "+f.getPath());
					}
				} catch(Exception e){
					log.fatal("Imposible procesar archivo no enviado al PAC: "+e.getMessage());
					e.printStackTrace();
				}
			}
			dormir(10);
		}
	}
	
	private void dormir(int minutos){
		try {
			// Minutes are converted to milliseconds with int arithmetic: 10 gives 600000. Values
			// above 35791 overflow int.
			sleep(minutos*60*1000);
		} catch (InterruptedException ex) {
			// The interrupt flag is not restored here, so run keeps looping.
			log.info("InterruptedException: "+ex.getMessage());
		}
	}
	
	public void setParametros(Properties parametros) {
		this.parametros = parametros;
	}
	
	/**
	 * Inserts every detail row and then the header in one transaction. Autocommit is turned off
	 * for the duration and turned back on only after a successful commit. The method either
	 * returns true or throws; it never returns false.
	 */
	private boolean insertaConn(cNEncabezado encabezado, ArrayList<cNDetalle> detalle) throws Exception{
		boolean autocommit = false;
		boolean exito = true;
		// This placeholder keeps error non-null. Each failure below replaces it, so the thrown
		// message names only the last failure.
		Exception error = new Exception();
		try {
			autocommit = conexion.con.getAutoCommit();
			if (autocommit)
				conexion.con.setAutoCommit(false);
		} catch(Exception e){
			log.warn("Excepción al investigar autocommit: "+e.getMessage());
			e.printStackTrace();
		}
		// A failed detail row is recorded, but the loop goes on, so every row is attempted before
		// the rollback. An empty detalle inserts only the header.
		for (cNDetalle next : detalle) {
			String q = "insert into conn_detalle (folioErp,posicion,codigo,cantidad,concepto,notaL," +
			"unidadMedida,precioUnitario,importePartida,pct_ieps,ieps,claveestacion,numtarjeta,fechahora," +
			"rfc,foliooperacion,pct_iva,iva,precioPublico,importeTotal,noidentificacion,pedimento,fechapedimento,aduana)" +
			" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// The 24 placeholders, the 24 column names and setter indexes 1 to 24 must stay in the
			// same order.
			try{
				PreparedStatement ps = conexion.con.prepareStatement(q);
				ps.setString(1, next.getFolioERP());
				ps.setInt(2, next.getPosicion());
				ps.setString(3, next.getCodigo());
				ps.setDouble(4, next.getCantidad());
				ps.setString(5, next.getConcepto());
				ps.setString(6, next.getNotaL());
				ps.setString(7, next.getUnidadMedida());
				ps.setDouble(8, next.getPrecioUnitario());
				ps.setDouble(9, next.getImportePartida());
				ps.setDouble(10, next.getPct_ieps());
				ps.setDouble(11, next.getIeps());
				ps.setString(12, next.getClaveestacion());
				ps.setString(13, next.getNumtarjeta());
				ps.setString(14, next.getFechahora());
				ps.setString(15, next.getRfc());
				ps.setString(16, next.getFoliooperacion());
				ps.setDouble(17, next.getPct_iva());
				ps.setDouble(18, next.getIva());
				ps.setDouble(19, next.getPrecioPublico());
				ps.setDouble(20, next.getImporteTotal());
				ps.setString(21, next.getNoIdentificacion());
				ps.setString(22, next.getPedimento());
				ps.setString(23, next.getFechaPedimento());
				ps.setString(24, next.getAduana());
			ps.execute();
			ps.close();
			} catch(Exception e){
				exito = false;
				log.fatal("Error al insertar detalle: "+e.getMessage());
				error = e;
			}
		}
		// The header goes in after the details, inside the same transaction. Its 59 columns,
		// placeholders and setter indexes must stay aligned.
		try{
			String q = "insert into conn_encabezado (cia,tipoDocumento,serie,folioSat,folioErp,fechaCarga,fechaDocumento,formato,impresora,numCliente,rfcCliente,nombreCliente,calle," +
			"numExterior,numInterior,localidad,colonia,municipio,estado,pais,codigoPostal,contacto,telefono,email,login,claveAddenda,es,claveClientePemex,nota,pos,terminal,formaPago,tipoOperacion,leyenda,periodoDesde,periodoHasta," +
			"importeIeps,porcentajeIeps,importeSubtotal,importeIva,porcentajeIva,importeRetencion,porcentajeRetencion,importeTotal,importeTotalEnLetras,tipoCambio," +
			"moneda,numerodecuenta,resumendecobranza,saldo,addenda,regimenfiscal,lugarexpedicion,numctapago,foliofiscalorig,seriefoliofiscalorig,fechafoliofiscalorig,montofoliofiscalorig,retencionisr)" +
			" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement ps = conexion.con.prepareStatement(q);
			ps.setString(1,encabezado.getCia());
			ps.setString(2,encabezado.getTipoDocumento());
			ps.setString(3,encabezado.getSerie());
			ps.setString(4,encabezado.getFolioSat());
			ps.setString(5,encabezado.getFolioErp());
			ps.setString(6, encabezado.getFechaCarga());
			ps.setString(7, encabezado.getFechaDocumento());
			ps.setString(8, encabezado.getFormato());
			ps.setString(9, encabezado.getImpresora());
			ps.setString(10, encabezado.getNumCliente());
			ps.setString(11, encabezado.getRfcCliente());
			ps.setString(12, encabezado.getNombreCliente());
			ps.setString(13, encabezado.getCalle());
			ps.setString(14, encabezado.getNumExterior());
			ps.setString(15, encabezado.getNumInterior());
			ps.setString(16, encabezado.getLocalidad());
			ps.setString(17, encabezado.getColonia());
			ps.setString(18, encabezado.getMunicipio());
			ps.setString(19, encabezado.getEstado());
			ps.setString(20, encabezado.getPais());
			ps.setString(21, encabezado.getCodigoPostal());
			ps.setString(22, encabezado.getContacto());
			ps.setString(23, encabezado.getTelefono());
			ps.setString(24, encabezado.getEmail());
			ps.setString(25, encabezado.getLogin());
			ps.setString(26, encabezado.getClaveAddenda());
			ps.setString(27, encabezado.getEs());
			ps.setString(28, encabezado.getClaveClientePemex());
			ps.setString(29, encabezado.getNota());
			ps.setString(30, encabezado.getPos());
			ps.setString(31, encabezado.getTerminal());
			ps.setString(32, encabezado.getFormaPago());
			ps.setString(33,encabezado.getTipoOperacion());
			ps.setString(34,encabezado.getLeyenda());
			ps.setString(35, encabezado.getPeriodoDesde());
			ps.setString(36, encabezado.getPeriodoHasta());
			ps.setDouble(37,encabezado.getImporteIeps());
			ps.setDouble(38,encabezado.getPorcentajeIeps());
			ps.setDouble(39,encabezado.getImporteSubtotal());
			ps.setDouble(40,encabezado.getImporteIva());
			ps.setDouble(41,encabezado.getPorcentajeIva());
			ps.setDouble(42,encabezado.getImporteRetencion());
			ps.setDouble(43,encabezado.getPorcentajeRetencion());
			ps.setDouble(44,encabezado.getImporteTotal());
			ps.setString(45,encabezado.getImporteTotalEnLetras());
			ps.setDouble(46,encabezado.getTipoCambio());
			ps.setString(47,encabezado.getMoneda());
			ps.setString(48,encabezado.getNumeroDeCuenta());
			ps.setString(49,encabezado.getResumenDeCobranza());
			ps.setString(50,encabezado.getSaldo());
			ps.setString(51,encabezado.getAddenda());
			ps.setString(52,encabezado.getRegimenFiscal());
			ps.setString(53,encabezado.getLugarExpedicion());
			ps.setString(54,encabezado.getNumCtaPago());
			ps.setString(55,encabezado.getFolioFiscalOrig());
			ps.setString(56,encabezado.getSerieFolioFiscalOrig());
			ps.setString(57,encabezado.getFechaFolioFiscalOrig());
			ps.setDouble(58,encabezado.getMontoFolioFiscalOrig());
			ps.setDouble(59,encabezado.getRetencionISR());
			ps.execute();
			ps.close();
		} catch(Exception e){
			exito = false;
			log.fatal("Error al insertar encabezado: "+e.getMessage());
			error = e;
		}
		if(!exito){
			// The rollback also undoes detail rows that were inserted successfully earlier in this
			// call.
			conexion.con.rollback();
			error.printStackTrace();
			throw new Exception("Hubo un problema al encolar documento no timbrado: "+error.getMessage());
		}
		else{
			// Commit first, then turn autocommit back on. Turning it on before the commit would
			// end the transaction.
			conexion.con.commit();
			try{
				if(autocommit)
					conexion.con.setAutoCommit(true);
			} catch(Exception e){
				log.warn("Error al hacer autocommit:"+e.getMessage());
				e.printStackTrace();
			}
			return true;
		}
	}
	
	public void setConexion(Conexion conexion){
		this.conexion = conexion;
	}
}
