/*
 * Carries the data of one document header between the code that fills it and the code that reads
 * it: identity and series, dates, output format and printer, customer name and address, payment
 * and operation data, tax amounts and rates, totals, currency and exchange rate, references to an
 * original fiscal document, and a decimal count. Every member is a plain setter or getter over one
 * private field, with no validation, conversion or derived value. Totals, taxes and their rates
 * therefore stay consistent only if the caller sets them so. Fields never set stay null for
 * strings and zero for numbers.
 */
package negocio;

/**
 * Declares no equals or hashCode, so two headers holding the same values are still different
 * objects to any collection.
 */
public class cNEncabezado {
    /**
     * Plain int, so getId returns 0 until setId is called; nothing here tells an unset id from a
     * real id of 0.
     */
    private int id;
    private String cia;
    private String tipoDocumento;
    private String serie;
    private String folioSat;
    private String folioErp;
    /**
     * Both dates are kept as text exactly as given; no format is parsed or checked here, so any
     * format rule belongs to the caller.
     */
    private String fechaCarga;
    private String fechaDocumento;
    private String formato;
    private String impresora;

    /**
     * Customer block: identifier, tax id, name and address parts, each stored as given with no
     * length limit or trimming.
     */
    private String numCliente;
    private String rfcCliente;
    private String nombreCliente;
    private String calle;
    private String numExterior;
    private String numInterior;
    private String localidad;
    private String colonia;
    private String municipio;
    private String estado;

    private String pais;
    private String codigoPostal;
    private String contacto;
    private String telefono;
    private String email;
    private String login;
    private String claveAddenda;
    
    private String es;
    
    private String claveClientePemex;
    
    private String nota;
    private String pos;
    private String terminal;
    private String formaPago;
    private String tipoOperacion;
    private String leyenda;
    /**
     * The period bounds are independent strings; nothing checks that periodoDesde comes before
     * periodoHasta.
     */
    private String periodoDesde;
    private String periodoHasta;
    /**
     * Each tax is kept as an amount and a rate side by side, and neither is computed from the
     * other: setting only porcentajeIva leaves importeIva at 0.0 until setImporteIva is called.
     */
    private double importeIeps;
    private double porcentajeIeps;
    private double importeSubtotal;
    private double importeIva;
    private double porcentajeIva;
    private double importeRetencion;
    private double porcentajeRetencion;
    /**
     * Not a sum of the fields above; it holds whatever setImporteTotal last stored.
     */
    private double importeTotal;
    private String importeTotalEnLetras;
    /**
     * Defaults to 0.0, not 1.0, when never set, so a caller multiplying by it gets zero for an
     * unset rate.
     */
    private double tipoCambio;

    private String moneda;
    
    private String addenda;
    
    private String   auxdias ;
    
    private String   referencia ;               //Permite agregar una referencia a un Documento.
    
    private String   numeroDeCuenta ;
    private String   resumenDeCobranza ;
    /**
     * The balance is text, unlike the double amounts, so it carries no numeric precision of its
     * own.
     */
    private String   saldo ;
                                                
        // Datos del documento fiscal original
        private String   FolioFiscalOrig ;
        private String   SerieFolioFiscalOrig ;
        private String   FechaFolioFiscalOrig ;
        /**
         * Only this one of the original-document fields is numeric; its folio, series and date are
         * strings.
         */
        private double   MontoFolioFiscalOrig ;
        
        /**
         * These names start with a capital letter, so their setters take parameters of the same
         * spelling and must assign through this.
         */
        private String   RegimenFiscal ;
        private String   LugarExpedicion ;
        private String   NumCtaPago ;
        
    /**
     * Held apart from importeRetencion and porcentajeRetencion; setting one of them does not
     * change the others.
     */
    private double retencionISR;    
    
    /**
     * Number of decimals for amounts; this class only stores it and rounds no double with it.
     */
    private int decimales;
    
    /**
     * Sets nothing, so a new instance starts with every field at its default.
     */
    public cNEncabezado(){
        
    }
    
    public void setId(int valor){
        id=valor;
    }
    
    public void setCia(String valor){
        cia=valor;
    }

    public void setTipoDocumento(String valor){
        tipoDocumento=valor;
    }

    public void setSerie(String valor){
        serie=valor;
    }

    public void setFolioSat(String valor){
        folioSat=valor;
    }

    public void setFolioErp(String valor){
        folioErp=valor;
    }

    public void setFechaCarga(String valor){
        fechaCarga=valor;
    }

    public void setFechaDocumento(String valor){
        fechaDocumento=valor;
    }

    public void setFormato(String valor){
        formato=valor;
    }

