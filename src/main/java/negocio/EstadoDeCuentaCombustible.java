/*
 * Builds a JDOM element tree for a fuel account statement: a root EstadoDeCuentaCombustible
 * element holding one Conceptos element, all in the namespace passed to the constructor. The
 * setters put attributes on the root. creaConceptoEstadoDeCuentaCombustible turns a bean into a
 * detached concept element, and agregarConceptoEstadoDeCuentaCombustible appends it under
 * Conceptos. A concept becomes part of the tree only after both calls.
 */
package negocio;

import org.jdom.Element;
import org.jdom.Namespace;

public class EstadoDeCuentaCombustible {

    private Element EstadoDeCuentaCombustible;
    private Element Conceptos;
    private Namespace eccNS;

    public EstadoDeCuentaCombustible(Namespace ecc){
        this.eccNS = ecc;
        // Conceptos is attached at construction, so the root always has exactly one Conceptos
        // child, even when no concept is added.
        this.EstadoDeCuentaCombustible = new Element("EstadoDeCuentaCombustible",eccNS);
        this.Conceptos = new Element("Conceptos",eccNS);
        this.EstadoDeCuentaCombustible.addContent(this.Conceptos);
    }

    public void setTipoOperacion(String tipoOperacion ){
        // Calling a setter again replaces the attribute of that name instead of adding a second
        // one.
        this.EstadoDeCuentaCombustible.setAttribute("tipoOperacion",tipoOperacion);
    }
    public void setNumeroDeCuenta(String numeroDeCuenta ){
        this.EstadoDeCuentaCombustible.setAttribute("numeroDeCuenta",numeroDeCuenta);
    }
    public void setSubTotal(String subTotal ){
        this.EstadoDeCuentaCombustible.setAttribute("subTotal",subTotal);
    }
    public void setTotal(String total ){
        this.EstadoDeCuentaCombustible.setAttribute("total",total);
    }

    public Element getEstadoDeCuentaCombustible(){
        // The live root element is returned, so concepts appended after this call still appear
        // under it.
        return this.EstadoDeCuentaCombustible;
    }

    public void agregarConceptoEstadoDeCuentaCombustible(Element concepto){
        this.Conceptos.addContent(concepto);
    }

    /**
     * Crea el nodo de un concepto con su nodo de traslados
     */
    public Element creaConceptoEstadoDeCuentaCombustible(beanConceptoEstadoDeCuentaCombustible concepto){
        Element ConceptoEstadoDeCuentaCombustible = new Element("ConceptoEstadoDeCuentaCombustible",eccNS);
        Element Traslados = new Element("Traslados",eccNS);
        // Every concept gets one Traslados element with two Traslado children, IVA first and IEPS
        // second. Each takes its own tasa and importe from the bean.
        Element TrasladoIVA = new Element("Traslado",eccNS);
        Element TrasladoIEPS = new Element("Traslado",eccNS);

        ConceptoEstadoDeCuentaCombustible.setAttribute("identificador",concepto.getIdentificador());
        ConceptoEstadoDeCuentaCombustible.setAttribute("fecha",concepto.getFecha());
        ConceptoEstadoDeCuentaCombustible.setAttribute("rfc",concepto.getRfc());
        ConceptoEstadoDeCuentaCombustible.setAttribute("claveEstacion",concepto.getClaveEstacion());
        ConceptoEstadoDeCuentaCombustible.setAttribute("cantidad",concepto.getCantidad());
        ConceptoEstadoDeCuentaCombustible.setAttribute("nombreCombustible",concepto.getNombreCombustible());
        ConceptoEstadoDeCuentaCombustible.setAttribute("folioOperacion",concepto.getFolioOperacion());
        ConceptoEstadoDeCuentaCombustible.setAttribute("valorUnitario",concepto.getValorUnitario());
        ConceptoEstadoDeCuentaCombustible.setAttribute("importe",concepto.getImporte());

        TrasladoIVA.setAttribute("impuesto","IVA");
        TrasladoIVA.setAttribute("tasa",concepto.getTrasladoTasaIVA());
        TrasladoIVA.setAttribute("importe",concepto.getTrasladoImporteIVA());

        TrasladoIEPS.setAttribute("impuesto","IEPS");
        TrasladoIEPS.setAttribute("tasa",concepto.getTrasladoTasaIEPS());
        TrasladoIEPS.setAttribute("importe",concepto.getTrasladoImporteIEPS());

        Traslados.addContent(TrasladoIVA);
        Traslados.addContent(TrasladoIEPS);

        ConceptoEstadoDeCuentaCombustible.addContent(Traslados);

        return ConceptoEstadoDeCuentaCombustible;
    }
}
