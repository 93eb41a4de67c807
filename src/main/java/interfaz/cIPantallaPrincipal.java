/*
 * Main window of a document-processing service. Its constructor loads settings from the Windows
 * registry and the database `parametros` table, connects to SQL Server, and rewrites template and
 * image files on disk when they differ from the database copies. It then checks the license
 * against the issuer's RFC and builds a fixed-position Swing layout. All settings live in the
 * shared Properties object `parametros`: `iniciaParametros` fills it, and `iniciarServicio` later
 * hands it to the polling, FTP, resend and update threads. `iniciarServicio` must run after
 * construction, since it needs the certificate, issuer and connection set up there.
 */
package interfaz;

import com.aluxoft.license.Verifier;

import datos.Conexion;
import datos.WindowsRegistry;
import datos.cNCertificado;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.print.PrintService;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import negocio.HiloReenvios;
import negocio.ModeloDatos;
import negocio.PoleadorFTP;
import negocio.cNEmisor;
import negocio.cNPoleo;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.util.Arrays;

import util.Base64Coder;
import util.MD5;

public class cIPantallaPrincipal extends JFrame {

    /**
     * Grid of document headers, backed by `modeloEncabezado` and shown through
     * `panelTableEncabezado`.
     */
    private JTable table_encabezado;
    private JScrollPane panelTableEncabezado;
    private JPanel panelPrincipal;
    private JLabel logo;
    private JLabel logoedifact;
    /**
     * Public, so any object holding this frame can write status text into these labels.
     */
    public JLabel lblProcesando, lblDoctosAProcesar, lblColaCorreos;
    private JButton btnDetener, btnMinimizar, btnErrores;
    private ImageIcon logoatio;
    private ImageIcon imagenEdifactMx;
    /**
     * Opened in `iniciaParametros` and later passed to the resend and update threads, so those
     * threads share this one connection.
     */
    public Conexion conexion;
    /**
     * Created before `oNPoleo` receives this frame in its constructor, so the model already exists
     * when that object gets the reference.
     */
    public ModeloDatos modeloEncabezado;
    /**
     * Single store for every setting: registry values, database parameters, derived paths and the
     * license string all end up here.
     */
    private Properties parametros = new Properties();//properties para cargar parametros
    public cIErrores oIErrores;
    /**
     * Package-private polling thread, built in the constructor but only configured and started by
     * `iniciarServicio`.
     */
    cNPoleo oNPoleo;
    private static Logger log = Logger.getLogger(cIPantallaPrincipal.class);
    /**
     * Set only when the `certificados` row with id 1 exists; otherwise `iniciaParametros` throws
     * and the constructor exits the process.
     */
    private cNCertificado oNCertificado;
    /**
     * Filled from the `emisores` row with `csc=1`, each text column trimmed and a null column
     * stored as an empty string.
     */
    private cNEmisor oNEmisor;

