package negocio;

// Modelo de la tabla de errores (cIErrores)
public class modeloDatosErrores extends ModeloDatos {

    public modeloDatosErrores() {
        super("Folio ERP", "Serie", "Folio SAT", "Fecha", "Descripción");
    }
}
