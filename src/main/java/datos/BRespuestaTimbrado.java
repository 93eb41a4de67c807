/*
 * Carries a response as three independent values: the documentoTimbrado string, an int result code
 * and its description text. Each is set and read through plain accessors, and nothing links the
 * code to the text.
 */
package datos;

public class BRespuestaTimbrado {
    private String documentoTimbrado;
    private int codigoResultado;
    private String codigoDescripcion;

    public String getCodigoDescripcion() {
        return this.codigoDescripcion;
    }

    public void setCodigoDescripcion(String codigoDescripcion) {
        this.codigoDescripcion = codigoDescripcion;
    }

    public int getCodigoResultado() {
        return this.codigoResultado;
    }

    public void setCodigoResultado(int codigoResultado) {
        this.codigoResultado = codigoResultado;
    }

    public String getDocumentoTimbrado() {
        return this.documentoTimbrado;
    }

    public void setDocumentoTimbrado(String documentoTimbrado) {
        this.documentoTimbrado = documentoTimbrado;
    }
}
