package negocio;

/**
 * Holds one document line item. Amounts such as importePartida, iva, ieps and importeTotal are
 * stored exactly as given and are never computed from cantidad and the prices. The constructor is
 * package-private, so only classes in negocio create items.
 */
public class cNDetalle
{
	//Atributos de la Clase
	private int id;
	/**
	 * The accessors for this field are spelled getFolioERP and setFolioERP, not after the field
	 * name.
	 */
	private String folioErp;	
	private int posicion;
	/**
	 * The ticket prints codigo and concepto together on one trimmed line, so a null codigo appears
	 * as the text "null".
	 */
	private String codigo;
	/**
	 * The ticket prints cantidad with four decimals, precioUnitario with six, and importePartida
	 * with two or three, depending on the document header.
	 */
	private double cantidad;
	private String concepto;
	private String notaL;
	private String unidadMedida;
	private double precioUnitario;
	private double importePartida;
        /**
         * The tax percentages are kept apart from their tax amounts, and nothing links the two.
         */
        private double pct_ieps;
        private double ieps;
        private String claveestacion;
        private String numtarjeta;
        private String fechahora;
        private String rfc;
        private String foliooperacion;
        private double pct_iva;
        private double iva;
        private double precioPublico;
        private double importeTotal;
        private String noIdentificacion;
        /**
         * Customs data are plain strings with no format check.
         */
        private String pedimento;
        private String fechaPedimento;
        private String aduana;
	
	//Metodo contructor de la Clase
	cNDetalle()
	{
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setId( int valor )
	{
		this.id = valor;
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setFolioERP( String valor )
	{
		this.folioErp = valor;
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setPosicion( int valor )
	{
		this.posicion = valor;
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setCodigo( String valor )
	{
		this.codigo = valor;
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setCantidad( double valor )
	{
		this.cantidad = valor;
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setConcepto( String valor )
	{
		this.concepto = valor;
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setNotaL( String valor )
	{
		this.notaL = valor;
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setUnidadMedida( String valor )
	{
		this.unidadMedida = valor;
	}
	
	//Metodo para asignarle un Valor a la Propiedad.
	public void setPrecioUnitario( double valor )
	{
		this.precioUnitario = valor;
	}

	//Metodo para asignarle un Valor a la Propiedad.
	public void setImportePartida( double valor )
	{
		this.importePartida = valor;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public int getId()
	{
		return this.id;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public String getFolioERP()
	{
		return this.folioErp;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public int getPosicion()
	{
		return this.posicion;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public String getCodigo()
	{
		return this.codigo;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public double getCantidad()
	{
		return this.cantidad;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public String getConcepto()
	{
		return this.concepto;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public String getNotaL()
	{
		return this.notaL;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public String getUnidadMedida()
	{
		return this.unidadMedida;
	}
	
	//Metodo que retorna el valor de la Propiedad.
	public double getPrecioUnitario()
	{
		return this.precioUnitario;
	}

	//Metodo que retorna el valor de la Propiedad.
	public double getImportePartida()
	{
		return this.importePartida;
	}

    /**
     * Accessor names from here on follow the lowercase field spelling, such as getClaveestacion.
     */
    public String getClaveestacion() {
        return claveestacion;
    }

    public void setClaveestacion(String claveestacion) {
        this.claveestacion = claveestacion;
    }

    public String getFechahora() {
        return fechahora;
    }

    public void setFechahora(String fechahora) {
        this.fechahora = fechahora;
    }

    public String getFoliooperacion() {
        return foliooperacion;
    }

    public void setFoliooperacion(String foliooperacion) {
        this.foliooperacion = foliooperacion;
    }

    public double getIeps() {
        return ieps;
    }

    public void setIeps(double ieps) {
        this.ieps = ieps;
    }

    public double getImporteTotal() {
        return importeTotal;
    }

    public void setImporteTotal(double importeTotal) {
        this.importeTotal = importeTotal;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }

    public String getNumtarjeta() {
        return numtarjeta;
    }

    public void setNumtarjeta(String numtarjeta) {
        this.numtarjeta = numtarjeta;
    }

    public double getPct_ieps() {
        return pct_ieps;
    }

    public void setPct_ieps(double pct_ieps) {
        this.pct_ieps = pct_ieps;
    }

    public double getPct_iva() {
        return pct_iva;
    }

    public void setPct_iva(double pct_iva) {
        this.pct_iva = pct_iva;
    }

    public double getPrecioPublico() {
        return precioPublico;
    }

    public void setPrecioPublico(double precioPublico) {
        this.precioPublico = precioPublico;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getNoIdentificacion() {
        return noIdentificacion;
    }

    public void setNoIdentificacion(String noIdentificacion) {
        this.noIdentificacion = noIdentificacion;
    }

    public String getPedimento() {
        return pedimento;
    }

    public void setPedimento(String pedimento) {
        this.pedimento = pedimento;
    }

    public String getFechaPedimento() {
        return fechaPedimento;
    }

    public void setFechaPedimento(String fechaPedimento) {
        this.fechaPedimento = fechaPedimento;
    }

    public String getAduana() {
        return aduana;
    }

    public void setAduana(String aduana) {
        this.aduana = aduana;
    }
}
