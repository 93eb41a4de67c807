/*
 * Supplies a Swing table with rows from the public datos array, which is set from outside, and
 * with headers from the array given to the constructor. modeloDatosErrores reuses it by passing
 * its own headers through the protected constructor.
 */
package negocio;

import javax.swing.table.AbstractTableModel;

// Modelo de la tabla de documentos por procesar de la pantalla principal
public class ModeloDatos extends AbstractTableModel {

    private final String[] columnas;
    public Object[][] datos;

    public ModeloDatos() {
        this("Tipo de documento", "Serie", "Folio SAT", "Folio ERP");
    }

    protected ModeloDatos(String... columnas) {
        this.columnas = columnas;
    }

    @Override
    public int getRowCount() {
        // When datos is null the table shows no rows instead of throwing.
        return (datos == null) ? 0 : datos.length;
    }

    @Override
    public int getColumnCount() {
        return columnas.length;
    }

    @Override
    public String getColumnName(int columna) {
        return columnas[columna];
    }

    @Override
    public Object getValueAt(int fila, int columna) {
        return datos[fila][columna];
    }

    @Override
    public void setValueAt(Object valor, int fila, int columna) {
        datos[fila][columna] = valor;
    }
}
