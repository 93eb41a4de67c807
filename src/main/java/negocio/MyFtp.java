package negocio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTPClient subclass that holds the server, credentials and local/remote folders.
 * enviarACorporativo, start, stop and deleteFile use this instance's own connection. put, mget,
 * mput and getFile each open a separate FTPClient and disconnect it.
 */
public final class MyFtp extends FTPClient {

        protected String server;
        protected String login;
        protected String pwd;
        protected String localDir;
        protected String remoteDir;
        protected String fileName;
        protected String extension;
		/**
		 * Set by start, put, mget and mput. stop reads it to decide whether to send a logout.
		 */
		boolean isLogged = false;
        boolean exists;

        /**
         * Creates and instantiates a new instance of the class.
         *
         * @param server The name of the ftp server.
         * @param login The ftp account login name.
         * @param pwd The ftp account password.
         * @param localDir the local directory to transfer files from or to
         * @param remoteDir the remote directory on the ftp server to transfer files to or from
         */
        public MyFtp(String server, String login, String pwd, String localDir, String remoteDir) {
                this.server = server;
                this.login = login;
                this.pwd = pwd;
                this.localDir = localDir;
                this.remoteDir = remoteDir;
        }

        /**
         * Esta función ordena que todos los archivos contenidos en localDir se suban a remoteDir del servidor del corporativo y se borren inmediatamente después
         */
        public boolean enviarACorporativo() throws IOException {
			// The result stays true unless some storeFile call returns false.
			boolean exito = true;
			File directorio = new File(localDir);//ruta a los archivos a enviar		
			String [ ] dirEntrada = directorio.list( ) ;//nos dan la lista de todos los archivos que hay en esa ruta
			// A null listing means localDir is not a directory or can't be read.
			if (dirEntrada == null) return false;//la carpeta no existe o no se puede leer
			int tamanio = dirEntrada.length;//tamaño de la lista de los archivos
			// An empty folder returns true without connecting.
			if (tamanio>0){
                connect(server);//se conecta al servidor	
                try {
                login(login, pwd);//se logea
                setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                // Binary type sends the bytes unchanged, without line-ending conversion.
                setFileType(FTP.BINARY_FILE_TYPE);
				changeWorkingDirectory(remoteDir);
				for (int x = 0; x<tamanio;x++){//lista todos los archivos para subirlos
                    String archivoASubir;
                    if (localDir!=null)
                            archivoASubir=localDir+File.separatorChar+dirEntrada[x];
                    else
                            archivoASubir=dirEntrada[x];
                    File file = new File(archivoASubir);//Sube el archivo al servidor
                    if (file.exists()&&file.canRead()) {
                            boolean store;
                            try (FileInputStream fis = new FileInputStream(file)) {
                                // The remote file keeps the local file's name and is written into
                                // remoteDir.
                                store=storeFile(dirEntrada[x], fis);
                            }
                            // The local file is deleted only after a successful store, so a failed
                            // upload is retried on the next call.
                            if(store)
                            	file.delete();//borra los archivos
                            else
                            	exito = false;//si en algún momento falló regresará falso indicando que hay archivos que no se pudieron enviar
                    }
				}
                } finally {
                // The disconnect also runs when an IOException propagates to the caller.
                disconnect();
                }
			}
			return exito;
        }


        public void setServer(String server) {
                this.server = server;
        }

        public String getServer() {
                return this.server;
        }

        public void setLogin(String login) {
                this.login = login;
        }

        public String getLogin() {
                return this.login;
        }

        public void setPwd(String pwd) {
                this.pwd = pwd;
        }

        public String getPwd() {
                return this.pwd;
        }

        public void setLocalDir(String localDir) {
                this.localDir = localDir;
        }

        public String getLocalDir() {
                return this.localDir;
        }

        public void setRemoteDir(String remoteDir) {
                this.remoteDir = remoteDir;
        }

        public String getRemoteDir() {
                return this.remoteDir;
        }

        public void setExtension(String extension) {
                this.extension = extension;
        }

        public String getExtension() {
                return this.extension;
        }

        public void setFileName(String fileName) {
                this.fileName = fileName;
        }

        public String getFileName() {
                return this.fileName;
        }

