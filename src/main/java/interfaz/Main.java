/*
 * Starts the program only if it can take an exclusive lock on edifactmx.ini. It then shows the
 * main window at a fixed size and calls iniciarServicio on it.
 */
package interfaz;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.swing.JOptionPane;

public class Main {
    private static FileLock bloqueo; // se conserva para que el recolector no libere el candado
    public static void main(String[] args) {
        try {
            Main.bloquearInstancia();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Ya existe una instancia de EdifactMx!", "Programa en uso",
                    JOptionPane.ERROR_MESSAGE);

            System.exit(0);
        }
        cIPantallaPrincipal oIPantallaPrincipal = new cIPantallaPrincipal();
        oIPantallaPrincipal.setBounds(50, 40, 620, 400);
        oIPantallaPrincipal.setVisible(true);
        oIPantallaPrincipal.setResizable(false);
        oIPantallaPrincipal.iniciarServicio();
    }

    // Locks edifactmx.ini so only one instance of the program can run
    public static void bloquearInstancia() throws IOException {
        RandomAccessFile file = new RandomAccessFile("edifactmx.ini", "rw");
        FileChannel fileChannel = file.getChannel();
        // tryLock returns null instead of blocking when another process holds the lock, and that
        // null is turned into an IOException for main.
        FileLock fileLock = fileChannel.tryLock();
        if (fileLock == null)
            throw new IOException();
        bloqueo = fileLock;
    }
}
