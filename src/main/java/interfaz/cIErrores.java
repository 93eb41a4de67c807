/*
 * Shows the rows of the errores table in a dialog owned by the main screen, reusing that screen's
 * Conexion for every query. actualizaTabla reloads the modeloDatosErrores contents from the
 * database and signals the table. Limpiar empties the table and reloads it, and a double click on
 * any cell shows that row's description text. Closing, by button or by the window frame, only
 * hides the dialog so it can be shown again.
 */
package interfaz;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import negocio.modeloDatosErrores;

public class cIErrores extends JDialog implements ActionListener {
    private JTable tablaErrores;
    private JButton btnCerrar;
    private JButton btnLimpiar;
    private JLabel lblErroresAlMomento;
    public modeloDatosErrores modeloErrores;
    private JScrollPane sclErrores;
    cIPantallaPrincipal pantallaPrincipal;

    public cIErrores(cIPantallaPrincipal pant) {
        // Enabling window events lets processWindowEvent see the closing event even though no
        // WindowListener is added.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        this.lblErroresAlMomento = new JLabel("Errores al momento (Haga doble click en la linea para mas detalle)");

        this.modeloErrores = new modeloDatosErrores();

        this.tablaErrores = new JTable(this.modeloErrores);
        this.sclErrores = new JScrollPane(this.tablaErrores);

        this.btnCerrar = new JButton("Cerrar");
        this.btnLimpiar = new JButton("Limpiar");

        this.pantallaPrincipal = pant;

        this.lblErroresAlMomento.setBounds(25, 10, 400, 25);
        this.btnCerrar.setBounds(380, 220, 100, 25);
        this.btnLimpiar.setBounds(80, 220, 100, 25);
        this.sclErrores.setBounds(10, 35, 570, 170);
        setTitle("Errores al momento");
        this.btnCerrar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cIErrores.this.actionPerformedCerrar();
            }
        });
        this.btnLimpiar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cIErrores.this.actionPerformedLimpiar();
            }
        });
        this.tablaErrores.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double clicks count. The clicked column only needs to be valid, because
                // column 4, holding descripcionerror, is shown for any cell of the row.
                if (e.getClickCount() == 2) {
                    int fila = cIErrores.this.tablaErrores.rowAtPoint(e.getPoint());
                    int columna = cIErrores.this.tablaErrores.columnAtPoint(e.getPoint());
                    if ((fila > -1) && (columna > -1))
                        JOptionPane.showMessageDialog(cIErrores.this.tablaErrores.getParent(),
                                cIErrores.this.modeloErrores.getValueAt(fila, 4), "Texto del error",
                                JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        // With a null layout, the setBounds calls above fix the position and size of every
        // component.
        getContentPane().setLayout(null);
        getContentPane().add(this.lblErroresAlMomento);
        getContentPane().add(this.btnCerrar);
        getContentPane().add(this.btnLimpiar);

        getContentPane().add(this.sclErrores);
    }

    private void actionPerformedCerrar() {
        setVisible(false);
    }

    private void actionPerformedLimpiar() {
        try {
            // The truncate is committed through ejecutar, and the reload that follows leaves an
            // empty model; if it fails, the error is printed and the view is left as it was.
            this.pantallaPrincipal.conexion.ejecutar("truncate table errores");
            actualizaTabla();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only btnCerrar is checked here; both buttons are actually wired through the anonymous
        // listeners above.
        if (e.getSource() == this.btnCerrar)
            actionPerformedCerrar();
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The dialog is hidden on WINDOW_CLOSING before the default handling, which still receives
        // the event.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            actionPerformedCerrar();
        super.processWindowEvent(e);
    }

    public void actualizaTabla() {
        try {
            ResultSet rs = this.pantallaPrincipal.conexion
                    .ejecutarSQL("select * from errores order by cast(fechadocumento as datetime) asc");
            // The row count comes from a separate count(*) query and sizes the model array at five
            // columns; the loop then reads exactly that many rows from rs, in fechadocumento
            // order.
            int numErrores = Integer.parseInt(this.pantallaPrincipal.conexion.obtenerDato("select count(*) from errores"));
            this.modeloErrores.datos = new Object[numErrores][5];
            int fila = 0;
            while (fila < numErrores) {
                rs.next();
                this.modeloErrores.setValueAt(rs.getString("folioerp"), fila, 0);
                this.modeloErrores.setValueAt(rs.getString("serie"), fila, 1);
                this.modeloErrores.setValueAt(rs.getString("foliosat"), fila, 2);
                this.modeloErrores.setValueAt(rs.getString("fechadocumento"), fila, 3);
                this.modeloErrores.setValueAt(rs.getString("descripcionerror"), fila, 4);

                fila++;
            }
        } catch (Exception ex) {
            System.out.println("Imposible traer datos: " + ex.getMessage());
        }
        // This runs after the try, so the table is told to refresh even when loading failed.
        this.modeloErrores.fireTableDataChanged();
    }
}
