/*
 * Groups the issuer's data as sixteen Strings so it can travel as one object, for example into
 * archivoPDF.setVariables, instead of as separate arguments. Each field starts null and is stored
 * and returned unchanged, so empty or missing values reach the caller as they were set.
 */
package negocio;

// Datos del emisor (tabla emisores, csc = 1)
public class cNEmisor {
    private String calle;
    private String colonia;
    private String correo;
    /**
     * A String, so postal codes keep their leading zeros.
     */
    private String cp;
    private String estado;
    private String fax;
    private String leyenda;
    private String localidad;
    private String municipio;
    private String nombre;
    /**
     * Street numbers are text here, so values with letters or ranges are stored as written.
     */
    private String numexterior;
    private String numinterior;
    private String pais;
    private String referencia;
    /**
     * Kept exactly as set, with no check of format or length.
     */
    private String rfc;
    private String telefono;

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getCalle() {
        return calle;
    }

    public void setColonia(String colonia) {
        this.colonia = colonia;
    }

    public String getColonia() {
        return colonia;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getCp() {
        return cp;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getEstado() {
        return estado;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFax() {
        return fax;
    }

    public void setLeyenda(String leyenda) {
        this.leyenda = leyenda;
    }

    public String getLeyenda() {
        return leyenda;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNumexterior(String numexterior) {
        this.numexterior = numexterior;
    }

    public String getNumexterior() {
        return numexterior;
    }

    public void setNuminterior(String numinterior) {
        this.numinterior = numinterior;
    }

    public String getNuminterior() {
        return numinterior;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public String getPais() {
        return pais;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getRfc() {
        return rfc;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getTelefono() {
        return telefono;
    }
}
