/*
 * Reads one REG_SZ value by running the Windows "reg query" command and scanning its text output,
 * then waits for the process to end only after that output has been read to its end.
 */
package datos;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// Lee valores REG_SZ del registro de Windows con el comando "reg query"
public class WindowsRegistry {

    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    public static String getKeySz(int hkey, String key, String name) throws Exception {
        // Any hkey other than HKEY_LOCAL_MACHINE queries the HKCU root.
        String raiz = (hkey == HKEY_LOCAL_MACHINE) ? "HKLM" : "HKCU";
        Process proceso = new ProcessBuilder("reg", "query", raiz + "\\" + key, "/v", name).start();
        String valor = null;
        try (BufferedReader salida = new BufferedReader(new InputStreamReader(proceso.getInputStream()))) {
            for (String linea = salida.readLine(); linea != null; linea = salida.readLine()) {
                // The trimmed line is split on a tab or four spaces into at most three parts, so
                // data holding such a run stays whole in the third part; a matching line without
                // data yields "", no match leaves null, and a later match overwrites an earlier
                // one.
                String[] partes = linea.trim().split("\\t| {4}", 3);
                if (partes.length >= 2 && partes[0].equalsIgnoreCase(name) && partes[1].equals("REG_SZ")) {
                    valor = (partes.length == 3) ? partes[2] : "";
                }
            }
        }
        proceso.waitFor();
        return valor;
    }
}