        /**
         * Checks that a connection and login to the ftp server succeed.
         * If the client connects to the server successfully it will return 
         * a value of true to the caller.
         */
        public boolean start() {
                // Only checks connectivity: connect, check the reply code, log in, disconnect.
                // isLogged keeps the login result after the disconnect.
                try {
                        connect(server);
                        int reply = getReplyCode();
                        if(!FTPReply.isPositiveCompletion(reply)) {
                                disconnect();
                                return false;
                        }
                        isLogged = login(login, pwd);
                        if (!isLogged) {
                                disconnect();
                                return false;
                        }
                        disconnect();
                        return true;
                } catch(IOException e) {
                        // If the cleanup disconnect fails, the method returns false without
                        // printing the original exception.
                        if(isConnected()) try {
                                disconnect();
                        } catch(IOException f) {
                                return false;
                        }
                        e.printStackTrace();
                        return false;
                }
        }

        /**
         * This method will write fileName to the ftp server given the configuration
         * previously set by the constructor.  If successful, the file will be
         * written to the remote server; otherwise, the file/directory will not
         * exist.
         *
         * This does not assume that the server connection has already been
         * initialized at this point.
         */
        public boolean put() {
                boolean put = false; // success/failure
                FTPClient f = new FTPClient();
                try {
                        f.connect(server);
                        isLogged = f.login(login, pwd);
                        f.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                        f.setFileType(FTP.BINARY_FILE_TYPE);
                        if (remoteDir != null) f.changeWorkingDirectory(remoteDir);

                        // "/" works as a separator on Windows too, because java.io.File accepts it
                        // there.
                        File file = new File(localDir!=null ? localDir+"/"+fileName : fileName);
                        if(!file.exists() || !file.canRead()) {
                                f.disconnect();
                                return false;
                        }

                        try (FileInputStream fis = new FileInputStream(file)) {
                                // The remote name is fileName, written in remoteDir when that was
                                // set.
                                put = f.storeFile(fileName, fis);
                        }
                        f.disconnect();
                } catch(Exception e) {
                        try {
                                f.disconnect();
                        } catch(Exception ex) {
                                ex.printStackTrace();                                
                        }
                        e.printStackTrace();
                        return false;
                }
                return put;
        }

        /**
         * This method will retrieve all the files in remoteDir whose name matches
         * the pattern fileNameStart from the ftp server into the local directory.
         */
        public boolean mget(String fileNameStart, String pathDir) {
                // fileNameStart is a regular expression matched with find(), so it can match
                // anywhere in the name. For example, "xml" matches "a.xml.bak"; "^FAC" anchors it
                // to the start.
                boolean retrieve = false; // success/failure
                FTPClient f = new FTPClient();
                try {
                        if (remoteDir == null) return retrieve;
                        f.connect(server);
                        isLogged = f.login(login, pwd);
                        FTPFile[] files = f.listFiles(remoteDir); // get array of remote files/dirs
                        Collection<String> res = new ArrayList<>();
                        for (int i=0; i<files.length; i++) {
                            // An invalid expression throws PatternSyntaxException. The general
                            // catch handles it, and false is returned.
                            Matcher encaja = Pattern.compile(fileNameStart).matcher(files[i].getName());
                            if (encaja.find())
                                res.add(files[i].getName());
                        }
                        if (res == null || res.size() <= 0) {
                                f.disconnect();
                                return retrieve;
                        }

                        // Each name is downloaded by getFile on its own connection. setFileName
                        // overwrites this.fileName, and the result only reflects the last file.
                        for(String nombre : res) {
                                setFileName(nombre);
                                retrieve = getFile();
                        }
                        f.disconnect();
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    return false;
                } catch(Exception e) {
                        e.printStackTrace();
                }
                return retrieve;
        }

