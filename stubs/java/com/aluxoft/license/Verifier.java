package com.aluxoft.license;

/*
 * STAND-IN (stubs/): biblioteca de licencias de Aluxoft y su servidor de licencias.
 * En este equipo no hay servidor de licencias: toda verificación se rechaza y la descarga
 * no concede nada (licencia vacía). Ninguna clave, parámetro ni fecha la hace pasar.
 */
public class Verifier {

    public static boolean verifyLicense(String licencia, String rfc) {
        return false;
    }

    public static boolean verifyLicense(String licencia, String rfc, String estacion) {
        return false;
    }

    public static String descargarLicencia(String rfc) {
        return "";
    }
}
