/*
 * Holds one fuel-account statement concept as thirteen text fields with plain getters and setters.
 * No field is parsed or validated, so numeric values such as quantity, unit value, amounts and tax
 * rates stay in whatever text form the caller stored.
 */
package negocio;

public class beanConceptoEstadoDeCuentaCombustible {

    private String identificador;
    private String fecha;
    private String rfc;
    private String claveEstacion;
    /**
     * Kept as text like every other amount here; callers must convert it themselves before doing
     * any arithmetic.
     */
    private String cantidad;
    private String nombreCombustible;
    private String folioOperacion;
    private String valorUnitario;
    private String importe;
    /**
     * VAT and IEPS each keep a rate and an amount as separate text fields, and nothing checks that
     * the amount matches the rate.
     */
    private String trasladoTasaIVA;
    private String trasladoImporteIVA;
    private String trasladoTasaIEPS;
    private String trasladoImporteIEPS;

    public String getCantidad() {
        return cantidad;
    }

    public void setCantidad(String cantidad) {
        this.cantidad = cantidad;
    }

    public String getClaveEstacion() {
        return claveEstacion;
    }

    public void setClaveEstacion(String claveEstacion) {
        this.claveEstacion = claveEstacion;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getFolioOperacion() {
        return folioOperacion;
    }

    public void setFolioOperacion(String folioOperacion) {
        this.folioOperacion = folioOperacion;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public String getNombreCombustible() {
        return nombreCombustible;
    }

    public void setNombreCombustible(String nombreCombustible) {
        this.nombreCombustible = nombreCombustible;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getTrasladoImporteIEPS() {
        return trasladoImporteIEPS;
    }

    public void setTrasladoImporteIEPS(String trasladoImporteIEPS) {
        this.trasladoImporteIEPS = trasladoImporteIEPS;
    }

    public String getTrasladoImporteIVA() {
        return trasladoImporteIVA;
    }

    public void setTrasladoImporteIVA(String trasladoImporteIVA) {
        this.trasladoImporteIVA = trasladoImporteIVA;
    }

    public String getTrasladoTasaIEPS() {
        return trasladoTasaIEPS;
    }

    public void setTrasladoTasaIEPS(String trasladoTasaIEPS) {
        this.trasladoTasaIEPS = trasladoTasaIEPS;
    }

    public String getTrasladoTasaIVA() {
        return trasladoTasaIVA;
    }

    public void setTrasladoTasaIVA(String trasladoTasaIVA) {
        this.trasladoTasaIVA = trasladoTasaIVA;
    }

    public String getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(String valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

}
