package util;

import java.util.Base64;

// Codificación y decodificación Base64 (RFC 2045) usada para certificados, sellos, plantillas e imágenes
public class Base64Coder {

    private static final String SEPARADOR = System.getProperty("line.separator");

    public static String encodeString(String s) {
        return new String(encode(s.getBytes()));
    }

    public static String encodeLines(byte[] in) {
        return encodeLines(in, 0, in.length, 76, SEPARADOR);
    }

    // Codifica in[iOff..iOff+iLen) en líneas de lineLen caracteres como máximo, cada una seguida de lineSeparator
    public static String encodeLines(byte[] in, int iOff, int iLen, int lineLen, String lineSeparator) {
        int bloque = lineLen * 3 / 4;
        StringBuilder buf = new StringBuilder();
        for (int ip = 0; ip < iLen; ip += bloque) {
            int l = Math.min(iLen - ip, bloque);
            buf.append(encode(in, iOff + ip, l));
            buf.append(lineSeparator);
        }
        return buf.toString();
    }

    public static char[] encode(byte[] in) {
        return encode(in, 0, in.length);
    }

    private static char[] encode(byte[] in, int iOff, int iLen) {
        byte[] parte = new byte[iLen];
        System.arraycopy(in, iOff, parte, 0, iLen);
        return Base64.getEncoder().encodeToString(parte).toCharArray();
    }

    public static String decodeString(String s) {
        return new String(decode(s));
    }

    // Ignora los saltos de línea y espacios entre los caracteres
    public static byte[] decodeLines(String s) {
        return decode(s.replaceAll("[\\s]", ""));
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
