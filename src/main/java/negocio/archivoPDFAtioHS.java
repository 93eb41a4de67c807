/*
 * Draws an invoice, or a credit or debit note, as a PDF using the FPDF page model. setVariables
 * copies the header, client, line item, amount and certificate data from the emisor, CFD and serie
 * objects into fields, and setCarpetaActual sets the folder that the images are read from.
 * creaArchivo then adds the first page, writes the item table, the note, the cadena original, the
 * sello and the leyenda, and saves the file. FPDF calls Header and Footer on every page, and both
 * read the same fields. The hayDetalle flag keeps the totals block out of every footer except the
 * last page's. Missing images and drawing errors are appended to a monthly text log instead of
 * being thrown.
 */
package negocio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import net.sourceforge.javafpdf.Alignment;
import net.sourceforge.javafpdf.Coordinate;
import net.sourceforge.javafpdf.FPDF;
import net.sourceforge.javafpdf.FontStyle;
import net.sourceforge.javafpdf.Format;
import net.sourceforge.javafpdf.ImageType;
import net.sourceforge.javafpdf.Orientation;
import net.sourceforge.javafpdf.Position;

/**
 * Each instance draws one document. Outside setVariables nothing sets hayDetalle back to true, so
 * an instance should be filled again with setVariables before it is reused.
 */
public class archivoPDFAtioHS extends FPDF {
	private String nombreEmisor;
	private String datosEmisor;
	private String paisExpedicion;
	private String direccionExpedicion;
	private String claveClientePemex;

	private int tipoCfd;
	private String serie;
	private String folioSat;
	private String fechaDocumento;
	private String rfcCliente;
	private String numCliente;

	private String nombreCliente;
	private String calleCliente;
	private String coloniaCliente;
	private String municipioCliente;
	private String localidadCliente;

	/**
	 * Widths of the five table columns (quantity, unit, description, unit price, amount).
	 * setVariables sets them to 20, 12, 100, 32 and 31.9, which add up to 195.9, the distance from
	 * the left border at 10 to the right border at 205.9.
	 */
	private float anchos[];
	/**
	 * True while the body is still being written. creaArchivo clears it just before output, so
	 * only the footer drawn when the document is closed prints the totals.
	 */
	private boolean hayDetalle;
	private String importeEnLetras;
	private cNDetalle[] partidas;
	private String nota;
	private String cadenaOriginal;
	private String selloDigital;
	private String metodoPago;
	private String formaPago;
	private double subtotal;
	private double porcentajeIva;
	private double importeIva;
	private double importeTotal;
	private int anoAprobacion;
	private int numAprobacion;
	private String noCertificado;
	private double importeRetencion;
	private double porcentajeRetencion;
	private String pagare;
	private String regimenFiscal;
	private String lugarExpedicion;
	private String numInterior;
	private String localidad;
	private String estado;
	private String pais;
	private String codigoPostal;
	private int valorAuxiliar;
	private String leyenda;
	/**
	 * Folder that each image file name is joined to. It must be set before creaArchivo, because
	 * Header runs inside the first addPage. A null value would make the paths begin with the text
	 * "null".
	 */
	private String carpetaActual;

        /**
         * Passes orientation, unit and page format straight to FPDF. All coordinates in this class
         * are in that unit.
         */
        public archivoPDFAtioHS(Orientation orientation, float unidad, Format formato) {
            super(orientation, unidad, formato);
        }

