/*
 * Prints with the general archivoPDF layout and adds one thing: it remembers the tipocfd of the
 * series passed to setVariables. The three-argument creaArchivo can then pass that value on by
 * itself.
 */
package negocio;

import java.io.IOException;

import net.sourceforge.javafpdf.Format;
import net.sourceforge.javafpdf.Orientation;

// Formato AUTOPRONTO: sin diseño ni imágenes propias, usa el formato general (archivoPDF)
public class archivoPDFAutopronto extends archivoPDF {

    private int tipoCfd;

    public archivoPDFAutopronto(Orientation orientation, float unidad, Format formato) {
        super(orientation, unidad, formato);
    }

    @Override
    public void setVariables(cNEmisor oNEmisor, CFD cfd, cNSerie oNSerie, String cadenaOriginal, String selloDigital, String noCertificado) {
        super.setVariables(oNEmisor, cfd, oNSerie, cadenaOriginal, selloDigital, noCertificado);
        // setVariables must run before the three-argument creaArchivo; until then the field is 0
        // and 0 is what gets passed.
        this.tipoCfd = oNSerie.getTipocfd();
    }

    public void creaArchivo(String nombreArchivo, String carpetaPortal, String servidorFTP) throws IOException {
        creaArchivo(nombreArchivo, carpetaPortal, servidorFTP, tipoCfd);
    }
}
