/*
 * Holds one folio record as a mutable bean: a numbered range with its current and available
 * counts, a series, a status, approval fields and a set of e_ address strings. Every member is a
 * plain getter or setter with no validation or derived value, so any consistency between fields
 * rests on the code that fills it.
 */
package datos;

public class BFolio {
    /**
     * Numeric fields start at zero and String fields start at null until they are set, so an
     * unfilled instance cannot be told apart from one loaded with zeros.
     */
    private int csc;
    private int tipocfd;
    private String serie;
    /**
     * foliodesde, foliohasta, foliosdisponible and folio are stored independently, and no setter
     * checks that folio falls between the bounds or that the available count matches; for example,
     * desde 1 and hasta 100 with folio 500 is accepted as is.
     */
    private long foliodesde;
    private long foliohasta;
    private long foliosdisponible;
    private long folio;
    /**
     * The date is kept as the raw String it was given, with no parsing or format check.
     */
    private String fechahabilitado;
    private String status;
    private int anoaprobacion;
    private int numaprobacion;
    /**
     * The e_ fields below are set one at a time, and any left unset stay null.
     */
    private String e_calle;
    private String e_numexterior;
    private String e_numinterior;
    private String e_colonia;
    private String e_localidad;
    private String e_referencia;
    private String e_municipio;
    private String e_estado;
    private String e_pais;
    private String e_cp;

    public int getCsc() {
        return csc;
    }

    public void setCsc(int csc) {
        this.csc = csc;
    }

    public String getE_calle() {
        return this.e_calle;
    }

    public void setE_calle(String e_calle) {
        this.e_calle = e_calle;
    }

    public String getE_colonia() {
        return this.e_colonia;
    }

    public void setE_colonia(String e_colonia) {
        this.e_colonia = e_colonia;
    }

    public String getE_cp() {
        return this.e_cp;
    }

    public void setE_cp(String e_cp) {
        this.e_cp = e_cp;
    }

    public String getE_estado() {
        return this.e_estado;
    }

    public void setE_estado(String e_estado) {
        this.e_estado = e_estado;
    }

    public String getE_localidad() {
        return this.e_localidad;
    }

    public void setE_localidad(String e_localidad) {
        this.e_localidad = e_localidad;
    }

    public String getE_municipio() {
        return this.e_municipio;
    }

    public void setE_municipio(String e_municipio) {
        this.e_municipio = e_municipio;
    }

    public String getE_numexterior() {
        return this.e_numexterior;
    }

    public void setE_numexterior(String e_numexterior) {
        this.e_numexterior = e_numexterior;
    }

    public String getE_numinterior() {
        return this.e_numinterior;
    }

    public void setE_numinterior(String e_numinterior) {
        this.e_numinterior = e_numinterior;
    }

    public String getE_pais() {
        return this.e_pais;
    }

    public void setE_pais(String e_pais) {
        this.e_pais = e_pais;
    }

    public String getE_referencia() {
        return this.e_referencia;
    }

    public void setE_referencia(String e_referencia) {
        this.e_referencia = e_referencia;
    }

    public String getFechahabilitado() {
        return this.fechahabilitado;
    }

    /**
     * The parameter name differs from the field, but the value is stored unchanged.
     */
    public void setFechahabilitado(String fecha) {
        this.fechahabilitado = fecha;
    }

    public long getFolio() {
        return this.folio;
    }

    public void setFolio(long folio) {
        this.folio = folio;
    }

    public long getFoliodesde() {
        return this.foliodesde;
    }

    public void setFoliodesde(long foliodesde) {
        this.foliodesde = foliodesde;
    }

    public long getFoliohasta() {
        return this.foliohasta;
    }

    public void setFoliohasta(long foliohasta) {
        this.foliohasta = foliohasta;
    }

    public long getFoliosdisponible() {
        return this.foliosdisponible;
    }

    public void setFoliosdisponible(long foliosdisponible) {
        this.foliosdisponible = foliosdisponible;
    }

    public String getSerie() {
        return this.serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTipocfd() {
        return this.tipocfd;
    }

    public void setTipocfd(int tipocfd) {
        this.tipocfd = tipocfd;
    }
}