    /**
     * The steps run in a fixed order: settings and connection first, then template checks, then
     * the license test, then the UI. The license test dereferences `oNEmisor`, which only a
     * successful `iniciaParametros` creates.
     */
    public cIPantallaPrincipal() {
        try {
            // Any failure here is fatal. The message is shown, logged, and the process ends with
            // status -1.
            iniciaParametros();
        } catch (Exception ex) {
            String mensajeError = "Error inicializando sistema\n" + ex.getMessage();
            JOptionPane.showMessageDialog(null, mensajeError);
            loggear(mensajeError);
            System.exit(-1);
        }
        try {
            // Unlike the step above, a failure while syncing templates is only logged, and startup
            // continues.
            comprobarHASH();
        } catch (Exception ex) {
            log.info("Se presentó un error al verificar checksum:"+ex.getMessage());
            ex.printStackTrace();
        }
        
        // Uses the license string stored at the end of `iniciaParametros` and the issuer's RFC. If
        // the RFC is not covered, the user is told and the process exits with status 0.
        boolean verifyLicense = Verifier.verifyLicense(parametros.getProperty("licencia.edifactmx"), oNEmisor.getRfc());
        if (!verifyLicense) {
            JOptionPane.showMessageDialog(null, "Error en la licencia!\n"
                    + "Consulte a su proveedor\n"
                    + "El RFC " + oNEmisor.getRfc() + " no se encuentra en la licencia maestra");
            log.error("Error en la licencia. No se encuentra el RFC: " + oNEmisor.getRfc());
            System.exit(0);
        }


        /*-----Deshabilitar cierre con boton X-----*/
        this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Together with the line above, the window's close button does nothing. Within this class
        // the process ends only on a startup failure, a license failure, or the correct password
        // after Detener.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    /*-----Contenido de panelPrincipal (Añadir componentes a panel)-----*/

        //Panel principal
        panelPrincipal = new JPanel();

        //logo atio
        logo = new JLabel();
        // The image resource is resolved relative to this class's package on the classpath.
        logoatio = new ImageIcon(this.getClass().getResource("logoatio.jpg"));

        logoedifact = new JLabel();
        lblProcesando =  new JLabel("Status: Esperando...");
        lblColaCorreos =  new JLabel("Enviando correo 0 de 0");
        imagenEdifactMx = new ImageIcon(this.getClass().getResource("image001.jpg"));

        //etiqueta lbl doctos a procesar
        lblDoctosAProcesar = new JLabel("Documentos a procesar: 0");

        //boton detener
        btnDetener = new JButton("Detener");

        //boton minimizar
        btnMinimizar = new JButton("Minimizar");

        btnErrores = new JButton("Ver errores");

        //JTable encabezado
        modeloEncabezado = new ModeloDatos();
        table_encabezado = new JTable(modeloEncabezado);
        
        //scrollpanel para la tabla encabezado
        panelTableEncabezado = new JScrollPane(table_encabezado);

        // The poller gets this frame at construction; its settings, certificate and issuer are
        // supplied later in `iniciarServicio`.
        oNPoleo = new cNPoleo(this);
        
        // The error window also receives this frame and stays hidden until
        // `actionPerformedVerErrores` shows it.
        oIErrores = new cIErrores(this);

        //Modificando la ventana principal

        setTitle("EdifactMx E3000 V" + parametros.getProperty("version"));

        //añadiendo imagenes a label logo
        logo.setIcon(logoatio);//añadiendo icono al label
        // The panel uses a null layout, so each component needs explicit bounds. Here the size
        // comes from the icon so the whole image is visible.
        logo.setBounds(12, 12, logoatio.getIconWidth(), logoatio.getIconHeight());//spacio utilizado

        logoedifact.setIcon(imagenEdifactMx);//añadiendo icono al label
        logoedifact.setBounds(341, 285, imagenEdifactMx.getIconWidth(), imagenEdifactMx.getIconHeight());//spacio utilizado


        //modificando posicion y largo y ancho de jlabel

        lblProcesando.setBounds(12, 100, 150, 25);
        lblColaCorreos.setBounds(12, 340, 250, 25);
        lblDoctosAProcesar.setBounds(300, 100, 160, 25);

        //modificando posicion y largo y ancho de btnDetener
        btnDetener.setBounds(500, 20, 100, 25);

        //modificando posicion y largo y ancho de btnMinimizar
        btnMinimizar.setBounds(500, 50, 100, 25);
        
        //modificando posicion y largo y ancho de btnErrores
        btnErrores.setBounds(12, 300, 100, 25);

        // The error window gets a fixed size and position and stays above other windows once
        // shown.
        oIErrores.setResizable(false);
        oIErrores.setBounds(100 ,100 ,600 ,300);
        oIErrores.setAlwaysOnTop(true);


        
        //posicion y largo y ancho de jpanelTabla
        panelTableEncabezado.setBounds(12, 120, 590, 165);

    /*-----Agregar eventos-----*/

        //btnDetener
        btnDetener.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Leaving requires a password; see `actionPerformedSalir`.
                actionPerformedSalir();
            }
        });

        //btnMinimizar
        btnMinimizar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only iconifies the window; the background threads keep running.
                actionPerformedMinimizar();
            }
        });

        //btnErrores
        btnErrores.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Refreshes the error list each time, even if the window is already open.
                actionPerformedVerErrores();
            }
        });

        //Añadir componentes al panel principal
        panelPrincipal.setLayout(null);
        // With the null layout set just above, every component added below is placed solely by its
        // `setBounds` call.
        panelPrincipal.setBackground(Color.white);
        panelPrincipal.add(logo);
        panelPrincipal.add(logoedifact);

        panelPrincipal.add(panelTableEncabezado); 
        panelPrincipal.add(btnDetener);
        panelPrincipal.add(btnMinimizar);
        panelPrincipal.add(btnErrores);
        panelPrincipal.add(lblProcesando);
        panelPrincipal.add(lblColaCorreos);

        panelPrincipal.add(lblDoctosAProcesar);


        //Agregando panelPrincipal para que se visualize en la ventana
        getContentPane().add(panelPrincipal);

        // Sizes the frame from its content. Showing the frame is left to the caller.
        this.pack();

    }

    /**
     * Asks for the password in a masked field; only the OK choice goes on to the check.
     */
    private void actionPerformedSalir() {
        JPasswordField passwordField = new JPasswordField();
        passwordField.setEchoChar('*');
        Object[] obj = {"Por favor escriba la contraseña:\n\n", passwordField};
        Object[] stringArray = {"OK", "Cancelar"};
        // `showOptionDialog` returns the index of the chosen option, so 0 means "OK". Cancel or
        // closing the dialog returns something else and nothing happens.
        if (JOptionPane.showOptionDialog(this, obj, "Se necesita contraseña", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, stringArray, obj) == 0) {
            evaluarContrasena(String.valueOf(passwordField.getPassword()));
        }


    }

    /**
     * The typed text is compared with the `passSQL` property, which holds the database password
     * read from the registry. A fallback is used only if that property is absent. A match ends the
     * process; a mismatch or null is ignored silently. For example, typing the registry password
     * exits, and anything else leaves the dialog closed and the service running.
     */
    private void evaluarContrasena(String password) {
        String s = parametros.getProperty("passSQL", "2468");
        if (password != null) {
            if (password.equals(s)) {
                System.exit(0);
            }
        }
    }
    
    public void actionPerformedVerErrores() {
       
       // Reloads the error data before the window is shown, so it never shows stale rows.
       oIErrores.actualizaTabla();
       
       if(!oIErrores.isVisible())
            oIErrores.setVisible(true);
       
    }

    private void actionPerformedMinimizar() {
        //Minimizar la aplicacion
        this.setState(Frame.ICONIFIED);
    }

    /**
     * Starts the background work. It must be called only after the constructor has finished,
     * because it uses `oNCertificado`, `oNEmisor` and `conexion`.
     */
    public void iniciarServicio() {

        // As a daemon thread, the poller does not keep the JVM alive on its own. `System.exit`
        // calls elsewhere end it with the process.
        oNPoleo.setDaemon(true);
        oNPoleo.setPropiedades(parametros);
        oNPoleo.setCSD(oNCertificado);
        oNPoleo.setEmisor(oNEmisor);
        oNPoleo.start();
        // An empty or missing FTP server setting (parameter 200) means no FTP poller is created.
        String servidorFTP = parametros.getProperty("servidorFTP", "");
        
        if(servidorFTP.length()>0){
            PoleadorFTP poleadorFTP = new PoleadorFTP();
            poleadorFTP.setParametros(parametros);
            poleadorFTP.start();
        }
        
        //Aqui se arranca el hilo de reenvíos
        if(parametros.getProperty("indModalidad").equals("CFDI")){
            // `iniciaParametros` sets `indModalidad` to CFDI, and nothing in this class changes
            // it. So this thread starts whenever construction succeeded.
            HiloReenvios hiloReenvios = new HiloReenvios();
            hiloReenvios.setParametros(parametros);
            hiloReenvios.setConexion(conexion);
            hiloReenvios.start();
        }
        // The update process always starts, sharing the same settings and connection.
        ProcesoActualizacion proceso = new ProcesoActualizacion(parametros, conexion);
        proceso.start();
    }

    /**
     * Builds `parametros` and the certificate and issuer objects. It returns normally on exactly
     * one path: certificate row present, issuer complete, at least one folio row. Every other
     * outcome throws with a user-facing message.
     */
    private void iniciaParametros() throws Exception {
        /*leer parametros de la base
         */
        Properties props = new Properties();
        // log4j is configured from the classpath before anything else, so every later log call
        // here uses that configuration.
        props.load(this.getClass().getResourceAsStream("/interfaz/log4j.properties"));
        PropertyConfigurator.configure(props);
        
        // These three values are collected while scanning the table and handled only after the
        // issuer has been validated.
        String Licencia = "";
        String logotipoString = "";
        String cedulaString = "";


        // This is the parent of the absolute path of ".". For example, working directory C:\app
        // gives C:\app\. whose parent is C:\app. All qrcode and img paths are built from it.
        String directorioActual = new File(new File(".").getAbsolutePath()).getParent();

        // Connection data and version come from registry values under one key in
        // HKEY_LOCAL_MACHINE.
        String servidorSQL = WindowsRegistry.getKeySz(WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\EdifactMx\\E3000", "SQL_HOST");
        String usuarioSQL = WindowsRegistry.getKeySz(WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\EdifactMx\\E3000", "SQL_USER");
        String passSQL = WindowsRegistry.getKeySz(WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\EdifactMx\\E3000", "SQL_PASS");
        String version = WindowsRegistry.getKeySz(WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\EdifactMx\\E3000", "Version");
        String bdSQL = WindowsRegistry.getKeySz(WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\EdifactMx\\E3000", "SQL_DB");


        parametros.setProperty("servidorSQL", servidorSQL);
        parametros.setProperty("usuarioSQL", usuarioSQL);
        parametros.setProperty("passSQL", passSQL);
        parametros.setProperty("bdSQL", bdSQL);
        parametros.setProperty("version", version);
        parametros.setProperty("directorioActual", directorioActual);

        //crear conexion
        conexion = new Conexion(parametros.getProperty("servidorSQL"), parametros.getProperty("bdSQL"), parametros.getProperty("usuarioSQL"), parametros.getProperty("passSQL"), Conexion.SQLSERVER);

        try {
            // A failed connection is logged, then rethrown with setup guidance. The constructor
            // shows that text and exits.
            conexion.conectar();
        } catch (Exception e) {
            loggear(e.getMessage());
            throw new Exception("No se logró establecer conexión a la base de datos\n"
                    + "revise sus propiedades TCP/IP de su instalación SQLSERVER,\n"
                    + "que se encuentre iniciado el servicio SQL Server Browser y no se encuentre bloqueado el puerto UDP 1434");
            
        }

        // Set before the table scan, and no case below writes this key.
        parametros.setProperty("indModalidad", "CFDI");

        // Each row maps a numeric `cve_parm` to a property. Keys without a case are ignored, and
        // if a key appears twice, the later row wins.
        ResultSet param = conexion.ejecutarSQL("select * from parametros");

        
        while (param.next()) {
            int cve_parm = param.getInt("cve_parm");
            switch (cve_parm) {
                case PARAM_MAILER:
                    parametros.setProperty("mailer", param.getString("valor"));
                    break;
                case MAIL_SMTP_HOST:
                    parametros.setProperty("mail.smtp.host", param.getString("valor"));
                    break;
                case MAIL_SMTP_PORT:
                    parametros.setProperty("mail.smtp.port", param.getString("valor"));
                    break;
                case MAIL_SMTP_REMITENTE:
                    parametros.setProperty("mail.smtp.remitente", param.getString("valor"));
                    break;
                case MAIL_SMTP_USER:
                    parametros.setProperty("mail.smtp.user", param.getString("valor"));
                    break;
                case MAIL_SMTP_CONTRASENA:
                    parametros.setProperty("mail.smtp.contrasena", param.getString("valor"));
                    break;
                case MAIL_SMTP_AUTH:
                    // Stored as a text boolean. For example, "S" or "s" gives "true", while "N",
                    // null or anything else gives "false".
                    String auth = (param.getString("valor") != null && param.getString("valor").equalsIgnoreCase("S")) ? "true" : "false";
                    parametros.setProperty("mail.smtp.auth", auth);
                    break;
                case CAPA_SEGURA:
                    parametros.setProperty("capasegura", param.getString("valor"));
                    break;
                case SERVIDOR_FTP:
                    parametros.setProperty("servidorFTP", param.getString("valor"));
                    break;
                case USUARIO_FTP:
                    parametros.setProperty("usuarioFTP", param.getString("valor"));
                    break;
                case PASSWORD_FTP:
                    parametros.setProperty("passwordFTP", param.getString("valor"));
                    break;
                case TEXTO_CORREO:
                    parametros.setProperty("textoCorreo", param.getString("valor"));
                    break;
                case REPOSITORIO:
                    parametros.setProperty("repositorio", param.getString("valor"));
                    break;
                case IMPRESION_AUTOMATICA:
                    parametros.setProperty("impresionAutomatica", param.getString("valor"));
                    break;
                // Kept in a local, not in `parametros`, until it has been checked against the
                // downloaded copy below.
                case LICENCIA:
                    Licencia = param.getString("valor");
                    break;
                case LOGOTIPO:
                    logotipoString = param.getString("valor");
                    break;
                case CEDULA_RFC:
                    cedulaString = param.getString("valor");
                    break;
                case TIMBRADO_AMBIENTE:
                    parametros.setProperty("timbrado.ambiente", param.getString("valor"));
                    break;
            }
        }

        //Obtener el CSD
        ResultSet rs = conexion.ejecutarSQL("select * from certificados where id = 1");


        // Only the certificate row with id 1 is read. The certificate bytes, private key bytes and
        // password are stored as they come.
        if (rs.next()) {
            oNCertificado = new cNCertificado();
            oNCertificado.setCertificadoBinario(rs.getBytes("certificado"));
            oNCertificado.setLlavePrivadaBinaria(rs.getBytes("llave"));
            oNCertificado.setPassword(rs.getString("pass"));

            rs = conexion.ejecutarSQL("select * from emisores where csc=1");
            oNEmisor = new cNEmisor();
            if (rs.next()) {
                oNEmisor.setCalle((rs.getString("calle") != null) ? rs.getString("calle").trim() : "");
                oNEmisor.setColonia((rs.getString("colonia") != null) ? rs.getString("colonia").trim() : "");
                oNEmisor.setCp((rs.getString("cp") != null) ? rs.getString("cp").trim() : "");
                oNEmisor.setEstado((rs.getString("estado") != null) ? rs.getString("estado").trim() : "");
                oNEmisor.setLocalidad((rs.getString("localidad") != null) ? rs.getString("localidad").trim() : "");
                oNEmisor.setMunicipio((rs.getString("municipio") != null) ? rs.getString("municipio").trim() : "");
                oNEmisor.setNombre((rs.getString("nombre") != null) ? rs.getString("nombre").trim() : "");
                oNEmisor.setNumexterior((rs.getString("numexterior") != null) ? rs.getString("numexterior").trim() : "");
                oNEmisor.setNuminterior((rs.getString("numinterior") != null) ? rs.getString("numinterior").trim() : "");
                oNEmisor.setPais((rs.getString("pais") != null) ? rs.getString("pais").trim() : "");
                oNEmisor.setReferencia((rs.getString("referencia") != null) ? rs.getString("referencia").trim() : "");
                oNEmisor.setRfc((rs.getString("rfc") != null) ? rs.getString("rfc").trim() : "");
                oNEmisor.setTelefono((rs.getString("telefono") != null) ? rs.getString("telefono").trim() : "");
                oNEmisor.setFax((rs.getString("fax") != null) ? rs.getString("fax").trim() : "");
                oNEmisor.setCorreo((rs.getString("correo") != null) ? rs.getString("correo").trim() : "");
                oNEmisor.setLeyenda((rs.getString("leyenda") != null) ? rs.getString("leyenda").trim() : "");
            }
            // RFC, street, municipality, state, country and postal code are all required. If any
            // is empty, control falls through to the "emisor no configurado" exception.
            if (!(oNEmisor.getRfc().isEmpty() ||
                    oNEmisor.getCalle().isEmpty() ||
                    oNEmisor.getMunicipio().isEmpty() ||
                    oNEmisor.getEstado().isEmpty() ||
                    oNEmisor.getPais().isEmpty() ||
                    oNEmisor.getCp().isEmpty())) {
                parametros.setProperty("suscriptorRFC",oNEmisor.getRfc());
                int numFolios = 0;
                String s = "";
                try {
                    // A query or parse failure leaves `numFolios` at 0, so it is reported by the
                    // same exception as an empty `folios` table.
                    s = conexion.obtenerDato("select count(*) from folios");
                    numFolios = Integer.parseInt(s);
                } catch (Exception e) {
                    log.error("No se han podido buscar datos de series y folios. Lo que regresó la base de datos es: " + s);
                    log.error(e.getMessage());
                }
                if (numFolios == 0) {
                    throw new Exception("No se han configurado datos de series y folios");
                }
                
                //Verificando que la licencia siga vigente
                String LicenciaInternet = Verifier.descargarLicencia(oNEmisor.getRfc());
                // When the license fetched for this RFC differs from the stored one, the fetched
                // value replaces it. It is also written back to row 403, the same key `LICENCIA`
                // reads.
                if(!Licencia.equals(LicenciaInternet)){
                    Licencia = LicenciaInternet;
                    String Qlicense = "update parametros " +
                            "set valor = ? " +
                            "where cve_parm = 403";
                    PreparedStatement oPreparedStatement = conexion.con.prepareStatement(Qlicense);
                    oPreparedStatement.setString(1, Licencia);
                    oPreparedStatement.execute();
                    log.info("La licencia se ha actualizado");
                }
                
                // The license test in the constructor reads this property.
                parametros.setProperty("licencia.edifactmx", Licencia);

                // An empty logo parameter leaves the disk file untouched. A failed update is
                // logged, and the old file stays in place.
                if(!logotipoString.isEmpty()){
                    try {
                        validaImagen(logotipoString, "logo1.jpg");
                    } catch (Exception e) {
                        log.info(e.getMessage());
                        log.info("Ha habido un error al actualizar el logo. Prevalece el anterior");
                        e.printStackTrace();
                    }
                }

                // The same handling as for the logo, applied to the RFC image file.
                if(!cedulaString.isEmpty()){
                    try {
                        validaImagen(cedulaString, "rfc.jpg");
                    } catch (Exception e) {
                        log.info(e.getMessage());
                        log.info("Ha habido un error al actualizar el logo. Prevalece el anterior");
                        e.printStackTrace();
                    }
                }

                //Justo antes de salir vamos a revisar a que impresoras tenemos acceso desde este proceso
                PrintService[] service = PrinterJob.lookupPrintServices();
                // Logs the number and names of the print services this process can reach.
                log.info(service.length+" servicios de impresión encontrados");
                for(int x = 0;x< service.length;x++){
                    log.info("Se ha encontrado la impresora:"+service[x].getName());
                }
                // The only normal exit from this method.
                return;
            }
            log.info("Error, emisor no configurado");
            throw new Exception("No se han configurado los datos del emisor o se encuentran incompletos");
        }
        log.info("Error, no hay certificado configurado.");
        throw new Exception("No se ha configurado un certificado de sello digital");
    }

    /**
     * Synchronized because it calls `notify` on this frame. That wakes one thread, if any, that is
     * waiting on this frame's monitor.
     */
    public synchronized void loggear(String mensaje) {
        log.info(mensaje);
        this.notify();
    }
    
    /**
     * For each `plantillas` row, it checks the file
     * `directorioActual/qrcode/FORMATO_<formato>.php`. If the file exists, its bytes are
     * Base64-encoded, and the MD5 of that Base64 text is compared case-insensitively with
     * `formato_checksum`. The stored checksum therefore has to be computed over the encoded text,
     * not the raw bytes. A mismatch or a missing file rewrites it from the decoded `plantilla`.
     */
    private void comprobarHASH() throws Exception{
        String q = "select * from plantillas";
        ResultSet resultPlantillas = conexion.ejecutarSQL(q);
        while(resultPlantillas.next()){
            String formato = resultPlantillas.getString("formato");
            String plantilla = resultPlantillas.getString("plantilla");
            String formato_checksum = resultPlantillas.getString("formato_checksum");
            // For example, formato "A" gives FORMATO_A.php.
            String nombreArchivo = "FORMATO_"+formato+".php";
            String rutaArchivo = parametros.getProperty("directorioActual")+File.separatorChar+"qrcode";
            File archivoPHP = new File(rutaArchivo+File.separatorChar+nombreArchivo);
            if(archivoPHP.isFile()){
                byte[] fileAsBytes  = readFileAsBytes(rutaArchivo+File.separatorChar+nombreArchivo);
                char encodedChars[] = Base64Coder.encode(fileAsBytes);
                String encodedString = new String(encodedChars);
                String md5 = MD5.getMD5(encodedString);
                if(!md5.equalsIgnoreCase(formato_checksum)){
                    log.info("El formato " +formato+" se ha modificado y se deberá actualizar");
                    crearArchivoFormato(rutaArchivo,nombreArchivo,plantilla);
                }
            }else{
                log.info("El formato " +formato+" no existe y deberá crearse");
                crearArchivoFormato(rutaArchivo,nombreArchivo,plantilla);
            }
        }
    }

    private String readFileAsString(String filePath) throws java.io.IOException{
        byte[] buffer = new byte[(int) new File(filePath).length()];
        FileInputStream f = new FileInputStream(filePath);
        f.read(buffer);
        f.close();
        return new String(buffer);
    }

    /**
     * The buffer is sized from the file length cast to int, and filled by one `read` call.
     */
    private byte[] readFileAsBytes(String filePath) throws java.io.IOException{
        byte[] buffer = new byte[(int) new File(filePath).length()];
        FileInputStream f = new FileInputStream(filePath);
        f.read(buffer);
        f.close();
        return buffer;
    }

    /**
     * Overwrites any existing file with the Base64-decoded template. try-with-resources closes the
     * stream even if the write throws.
     */
    private void crearArchivoFormato(String rutaArchivo, String nombreArchivo, String plantilla) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(rutaArchivo+File.separatorChar+nombreArchivo)) {
            fos.write(Base64Coder.decode(plantilla));
        }
    }
    
    /**
     * Compares the decoded database image with the file under `directorioActual/img`. A missing
     * file counts as an empty array, so a non-empty decoded image always differs and gets written.
     * For example, with no logo1.jpg on disk, the database logo is saved as that file.
     */
    private void validaImagen(String imagenBase64, String archivo) throws Exception{
        byte[] bytesBD = Base64Coder.decodeLines(imagenBase64);
        String rutaImagen = parametros.getProperty("directorioActual")+File.separatorChar+"img"+File.separatorChar+archivo;
        byte[] bytesArchivo = new byte[0];
        File f = new File(rutaImagen);
        if (f.exists())
          bytesArchivo = readFileAsBytes(rutaImagen);
        if(!Arrays.areEqual(bytesBD, bytesArchivo)){
            log.info("La imagen "+archivo+" ha cambiado y debe ser actualizada");
            FileOutputStream fos = new FileOutputStream(rutaImagen);
            fos.write(bytesBD);
            fos.flush();
            fos.close();
        }
    }

    /**
     * Values of the `cve_parm` column in the `parametros` table, matched by the switch in
     * `iniciaParametros`. Codes 100-107 are mail settings.
     */
    private static final int PARAM_MAILER = 100;
    private static final int MAIL_SMTP_HOST = 101;
    private static final int MAIL_SMTP_PORT = 102;
    private static final int MAIL_SMTP_REMITENTE = 103;
    private static final int MAIL_SMTP_USER = 104;
    private static final int MAIL_SMTP_CONTRASENA = 105;
    private static final int MAIL_SMTP_AUTH = 106;
    private static final int CAPA_SEGURA = 107;
    /**
     * Codes 200-202 are the FTP settings. The server value also decides whether `iniciarServicio`
     * starts the FTP poller.
     */
    private static final int SERVIDOR_FTP = 200;
    private static final int USUARIO_FTP = 201;
    private static final int PASSWORD_FTP = 202;
    private static final int TEXTO_CORREO = 301;
    private static final int REPOSITORIO = 400;
    private static final int IMPRESION_AUTOMATICA = 401;
    /**
     * The same key is used as the literal 403 in the license update statement, so the two must
     * stay equal.
     */
    private static final int LICENCIA = 403;
    /**
     * These two rows hold Base64 images that `validaImagen` writes to logo1.jpg and rfc.jpg.
     */
    private static final int LOGOTIPO = 500;
    private static final int CEDULA_RFC = 501;
    private static final int TIMBRADO_AMBIENTE = 600;




}
