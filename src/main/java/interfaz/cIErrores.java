package interfaz;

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
        enableEvents(64L);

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
            this.pantallaPrincipal.conexion.ejecutar("truncate table errores");
            actualizaTabla();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.btnCerrar)
            actionPerformedCerrar();
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == 201)
            actionPerformedCerrar();
        super.processWindowEvent(e);
    }

    public void actualizaTabla() {
        ResultSet rs;
        int tamanio2;
        int tamanio = tamanio2 = 0;
        try {
            rs = this.pantallaPrincipal.conexion
                    .ejecutarSQL("select * from errores order by cast(fechadocumento as datetime) asc");
            tamanio2 = Integer.parseInt(this.pantallaPrincipal.conexion.obtenerDato("select count(*) from errores"));
            this.modeloErrores.datos = null;
            this.modeloErrores.datos = new Object[tamanio2][5];
            while (tamanio < tamanio2) {
                rs.next();
                this.modeloErrores.setValueAt(rs.getString("folioerp"), tamanio, 0);
                this.modeloErrores.setValueAt(rs.getString("serie"), tamanio, 1);
                this.modeloErrores.setValueAt(rs.getString("foliosat"), tamanio, 2);
                this.modeloErrores.setValueAt(rs.getString("fechadocumento"), tamanio, 3);
                this.modeloErrores.setValueAt(rs.getString("descripcionerror"), tamanio, 4);

                tamanio++;
            }
        } catch (Exception ex) {
            System.out.println("Imposible traer datos: " + ex.getMessage());
        }
        this.modeloErrores.fireTableDataChanged();
    }
}
