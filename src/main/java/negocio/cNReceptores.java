/*
 * Carries one client's fields between the code that reads them and the code that writes them, as
 * sixteen Strings. Each field starts null, and its value is stored and returned unchanged, with no
 * validation.
 */
package negocio;

// Cliente (receptor) que hiloClientes inserta o actualiza en la tabla receptores
public class cNReceptores {
    /**
     * Stored whole as one String; nothing here parses its content.
     */
    private String addenda;
    private String calle;
    private String colonia;
    private String contacto;
    /**
     * A String, so leading zeros are preserved.
     */
    private String cp;
    /**
     * A String like every other field, so any numeric use requires the caller to convert it.
     */
    private String csc;
    private String email;
    private String estado;
    private String localidad;
    private String municipio;
    private String nombre;
    private String numexterior;
    private String numinterior;
    private String pais;
    private String referencia;
    /**
     * No format or length check is done; the value is kept exactly as set.
     */
    private String rfc;

    public void setAddenda(String addenda) {
        this.addenda = addenda;
    }

    public String getAddenda() {
        return addenda;
    }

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

    public void setContacto(String contacto) {
        this.contacto = contacto;
    }

    public String getContacto() {
        return contacto;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getCp() {
        return cp;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public String getCsc() {
        return csc;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getEstado() {
        return estado;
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
}