        /**
         * FPDF calls this at the end of each page. The frame lines, the image, the fiscal regime
         * and the page counter appear on every page, but the amounts appear only once hayDetalle
         * is false.
         */
        @Override
	public void Footer() {
		DecimalFormat myFormatterImporte, myFormatterPctIva;

		// preparar algunos formatos
		// obtiene la preferencia, el pais y el lenguaje para obtener el
		// formateador
		Locale prefPaisMX = new Locale("es", "MX");
		// The es-MX locale supplies comma grouping and a dot decimal. With the pattern applied,
		// 1234.5 formats as $1,234.50.
		myFormatterImporte = (DecimalFormat) NumberFormat
				.getInstance(prefPaisMX);
		myFormatterImporte.applyPattern("$###,###,##0.00");

		myFormatterPctIva = (DecimalFormat) NumberFormat.getInstance(prefPaisMX);
		myFormatterPctIva.applyPattern("#0.00");

		setDrawColor(51, 102, 153);

		try {
			// Los totales solo se ponen cuando ya no queda detalle por
			// imprimir (pie de la ultima pagina).
			if (!hayDetalle) {
						// Fixed positions are used because the footer area lies inside the 60-unit
						// bottom margin that creaArchivo reserves with setAutoPageBreak, so body
						// text never reaches it.
						setXY(10, 220);
						Set<FontStyle> set = new TreeSet<FontStyle>();
						set.add(FontStyle.BOLD);
						setFont("Arial", null, 7.7f);
						MultiCell(0, 4,
								"Importe en letras:\n" + importeEnLetras);

						setXY(59, 235);
						MultiCell(80, 4,
								"Método de Pago:  " + metodoPago +
								"\nForma de Pago:  " + formaPago);

						// x = 10 + 20 + 12 + 100 = 142, so each label sits under the P. Unitario
						// column and each value under the Importe column, matching the table
						// above.
						setXY(10 + anchos[0] + anchos[1] + anchos[2], 234);
						setFont("Arial", set, 9f);
						Cell(anchos[3], 5, "SUBTOTAL", Alignment.RIGHT);
						// A null family keeps Arial and a null style drops the bold. Only the size
						// changes between each label and its value.
						setFont(null, null, 8.5f);
						Cell(anchos[4], 5, myFormatterImporte.format(subtotal),
								Position.NEXTLINE, Alignment.RIGHT);

						setX(10 + anchos[0] + anchos[1] + anchos[2]);
						setFont(null, set, 9f);
						Cell(anchos[3], 5, "I.V.A. "
								+ myFormatterPctIva.format(porcentajeIva) + "%",
								Alignment.RIGHT);
						setFont(null, null, 8.5f);
						Cell(anchos[4], 5, myFormatterImporte
								.format(importeIva), Position.NEXTLINE,
								Alignment.RIGHT);

						setFont(null, set, 9f);
						setX(10 + anchos[0] + anchos[1] + anchos[2]);
						Cell(anchos[3], 5, "TOTAL", Alignment.RIGHT);
						setFont(null, null, 8.5f);
						Cell(anchos[4], 5, myFormatterImporte
								.format(importeTotal), Position.NEXTLINE,
								Alignment.RIGHT);
					}

					// These three segments frame the RFC image and the payment method box. They
					// join the vertical borders that Header draws down to 232 on the left and to
					// 251 on the right.
					Line(new Coordinate(10, 232), new Coordinate(58, 232));
					Line(new Coordinate(58, 232), new Coordinate(58, 251));
					Line(new Coordinate(58, 251), new Coordinate(205.9f, 251));

					// Imagenes del rfc
					String rfcAtio = carpetaActual + File.separator
							+ "rfc_atiohs.png";
					File rfc = new File(rfcAtio);
					if (rfc.exists()) {
						ImageIcon imagen = new ImageIcon(rfcAtio);
						int ancho = 45;
						// Height follows the aspect ratio at a fixed width of 45, using integer
						// arithmetic. An image 300 high and 600 wide gives 300*45/600 = 22,
						// because the 22.5 is truncated.
						int alto = imagen.getIconHeight() * 45
								/ imagen.getIconWidth();
						try {
							Image(rfcAtio, new Coordinate(10, 235), ancho, alto,
									ImageType.PNG, 0);
						} catch (IOException ex) {
							enviarLog("No es posible poner la imagen " + rfcAtio + ": el error fue\n" + ex.getMessage());
						}
					} else {
						enviarLog("No se ha encontrado el archivo: " + rfcAtio);
					}

					setFont(null, null, 7f);
					setY(258.5f);
					// The text is centred across the full width, below the framed area.
					MultiCell(0, 3.5f, "Régimen fiscal: " + regimenFiscal
							+ "\nLugar de expedición: " + lugarExpedicion,
							null, Alignment.CENTER, false);
					// The literal {nb} is replaced with the total page count when the document is
					// closed, because creaArchivo calls aliasNbPages. A page of a three-page
					// document reads "Página: 2/3".
					MultiCell(0,
							2.5f,
							"Este documento es una representación impresa de un CFD - Versión: 2.2 - Fecha: "
									+ fechaDocumento
									+ "- Año y Número de aprobación: "
									+ anoAprobacion
									+ " "
									+ numAprobacion + "\nwww.emisor.example"
									+ "  -  Certificado: " + noCertificado
									+ "  -  www.facturacion.example"
									+ "\nSistema de facturación electrónica - EdifactMx / ControlGas"
									+ "\nPágina: " + pageNo() + "/{nb}", null,
							Alignment.CENTER, false);

		} catch (IOException ex) {
			// An IOException at any step ends the footer for that page where it stopped. The error
			// is only logged.
			enviarLog("Error al crear el footer del PDF: " + ex.getMessage());
		}
	}

