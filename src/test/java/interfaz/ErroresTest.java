/*
 * Drives the errors dialog from the main screen. It seeds two rows in errores out of date order,
 * opens the dialog, and checks the order and the contents. It then double-clicks a row, catches
 * the message dialog by its title, and finally clears and closes through the dialog's buttons.
 * Clicks run on the Swing event thread, while the test thread waits and searches for the popup.
 */
package interfaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** J5: the errors dialog lists the errors by date, shows the text on a double click, empties and closes. */
public class ErroresTest {

    @Test
    public void listaPorFechaMuestraLimpiaYCierra() throws Exception {
        cIPantallaPrincipal p = Arnes.pantalla();
        p.conexion.ejecutar("truncate table errores");
        // E2 is inserted first with the later date; finding E1 in row 0 shows that the list is
        // sorted by date, not by insertion.
        p.conexion.ejecutar("insert into errores values ('E2', 'A', '2', '2026-12-10T10:00:00', 1, 'segundo error')");
        p.conexion.ejecutar("insert into errores values ('E1', 'A', '1', '2026-12-09T10:00:00', 6, 'primer error')");
        p.actionPerformedVerErrores();
        cIErrores dialogo = p.oIErrores;
        assertTrue(dialogo.isVisible());
        assertEquals(2, dialogo.modeloErrores.getRowCount());
        assertEquals("E1", dialogo.modeloErrores.getValueAt(0, 0));
        assertEquals("segundo error", dialogo.modeloErrores.getValueAt(1, 4));

        JTable tabla = (JTable) Arnes.campo(dialogo, "tablaErrores");
        // A click event with a count of 2, just inside the cell rectangle of row 1, acts as a
        // double click on the second row; it is posted with invokeLater because the message dialog
        // it opens blocks that thread.
        SwingUtilities.invokeLater(() -> {
            java.awt.Rectangle celda = tabla.getCellRect(1, 0, true);
            tabla.dispatchEvent(new MouseEvent(tabla, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    celda.x + 2, celda.y + 2, 2, false));
        });
        JOptionPane mensaje = null;
        // Polls for up to about five seconds for a showing dialog titled "Texto del error", takes
        // its option pane as the first component of the content pane, and disposes the dialog on
        // the event thread.
        for (int i = 0; i < 50 && mensaje == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "Texto del error".equals(((JDialog) w).getTitle())) {
                    mensaje = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
        }
        assertEquals("segundo error", mensaje.getMessage());

        // invokeAndWait makes the click handler finish before the table and database counts are
        // checked.
        SwingUtilities.invokeAndWait(((JButton) Arnes.campo(dialogo, "btnLimpiar"))::doClick);
        assertEquals(0, dialogo.modeloErrores.getRowCount());
        assertEquals("0", p.conexion.obtenerDato("select count(*) from errores"));
        SwingUtilities.invokeAndWait(((JButton) Arnes.campo(dialogo, "btnCerrar"))::doClick);
        assertFalse(dialogo.isVisible());
    }
}
