package negocio;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The head office's FTP server, for tests and tries: Apache FtpServer on 127.0.0.1 with the user
 * edifact/edifact (parameters 201/202) whose home holds the folder atioqueue.
 * For a try: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=negocio.ServidorFTP -Dexec.args="21 /tmp/ftp"
 */
public class ServidorFTP {

    public static FtpServer iniciar(int puerto, File carpeta) throws Exception {
        // The folder is created before the server starts, so the user can upload into it from the
        // first login. mkdirs does nothing if the folder already exists.
        new File(carpeta, "atioqueue").mkdirs();
        FtpServerFactory fabrica = new FtpServerFactory();
        ListenerFactory escucha = new ListenerFactory();
        escucha.setServerAddress("127.0.0.1");
        escucha.setPort(puerto);
        fabrica.addListener("default", escucha.createListener());
        BaseUser usuario = new BaseUser();
        usuario.setName("edifact");
        usuario.setPassword("edifact");
        usuario.setHomeDirectory(carpeta.getAbsolutePath());
        // Without WritePermission the user could log in and read but not store files.
        usuario.setAuthorities(Arrays.asList(new WritePermission()));
        fabrica.getUserManager().save(usuario);
        FtpServer servidor = fabrica.createServer();
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws Exception {
        iniciar(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("FTP en 127.0.0.1:" + args[0] + ", carpeta " + args[1]);
        // Joining the current thread never returns. This keeps the server running until the
        // process is killed.
        Thread.currentThread().join();
    }
}