    public void setImpresora(String valor){
        impresora=valor;
    }

    public void setNumCliente(String valor){
        numCliente=valor;
    }

    public void setRfcCliente(String valor){
        rfcCliente=valor;
    }

    public void setNombreCliente(String valor){
        nombreCliente=valor;
    }

    public void setCalle(String valor){
        calle=valor;
    }

    public void setNumExterior(String valor){
        numExterior=valor;
    }

    public void setNumInterior(String valor){
        numInterior=valor;
    }

    public void setLocalidad(String valor){
        localidad=valor;
    }

    public void setColonia(String valor){
        colonia=valor;
    }

    public void setMunicipio(String valor){
        municipio=valor;
    }

    public void setEstado(String valor){
        estado=valor;
    }

    public void setPais(String valor){
        pais=valor;
    }

    public void setCodigoPostal(String valor){
        codigoPostal=valor;
    }

    public void setContacto(String valor){
        contacto=valor;
    }

    public void setTelefono(String valor){
        telefono=valor;
    }

    public void setEmail(String valor){
        email=valor;
    }

    public void setLogin(String valor){
        login=valor;
    }

    public void setClaveAddenda(String valor){
        claveAddenda=valor;
    }
    
    public void setEs(String valor){
        es=valor;
    }
    
    public void setClaveClientePemex(String valor){
        claveClientePemex=valor;
    }
    
    public void setNota(String valor){
        nota=valor;
    }

    public void setPos(String valor){
        pos=valor;
    }

    public void setTerminal(String valor){
        terminal=valor;
    }

    public void setFormaPago(String valor){
        formaPago=valor;
    }
    
    public void setTipoOperacion(String valor){
        tipoOperacion=valor;
    }

    public void setLeyenda(String valor){
        leyenda=valor;
    }

    public void setPeriodoDesde(String valor){
        periodoDesde=valor;
    }

    public void setPeriodoHasta(String valor){
        periodoHasta=valor;
    }

    /**
     * Stores the amount as given; negative values and NaN are accepted.
     */
    public void setImporteIeps(double valor){
        importeIeps=valor;
    }

    public void setPorcentajeIeps(double valor){
        porcentajeIeps=valor;
    }

    public void setImporteSubtotal(double valor){
        importeSubtotal=valor;
    }
    
    public void setImporteIva(double valor){
        importeIva=valor;
    }
    
    public void setPorcentajeIva(double valor){
        porcentajeIva=valor;
    }
    
    public void setImporteRetencion(double valor){
        importeRetencion=valor;
    }
    
    public void setPorcentajeRetencion(double valor){
        porcentajeRetencion=valor;
    }

    public void setImporteTotal(double valor){
        importeTotal=valor;
    }
    
    /**
     * The words and the number are set by separate calls: after setImporteTotal(150.0) this text
     * still reads whatever was stored before.
     */
    public void setImporteTotalEnLetras(String valor){
        importeTotalEnLetras=valor;
    }

    /**
     * Accepts any value, including 0.0; nothing ties it to moneda.
     */
    public void setTipoCambio(double valor){
        tipoCambio=valor;
    }

    public void setMoneda(String valor){
        moneda=valor;
    }
    
    /**
     * Getters return the stored values directly; String fields come back null when never set.
     */
    public double getTipoCambio() {
        return tipoCambio;
    }

    public double getImporteTotal() {
        return importeTotal;
    }

    public String getFolioErp() {
        return folioErp;
    }

    public String getNumCliente() {
        return numCliente;
    }

    public String getImporteTotalEnLetras() {
        return importeTotalEnLetras;
    }

    public double getImporteSubtotal() {
        return importeSubtotal;
    }

    public double getImporteIva() {
        return importeIva;
    }

    public double getImporteRetencion() {
        return importeRetencion;
    }

    public double getPorcentajeIva() {
        return porcentajeIva;
    }

    public double getPorcentajeRetencion() {
        return porcentajeRetencion;
    }

    public String getSerie() {
        return serie;
    }

    public String getFolioSat() {
        return folioSat;
    }

    public String getFechaDocumento() {
        return fechaDocumento;
    }

    public String getMoneda() {
        return moneda;
    }

    public String getFormaPago() {
        return formaPago;
    }
    
    public String getTipoOperacion(){
        return tipoOperacion;
    }
    
    public double getPorcentajeIeps(){
        return porcentajeIeps;
    }
    
    public double getImporteIeps(){
        return importeIeps;
    }
    
    public String getLeyenda() {
        return leyenda;
    }

    public String getFormato() {
        return formato;
    }

    public String getClaveClientePemex() {
        return claveClientePemex;
    }

