package util;

import java.security.MessageDigest;

// Resumen MD5 en hexadecimal, con el que se comparan las plantillas PHP (plantillas.formato_checksum)
public class MD5 {

    public static String getMD5(String texto) throws Exception {
        byte[] resumen = MessageDigest.getInstance("MD5").digest(texto.getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : resumen) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