	/**
	 * FPDF calls this at the start of each page, including the first addPage. It draws the
	 * watermark, the top image and title for the document type, the folio and date, the RFC and
	 * client boxes, and the table column titles. It leaves the cursor at the first item row.
	 */
	@Override
	public void Header() {

		String nombreTopFactura = carpetaActual + File.separator
				+ "top_factura_atiohs.png";
		String marcaAguaAtio = carpetaActual + File.separator
				+ "marca_agua_atiohs.png";
		File topFacturaFile = new File(nombreTopFactura);
		File marcaAguaFile = new File(marcaAguaAtio);
		System.out.println("Inicio de hoja, evento Header()");

		try {
			Set<FontStyle> set = new TreeSet<FontStyle>();
			set.add(FontStyle.BOLD);
			setFont("Arial", set, 10.0f);
			// Imagen marca de agua en el centro de la página
			if (marcaAguaFile.exists()) {
				ImageIcon imagen = new ImageIcon(marcaAguaAtio);
				float ancho = 95;
				float alto = imagen.getIconHeight() * 95.0f / imagen.getIconWidth();
				try {
					Image(marcaAguaAtio, new Coordinate(60, 150), ancho, alto, ImageType.PNG, 0);
				} catch (IOException ex) {
					enviarLog("Error al poner imagen " + marcaAguaAtio);
					enviarLog(ex.getMessage());
				}

			} else {
				enviarLog("No se ha encontrado el archivo: " + marcaAguaAtio);
			}
			// Color del titulo Facturas
			setTextColor(255, 255, 255);

			/**
			 * tipoCfd = 5 -> Nota de crédito tipoCfd = 8 -> Nota de cargo
			 */
			switch (tipoCfd) {
                            // Both note types share one layout with a different top image. Only
                            // the title text differs, and the check below chooses it.
                            case 5:
                            case 8: {
                                    setXY(162.0f, 9.0f);

                                    // Imagen del top
                                    nombreTopFactura = carpetaActual + File.separator + "top_nota_atiohs.png";

                                    if (new File(nombreTopFactura).exists()) {
                                            ImageIcon imagen = new ImageIcon(nombreTopFactura);

                                            float ancho = 195.9f;
                                            float alto = imagen.getIconHeight() * 195.9f / imagen.getIconWidth();
                                            try {
                                                    Image(nombreTopFactura, new Coordinate(10, 10), ancho, alto, ImageType.PNG, 0);
                                            } catch (IOException ex) {
                                                    enviarLog("Error al poner imagen " + nombreTopFactura);
                                                    enviarLog(ex.getMessage());
                                            }

                                    } else {
                                            enviarLog("No se ha encontrado el archivo: " + nombreTopFactura);
                                    }

                                    if (tipoCfd == 5)
                                            Cell(37, 12, "NOTA DE CRÉDITO", Position.BELOW, Alignment.CENTER);
                                    else
                                            Cell(37, 12, "NOTA DE CARGO", Position.BELOW, Alignment.CENTER);
                                    setFontSize(11);
                                    setTextColor(255, 0, 0);
                                    Cell(37, 6, serie + " " + folioSat, Position.NEXTLINE, Alignment.CENTER);

                                    // cambio el formato yyyy-MM-ddTHH:mi:ss
                                    String[] partesFecha = fechaDocumento.split("T");
                                    String fecha = partesFecha[0];
                                    String hora = partesFecha[1];

                                    setFontSize(7.0f);
                                    setTextColor(0, 0, 0);
                                    // The note layout uses a different title cell height and
                                    // position from the invoice layout. This gap and the Ln(19)
                                    // below place the date and the next box for that layout.
                                    Ln(15);
                                    setX(162);
                                    Cell(37, 5, fecha + "  /  " + hora, Position.NEXTLINE, Alignment.CENTER);

                                    Ln(19);
                            }
                            break;
			default:
				setXY(171.0f, 15.0f);

				// Imagen del top
				nombreTopFactura = carpetaActual + File.separator
						+ "top_factura_atiohs.png";

				// The existence test uses the File built at the top of the method, which names the
				// same path as nombreTopFactura here.
				if (topFacturaFile.exists()) {
					ImageIcon imagen = new ImageIcon(nombreTopFactura);

					float ancho = 195.9f;
					float alto = imagen.getIconHeight() * 195.9f
							/ imagen.getIconWidth();
					try {
						Image(nombreTopFactura, new Coordinate(10, 10), ancho, alto,
								ImageType.PNG, 0);
					} catch (IOException ex) {
						enviarLog("Error al poner imagen " + nombreTopFactura);
						enviarLog(ex.getMessage());
					}

				} else {
					enviarLog("No se ha encontrado el archivo: "
							+ nombreTopFactura);
				}

				Cell(35, 9, "FACTURA", Position.BELOW, Alignment.CENTER);
				setFontSize(11);
				setTextColor(255, 0, 0);
				Cell(35, 6, serie + " " + folioSat, Position.NEXTLINE,
						Alignment.CENTER);

				// cambio el formato yyyy-MM-ddTHH:mi:ss
				String[] partesFecha = fechaDocumento.split("T");
				String fecha = partesFecha[0];
				String hora = partesFecha[1];

				setFontSize(7.0f);
				setTextColor(0, 0, 0);
				// Moves down under the folio so the date lands in its box on the top image. Ln(25)
				// below then clears the image before the RFC box.
				Ln(9);
				setX(164);
				Cell(37, 5, fecha + "  /  " + hora, Position.NEXTLINE,
						Alignment.CENTER);

				Ln(25);
				break;
			}

			setDrawColor(51, 102, 153);
			setFontSize(7.5f);

			// pone el global de Facturas
			Line(new Coordinate(10, getY()), new Coordinate(205.9, getY()));
			Line(new Coordinate(10, getY() + 6), new Coordinate(205.9,
					getY() + 6));
			Line(new Coordinate(10, getY()), new Coordinate(10, getY() + 6));
			Line(new Coordinate(205.9, getY()), new Coordinate(205.9,
					getY() + 6));
			// Notes split the row into cells of 55, 70 and 70.9, which add up to 195.9. The
			// dividers at x 65 and 135 are 10+55 and 65+70.
			if (tipoCfd == 5 || tipoCfd == 8) {
				Line(new Coordinate(65, getY()), new Coordinate(65, getY() + 6));
				Line(new Coordinate(135, getY()), new Coordinate(135, getY() + 6));
				Cell(55, 6, "R.F.C.:     " + rfcCliente, Position.RIGHTOF);
				Cell(70, 6, "SU ORDEN No.:", Position.RIGHTOF);
				Cell(70.9f, 6, "NUESTRA FACTURA No.:", Position.NEXTLINE);
			} else {
				Cell(0, 6, "R.F.C.:     " + rfcCliente, Position.NEXTLINE);
			}

			// After a NEXTLINE cell, getX() is back at the left margin, so these lines run from
			// the left margin to 195.9 to its right.
			Line(new Coordinate(getX(), getY()), new Coordinate(getX() + 195.9,
					getY()));
			Line(new Coordinate(getX(), getY()),
					new Coordinate(getX(), getY() + 5));
			Line(new Coordinate(getX() + 195.9, getY()), new Coordinate(
					getX() + 195.9, getY() + 5));

			Cell(0, 5, "CLIENTE: " + numCliente, Position.NEXTLINE);
			setFont(null, null, 7.5f);

			// The leading spaces indent the client lines under the CLIENTE label.
			String cliente = "                  " + nombreCliente + "\n"
					+ "                  " + calleCliente + "\n"
					+ "                  " + coloniaCliente + "\n"
					+ "                  " + municipioCliente + "\n"
					+ "                  " + localidadCliente;
			// y1 records the top of the client block so the side lines can span whatever height
			// MultiCell uses. That is five lines of 3.5 (17.5), or more when a long line wraps.
			float y1 = getY();
			MultiCell(0, 3.5f, cliente);
			Line(new Coordinate(getX(), y1), new Coordinate(getX(), getY()));
			Line(new Coordinate(getX() + 195.9, y1), new Coordinate(
					getX() + 195.9, getY()));
			Line(new Coordinate(getX(), getY()), new Coordinate(
					getX() + 195.9, getY()));
			Ln(1f);

			Line(new Coordinate(getX(), getY()), new Coordinate(
					getX() + 195.9, getY()));
			Line(new Coordinate(getX(), getY() + 5), new Coordinate(
					getX() + 195.9, getY() + 5));
			Line(new Coordinate(getX(), getY()), new Coordinate(getX(),
					getY() + 5));
			// Column dividers fall at the running sums of anchos: x 30, 42, 142, 174 and 205.9.
			Line(new Coordinate(getX()+anchos[0], getY()), new Coordinate(getX()+anchos[0], getY() + 5));
			Line(new Coordinate(getX()+anchos[0]+anchos[1], getY()), new Coordinate(getX()+anchos[0]+anchos[1], getY() + 5));
			Line(new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2], getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2], getY() + 5));
			Line(new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3], getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3], getY() + 5));
			Line(new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3]+anchos[4], getY()), new Coordinate(getX()+anchos[0]+anchos[1]+anchos[2]+anchos[3]+anchos[4], getY() + 5));

			Cell(anchos[0], 5, "Cantidad", Alignment.CENTER);
			Cell(anchos[1], 5, "Unidad", Alignment.CENTER);
			Cell(anchos[2], 5, "Descripción", Alignment.CENTER);
			Cell(anchos[3], 5, "P. Unitario", Alignment.CENTER);
			Cell(anchos[4], 5, "Importe", Position.NEXTLINE, Alignment.CENTER);

			setTextColor(0, 0, 0);
			// The side borders run from the column titles down to the footer's frame. The left
			// border stops at 232, where the footer's box begins.
			Line(new Coordinate(10, getY()), new Coordinate(10, 232));
			Line(new Coordinate(205.9f, getY()), new Coordinate(205.9f, 251));
		} catch (IOException ex) {
			// Any drawing error ends the header for that page and is only logged. The body then
			// continues from wherever the cursor stopped.
			enviarLog("Error al crear el header: " + ex.getMessage());
		}

	}

	/**
	 * Crea el PDF con el nombre especificado utilizando los valores definidos
	 * en las variables de esta clase
	 * @param nombreArchivo
	 * @param carpetaPortal
	 * @param servidorFTP
	 * @throws IOException
	 */
	public void creaArchivo(String nombreArchivo, String carpetaPortal, String servidorFTP)throws IOException {
		// setVariables and setCarpetaActual must have been called first. The 60-unit bottom margin
		// makes FPDF start a new page, calling Footer and then Header, before the body reaches the
		// footer area.
		setAutoPageBreak(true, 60.0f);
		// Enables the {nb} total-page placeholder that Footer prints.
		aliasNbPages();

		// Agregar página
		addPage();

		// A small gap after the header, which left the cursor at the first item row.
		Ln(0.5f);
		// DetalleTabla de conceptos --------------------------------------
		Locale prefPaisMX;
		DecimalFormat myFormatterCantidad, myFormatterPrecioUnitario, myFormatterImportePartida;

		// preparar algunos formatos
		// obtiene la preferencia, el pais y el lenguaje para obtener el
		// formateador
		prefPaisMX = new Locale("es", "MX");

		// Quantities use four decimals and unit prices six, so fractional amounts print at full
		// precision, while item amounts keep two.
		myFormatterCantidad = (DecimalFormat) NumberFormat
				.getInstance(prefPaisMX);
		myFormatterCantidad.applyPattern("###,###,##0.0000");

		myFormatterPrecioUnitario = (DecimalFormat) NumberFormat
				.getInstance(prefPaisMX);
		myFormatterPrecioUnitario.applyPattern("$###,###,##0.000000");

		myFormatterImportePartida = (DecimalFormat) NumberFormat
				.getInstance(prefPaisMX);
		myFormatterImportePartida.applyPattern("$###,###,##0.00");

		// Each item draws the four numeric cells on one row and leaves the description cell blank.
		// It then returns to x 42 so MultiCell can wrap the concept inside the 100-wide
		// description column. After MultiCell the cursor sits below the last wrapped line, so the
		// next item starts beneath the longest text.
		for (int indice = 0; indice < partidas.length; indice++) {
			cNDetalle partida = partidas[indice];
			Cell(anchos[0], 3.5f, myFormatterCantidad.format(partida
					.getCantidad()), Alignment.CENTER);
			Cell(anchos[1], 3.5f, partida.getUnidadMedida(), Alignment.CENTER);
			Cell(anchos[2], 3.5f, "");
			Cell(anchos[3], 3.5f, myFormatterPrecioUnitario.format(partida
					.getPrecioUnitario()), Alignment.RIGHT);
			Cell(anchos[4], 3.5f, myFormatterImportePartida.format(partida
					.getImportePartida()), Alignment.RIGHT);
			setX(10 + anchos[0] + anchos[1]);
			String concepto = partida.getConcepto();
			// The item getters must not return null, because equals is called on their result. An
			// empty string means the field is absent.
			if (!partida.getNoIdentificacion().equals(""))
				concepto += " (No. serie " + partida.getNoIdentificacion() + ")";
			MultiCell(anchos[2], 3.5f,concepto);
			
			// A customs line is added only when both the number and the date exist. It reads
			// "Pedimento N Fecha F", with " Aduana A" added when a customs office is also given.
			if (!partida.getPedimento().equals("") && !partida.getFechaPedimento().equals("")) {
				String pedimento = "Pedimento " + partida.getPedimento();
				pedimento += " Fecha " + partida.getFechaPedimento();
				if (!partida.getAduana().equals(""))
					pedimento += " Aduana " + partida.getAduana();
				setX(10 + anchos[0] + anchos[1]);
				MultiCell(anchos[2], 3.5f,pedimento);
				
			}
                        
			// The item note uses the full page width rather than the description column.
			if (!partida.getNotaL().equals(""))
				MultiCell(0, 3.5f, partida.getNotaL());
		}
		Ln(3f);
		
		/**
		 * Nota
		 */
		System.out.println("Nota: " + nota);
		// The note, cadena original, sello and leyenda all wrap across the full width. Automatic
		// page breaks spread them over as many pages as they need.
		MultiCell(0, 3f, nota, null, Alignment.LEFT, false);
		System.out.println("Fin de Nota");

		/**
		 * Cadena Original
		 */
		Ln(3f);
		setFont("Arial", null, 7f);
		Cell(0, 3, "Cadena Original:", Position.NEXTLINE);
		MultiCell(0, 3, cadenaOriginal, null, Alignment.LEFT, false);
		/**
		 * Sello Digital
		 */
		Ln();
		Cell(0, 3, "Sello Digital:", Position.NEXTLINE);
		MultiCell(0, 3, selloDigital, null, Alignment.LEFT, false);
		System.out.println("Leyenda: " + leyenda);
		MultiCell(0, 3f, leyenda, null, Alignment.LEFT, false);
		System.out.println("Fin de Leyenda");

		// salimos del ciclo ya no tiene detalle
		hayDetalle = false;

		System.out.println("Fin de creacion del PDF");

		// Output closes the document, which draws the last Footer with hayDetalle now false, and
		// writes the file.
		output(new File(nombreArchivo));
	}
        
	/**
	 * Establece los valores de la clase para usarlos con la generacion del PDF
	 * @param emisor
	 * @param datos
	 * @param configSerie
	 * @param cadenaOriginal
	 * @param selloDigital
	 * @param noCertificado 
	 */
	public void setVariables(cNEmisor emisor, CFD datos,
			cNSerie configSerie, String cadenaOriginal, String selloDigital, String noCertificado) {
		// Datos emisor
		nombreEmisor = emisor.getNombre();

		// Builds the issuer block as several lines joined with newlines.
		datosEmisor = datos.encabezado.getEs() + "  /  " + "RFC "
				+ emisor.getRfc() + "\n" + emisor.getCalle() + ",  No. "
				+ emisor.getNumexterior() + " " + emisor.getNuminterior()
				+ "\n" + emisor.getColonia() + "\n" + emisor.getMunicipio()
				+ ", " + emisor.getEstado() + ",  C.P. " + emisor.getCp()
				+ "\nTEL/FAX:  " + emisor.getTelefono() + "  "
				+ emisor.getFax();
		// Expedido en
		paisExpedicion = configSerie.getE_pais();
		// Builds the issuing address from the serie configuration as two lines, with the country
		// and postal code on the second line.
		direccionExpedicion = configSerie.getE_calle() + " No. "
				+ configSerie.getE_numexterior() + " "
				+ configSerie.getE_numinterior() + " "
				+ configSerie.getE_colonia() + " "
				+ configSerie.getE_localidad() + "\n"
				+ configSerie.getE_municipio() + ", "
				+ configSerie.getE_estado() + ", " + configSerie.getE_pais()
				+ ", C.P. " + configSerie.getE_cp();

		// Tiene la clave pemex
		claveClientePemex = datos.encabezado.getClaveClientePemex();

		// Datos factura
		tipoCfd = configSerie.getTipocfd();
		serie = datos.encabezado.getSerie();
		folioSat = datos.encabezado.getFolioSat();
		fechaDocumento = datos.encabezado.getFechaDocumento();
		rfcCliente = datos.encabezado.getRfcCliente();
		numCliente = datos.encabezado.getNumCliente();

		// datos cliente
		nombreCliente = datos.encabezado.getNombreCliente();
		calleCliente = datos.encabezado.getCalle() + "  "
				+ datos.encabezado.getNumExterior() + "  "
				+ datos.encabezado.getNumInterior();
		coloniaCliente = datos.encabezado.getColonia();
		municipioCliente = datos.encabezado.getMunicipio();

		localidadCliente = datos.encabezado.getLocalidad() + "  "
				+ datos.encabezado.getEstado() + ", "
				+ datos.encabezado.getPais() + ", C.P. "
				+ datos.encabezado.getCodigoPostal();

		// Anchos de columnas
		anchos = new float[5];
		// The column widths are fixed here, not taken from the data. Both Header and Footer depend
		// on these five entries.
		anchos[0] = 20f;
		anchos[1] = 12f;
		anchos[2] = 100f;
		anchos[3] = 32f;
		anchos[4] = 31.9f;

		/**
		 * ImporteTotalEnLetras
		 */
		hayDetalle = true;
		// Resets the totals flag so that only the last footer of this document shows the amounts.
		importeEnLetras = datos.encabezado.getImporteTotalEnLetras();
		/**
		 * Detalle de la tabla
		 */
		partidas = datos.detalle;

		/**
		 * Nota
		 */
		nota = datos.encabezado.getNota();

		this.cadenaOriginal = cadenaOriginal;
		this.selloDigital = selloDigital;

		this.metodoPago = datos.encabezado.getTipoOperacion();
		
		// When an account number exists, it is appended to the payment method, for example
		// "Transferencia (número de cuenta con terminación 1234)".
		if(!datos.encabezado.getNumCtaPago().isEmpty())
			this.metodoPago +=" (número de cuenta con terminación "+datos.encabezado.getNumCtaPago()+")";
		
		this.formaPago = datos.encabezado.getFormaPago();

		// Montos de la factura

		this.subtotal = datos.encabezado.getImporteSubtotal();
		this.porcentajeIva = datos.encabezado.getPorcentajeIva();
		this.importeIva = datos.encabezado.getImporteIva();
		this.importeTotal = datos.encabezado.getImporteTotal();

		// Datos de la configuracion
		this.anoAprobacion = configSerie.getAnoaprobacion();
		this.numAprobacion = configSerie.getNumaprobacion();

		this.noCertificado = noCertificado;

                // Datos para HS
		this.importeRetencion = datos.encabezado.getImporteRetencion();
		this.porcentajeRetencion = datos.encabezado.getPorcentajeRetencion();

		this.pagare = "";

		this.regimenFiscal = datos.encabezado.getRegimenFiscal();

		// Fallback for the place of issue. If the header value is blank, "localidad, estado" comes
		// from the serie. If both of those parts are empty, the joined ", " trims to ",", and the
		// issuer's locality and state are used instead.
		String LugarExpedicion = datos.encabezado.getLugarExpedicion().trim();
		if (LugarExpedicion == null || LugarExpedicion.equals(""))
			LugarExpedicion = (configSerie.getE_localidad() + ", "
					+ configSerie.getE_estado()).trim();
		if (LugarExpedicion == null || LugarExpedicion.equals(","))
			LugarExpedicion = (emisor.getLocalidad() + ", " + emisor.getEstado()).trim();
		this.lugarExpedicion = LugarExpedicion;

		this.numInterior = datos.encabezado.getNumInterior();

		this.localidad = datos.encabezado.getLocalidad();

		this.estado = datos.encabezado.getEstado();

		this.pais = datos.encabezado.getPais();

		this.codigoPostal = datos.encabezado.getCodigoPostal();

		this.valorAuxiliar = 42;
		
		// Each "|" in the leyenda becomes a line break, so "A|B" prints as two lines.
		this.leyenda = datos.encabezado.getLeyenda().replace("|", "\n");
		
	}

	/**
	 * Creacion del log del servicio
	 */
	private void enviarLog(String linea) {

		// Appends one time-stamped line to logs/log_HS_yyyyMM.txt. The month comes from
		// fechaDocumento, so setVariables must have run, and the date needs at least seven
		// characters for substring(0, 7).
		FileWriter fstream = null;
		try {
			// Si no existe el directorio, se crea
			File carpeta = new File("logs");
			if (!carpeta.exists()) {
				carpeta.mkdirs();
			}

			// Create file
			fstream = new FileWriter("logs" + File.separatorChar + "log_HS_" + this.fechaDocumento.substring(0, 7).replace("-", "") + ".txt", true);
			BufferedWriter out = new BufferedWriter(fstream);
            Calendar cal = Calendar.getInstance();
			int minuto = cal.get(Calendar.MINUTE);
			int segundo = cal.get(Calendar.SECOND);
			// Minutes and seconds are zero-padded but the hour is not, so a stamp reads like
			// 9:05:03.
			String hora = cal.get(Calendar.HOUR_OF_DAY) + ":"
					+ ((minuto < 10) ? ("0" + minuto) : minuto) + ":"
					+ ((segundo < 10) ? ("0" + segundo) : segundo);
                        
			out.write("[" + hora + "] - " + linea + "\r\n");
			// Close the output stream
			out.close();
		} catch (IOException ex) {
			// Failures while writing the log go to java.util.logging and are never thrown to the
			// drawing code.
			Logger.getLogger(archivoPDFAtioHS.class.getName()).log(Level.SEVERE,
					null, ex);
		} finally {
			// The finally block closes the underlying writer when an error happened before
			// out.close was reached.
			try {
				if (fstream != null)
					fstream.close();
			} catch (IOException ex) {
				Logger.getLogger(archivoPDFAtioHS.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		}

	}

	/**
	 * Package-private. It must be called before creaArchivo, because Header reads carpetaActual
	 * during the first addPage.
	 */
	void setCarpetaActual(String carpetaActual) {
		this.carpetaActual = carpetaActual;
	}

}