    public String getEs() {
        return es;
    }

    public String getFechaCarga() {
        return fechaCarga;
    }

    public String getNota() {
        return nota;
    }

    public String getPos() {
        return pos;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getPeriodoDesde() {
        return periodoDesde;
    }

    public String getPeriodoHasta() {
        return periodoHasta;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public String getRfcCliente() {
        return rfcCliente;
    }

    public String getEstado() {
        return estado;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getEmail() {
        return email;
    }

    public String getContacto() {
        return contacto;
    }

    public String getCalle() {
        return calle;
    }

    public String getNumExterior() {
        return numExterior;
    }

    public String getNumInterior() {
        return numInterior;
    }

    public String getColonia() {
        return colonia;
    }

    public String getLocalidad() {
        return localidad;
    }

    public String getMunicipio() {
        return municipio;
    }

    public String getPais() {
        return pais;
    }

    public String getLogin() {
        return login;
    }
    
    /**
     * claveAddenda and addenda are separate fields; setting one does not change the other.
     */
    public String getClaveAddenda(){
        return claveAddenda;
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public String getImpresora() {
        return impresora;
    }
    
    public int getId(){
        return id;
    }
    
    public String getCia(){
        return cia;
    }
    public String getAddenda() {
        return addenda;
    }

    /**
     * Uses this because the parameter shadows the field; without it the parameter would be
     * assigned to itself and the field would stay null.
     */
    public void setAddenda(String addenda) {
        this.addenda = addenda;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }
    public String getReferencia(){
        return this.referencia;
    }
    public String getAuxdias() {
        return auxdias;
    }

    public void setAuxdias(String auxdias) {
        this.auxdias = auxdias;
    }

    public String getFechaFolioFiscalOrig() {
        return FechaFolioFiscalOrig;
    }

    /**
     * The same shadowing holds for each setter from here on, whose parameters share the
     * capitalised field names.
     */
    public void setFechaFolioFiscalOrig(String FechaFolioFiscalOrig) {
        this.FechaFolioFiscalOrig = FechaFolioFiscalOrig;
    }

    public String getFolioFiscalOrig() {
        return FolioFiscalOrig;
    }

    public void setFolioFiscalOrig(String FolioFiscalOrig) {
        this.FolioFiscalOrig = FolioFiscalOrig;
    }

    public String getLugarExpedicion() {
        return LugarExpedicion;
    }

    public void setLugarExpedicion(String LugarExpedicion) {
        this.LugarExpedicion = LugarExpedicion;
    }

    public double getMontoFolioFiscalOrig() {
        return MontoFolioFiscalOrig;
    }

    /**
     * Keeps the original document amount as a double, independent of importeTotal.
     */
    public void setMontoFolioFiscalOrig(double MontoFolioFiscalOrig) {
        this.MontoFolioFiscalOrig = MontoFolioFiscalOrig;
    }

    public String getNumCtaPago() {
        return NumCtaPago;
    }

    public void setNumCtaPago(String NumCtaPago) {
        this.NumCtaPago = NumCtaPago;
    }

    public String getRegimenFiscal() {
        return RegimenFiscal;
    }

    public void setRegimenFiscal(String RegimenFiscal) {
        this.RegimenFiscal = RegimenFiscal;
    }

    public String getSerieFolioFiscalOrig() {
        return SerieFolioFiscalOrig;
    }

    public void setSerieFolioFiscalOrig(String SerieFolioFiscalOrig) {
        this.SerieFolioFiscalOrig = SerieFolioFiscalOrig;
    }

    public String getNumeroDeCuenta() {
        return numeroDeCuenta;
    }

    public void setNumeroDeCuenta(String numeroDeCuenta) {
        this.numeroDeCuenta = numeroDeCuenta;
    }

    public String getResumenDeCobranza() {
        return resumenDeCobranza;
    }

    public void setResumenDeCobranza(String resumenDeCobranza) {
        this.resumenDeCobranza = resumenDeCobranza;
    }

    public String getSaldo() {
        return saldo;
    }

    /**
     * Takes the balance as text, so any number formatting happens before this call.
     */
    public void setSaldo(String saldo) {
        this.saldo = saldo;
    }

    public double getRetencionISR() {
        return retencionISR;
    }

    /**
     * Stores this withholding as a double unrelated to the other retention fields.
     */
    public void setRetencionISR(double retencionISR) {
        this.retencionISR = retencionISR;
    }
    
    public int getDecimales() {
        return decimales;
    }

    /**
     * Any int is stored, including negatives; nothing here applies it to the amounts.
     */
    public void setDecimales(int decimales) {
        this.decimales = decimales;
    }
}