        /**
         * This method will transmit all the files in localDir that match
         * <fileNameEnd> by calling put for each one.
         */
        public boolean mput(String fileNameEnd) throws IOException {
                // fileNameEnd is a regular expression matched with find() against each trimmed
                // local name. If localDir is not a directory, list() returns null, the loop
                // throws, and false is returned.
                boolean deliver = false; // success/failure
                FTPClient f = new FTPClient();
                try {
                        if (localDir == null) return deliver;
                        f.connect(server);
                        f.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                        isLogged = f.login(login, pwd);
                        File directorio = new File(localDir);
                        String [ ] dirEntrada = directorio.list( ) ;
                        Collection<String> res = new ArrayList<>();
                        for (int i=0; i<dirEntrada.length; i++) {
                            Matcher encaja = Pattern.compile(fileNameEnd).matcher(dirEntrada[i].trim());
                            if (encaja.find())
                                res.add(dirEntrada[i].trim());
                        }
                        if (res == null || res.size() <= 0) {
                                f.disconnect();
                                return deliver;
                        }

                        // Each match is sent by put on its own connection. The connection opened
                        // here only connects and logs in. The result reflects only the last file.
                        for(String nombre : res) {
                                setFileName(nombre);
                                deliver = put();
                        }
                        f.disconnect();
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    return false;
                } catch(Exception e) {
                        e.printStackTrace();
                }
                return deliver;
        }

        /**
         * Logs out and disconnects from the ftp server.
         */
        public void stop() {
                // Errors are ignored, so stop can be called whether or not a connection or login
                // exists.
                try {
                        if (isLogged) logout();
                } catch(Exception e) { }
                try {
                        if (isConnected()) disconnect();
                } catch(IOException ioe) { }
        }

        /**
         * Sets the file type to FTP.ASCII_FILE_TYPE.
         */
        public boolean ascii() throws IOException {
                return setFileType(FTP.ASCII_FILE_TYPE);
        }

        /**
         * Sets the file type to FTP.BINARY_FILE_TYPE.
         */
        public boolean binary() throws IOException {
                return setFileType(FTP.BINARY_FILE_TYPE);
        }

        /**
         * Gets a single specified file given the current fileName from
         * remoteDir, saves it to localDir and deletes it from the server.
         */
        public boolean getFile() {
                // Downloads this.fileName from remoteDir into localDir, overwriting any local file
                // with that name. The remote copy is deleted only after a complete retrieve. The
                // return value reflects only the download, not the delete.
                boolean retrieve = false;
                boolean existe = false;
                boolean fulltrans = false;
                String fileName = this.fileName;
                try {
                        FTPClient f = new FTPClient();
                        f.connect(server);
                        f.login(login, pwd);
                        FTPFile[] files = f.listFiles(remoteDir); // get array of remote files/dirs
                        // The name must appear exactly, case included, in the remoteDir listing
                        // before anything is written locally.
                        for (int i=0; i<files.length; i++)
                            if ((files[i].getName()).equals(fileName))
                                existe = true;
                        // Accepting only a plain name keeps the local path inside localDir. For
                        // example, "../x" or "a/b" are rejected.
                        if (existe && esNombreSimple(fileName)){
                            if (remoteDir != null) f.changeWorkingDirectory(remoteDir);

                            File file = new File(localDir!=null ? localDir + File.separatorChar + fileName : fileName);
                            FileOutputStream fos = new FileOutputStream(file);
                            retrieve = f.retrieveFile(fileName, fos);
                            fos.close();
                            fulltrans = retrieve;
                        }
                        if(fulltrans)
                            f.deleteFile(fileName);
                        f.disconnect();
                } catch(Exception e) {
                        e.printStackTrace();
                }
                return retrieve;
        }

        /**
         * Indicates whether the given name is a single file name with no
         * directory components.
         */
        private static boolean esNombreSimple(String nombre) {
                // Null, empty, "." and ".." are never accepted.
                if (nombre == null || nombre.length() == 0) return false;
                if (nombre.equals(".") || nombre.equals("..")) return false;
                if (nombre.indexOf('/') >= 0 || nombre.indexOf('\\') >= 0) return false;
                // Also rejects the platform's path-list separator: ':' on Unix, ';' on Windows.
                if (nombre.indexOf(File.separatorChar) >= 0 || nombre.indexOf(File.pathSeparatorChar) >= 0) return false;
                return new File(nombre).getName().equals(nombre);
        }

        /**
         * Deletes the given file on the ftp server.
         */
        public boolean deleteFile(String fileName) throws IOException {
                // Sends DELE on this instance's connection. Returns true only for a 2xx reply.
                return FTPReply.isPositiveCompletion(dele(fileName));
        }
}
