/*
 * Carries everything needed to send one e-mail as 24 String fields, filled by setters and read
 * back by getters: the mail server connection, the recipients, the issuer's name and address, and
 * the document's type, series, folio and file paths. Every field starts null, and nothing is
 * checked, trimmed or converted, so each value comes back exactly as it was stored.
 */
package negocio;

// Correo por enviar al cliente, con los datos del servidor y del emisor
public class cNCorreo {
    /**
     * Held as text rather than a boolean, so whatever string the caller stores is what a reader
     * must interpret.
     */
    private String autenticacionDeCorreo;
    /**
     * A single String; splitting it into several addresses is left to whoever reads it.
     */
    private String correos;
    private String cuentaCorreo;
    private String emisorCP;
    private String emisorCalle;
    private String emisorColonia;
    private String emisorEstado;
    private String emisorMunicipio;
    private String emisorNoExterior;
    private String emisorNoInterior;
    private String emisorPais;
    private String emisorTelefono;
    /**
     * Kept as a String, so leading zeros or letters in the folio survive.
     */
    private String folio;
    private String nombreCliente;
    private String nombreEmisor;
    /**
     * Stored in plain text for as long as this object lives.
     */
    private String pwdServidor;
    /**
     * Stored as given; neither this path nor rutaXML is checked for existence.
     */
    private String rutaPDF;
    private String rutaXML;
    private String serie;
    private String servidorDeCorreo;
    private String tipoDocumento;
    private String tipoServidor;
    /**
     * Text, like the authentication flag, and passed on unchanged.
     */
    private String usoDeTLS;
    private String usuarioCorreo;

    public void setAutenticacionDeCorreo(String autenticacionDeCorreo) {
        this.autenticacionDeCorreo = autenticacionDeCorreo;
    }

    public String getAutenticacionDeCorreo() {
        return autenticacionDeCorreo;
    }

    public void setCorreos(String correos) {
        this.correos = correos;
    }

    public String getCorreos() {
        return correos;
    }

    public void setCuentaCorreo(String cuentaCorreo) {
        this.cuentaCorreo = cuentaCorreo;
    }

    public String getCuentaCorreo() {
        return cuentaCorreo;
    }

    public void setEmisorCP(String emisorCP) {
        this.emisorCP = emisorCP;
    }

    public String getEmisorCP() {
        return emisorCP;
    }

    public void setEmisorCalle(String emisorCalle) {
        this.emisorCalle = emisorCalle;
    }

    public String getEmisorCalle() {
        return emisorCalle;
    }

    public void setEmisorColonia(String emisorColonia) {
        this.emisorColonia = emisorColonia;
    }

    public String getEmisorColonia() {
        return emisorColonia;
    }

    public void setEmisorEstado(String emisorEstado) {
        this.emisorEstado = emisorEstado;
    }

    public String getEmisorEstado() {
        return emisorEstado;
    }

    public void setEmisorMunicipio(String emisorMunicipio) {
        this.emisorMunicipio = emisorMunicipio;
    }

    public String getEmisorMunicipio() {
        return emisorMunicipio;
    }

    public void setEmisorNoExterior(String emisorNoExterior) {
        this.emisorNoExterior = emisorNoExterior;
    }

    public String getEmisorNoExterior() {
        return emisorNoExterior;
    }

    public void setEmisorNoInterior(String emisorNoInterior) {
        this.emisorNoInterior = emisorNoInterior;
    }

    public String getEmisorNoInterior() {
        return emisorNoInterior;
    }

    public void setEmisorPais(String emisorPais) {
        this.emisorPais = emisorPais;
    }

    public String getEmisorPais() {
        return emisorPais;
    }

    public void setEmisorTelefono(String emisorTelefono) {
        this.emisorTelefono = emisorTelefono;
    }

    public String getEmisorTelefono() {
        return emisorTelefono;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public String getFolio() {
        return folio;
    }

    public void setNombreCliente(String nombreCliente) {
        this.nombreCliente = nombreCliente;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public void setNombreEmisor(String nombreEmisor) {
        this.nombreEmisor = nombreEmisor;
    }

    public String getNombreEmisor() {
        return nombreEmisor;
    }

    public void setPwdServidor(String pwdServidor) {
        this.pwdServidor = pwdServidor;
    }

    public String getPwdServidor() {
        return pwdServidor;
    }

    public void setRutaPDF(String rutaPDF) {
        this.rutaPDF = rutaPDF;
    }

    public void setRutaXML(String rutaXML) {
        this.rutaXML = rutaXML;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getSerie() {
        return serie;
    }

    public void setServidorDeCorreo(String servidorDeCorreo) {
        this.servidorDeCorreo = servidorDeCorreo;
    }

    public String getServidorDeCorreo() {
        return servidorDeCorreo;
    }

    public void setTipoDocumento(String tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoServidor(String tipoServidor) {
        this.tipoServidor = tipoServidor;
    }

    public String getTipoServidor() {
        return tipoServidor;
    }

    public void setUsoDeTLS(String usoDeTLS) {
        this.usoDeTLS = usoDeTLS;
    }

    public void setUsuarioCorreo(String usuarioCorreo) {
        this.usuarioCorreo = usuarioCorreo;
    }

    public String getUsuarioCorreo() {
        return usuarioCorreo;
    }
}
