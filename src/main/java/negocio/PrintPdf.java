/*
 * Loads a PDF from a stream or a byte array and sets up a PrinterJob whose Book holds every page,
 * rendered by PDFPrintPage. print then submits that prepared job to the named printer, or to the
 * default printer if none matches.
 */
package negocio;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.print.PrintService;

public class PrintPdf {

    private PrinterJob pjob = null;

    public PrintPdf(InputStream inputStream, String formato) throws IOException, PrinterException {
        byte[] pdfContent = inputStream.readAllBytes();
     
        initialize(pdfContent, formato);
    }

    public PrintPdf(byte[] content, String formato) throws IOException, PrinterException {
        initialize(content, formato);
    }

    private void initialize(byte[] pdfContent, String formato) throws IOException, PrinterException {
        ByteBuffer bb = ByteBuffer.wrap(pdfContent);
        PDFFile pdfFile = new PDFFile(bb);
        PDFPrintPage pages = new PDFPrintPage(pdfFile);
        pjob = PrinterJob.getPrinterJob();

        // This PageFormat comes from a separate getPrinterJob() call and is then shared by the
        // Book and the paper settings below.
        PageFormat pf = PrinterJob.getPrinterJob().defaultPage();

        Book book = new Book();
        book.append(pages, pf, pdfFile.getNumPages());
        pjob.setPageable(book);
        Paper paper = new Paper();
        // The format string chooses the layout. "TICKET" limits the printable width to 200 points
        // (about 2.8 inches at 72 points per inch) over the full height. Any other value,
        // including null, uses the whole sheet, and "EDOCTA" also turns the page to landscape.
        if(formato!=null && formato.equals("TICKET"))
        	 paper.setImageableArea(0, 0, 200, paper.getHeight());
        else{
        	paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());

            if (formato!=null && formato.equals("EDOCTA")) {
                pf.setOrientation(PageFormat.LANDSCAPE);
            }
        }
        pf.setPaper(paper);
    }

    public void print(String nombreImpresora) throws PrinterException {
    	PrintService[] service = PrinterJob.lookupPrintServices();
    	System.out.println("Comienza la búsqueda de la impresora: "+nombreImpresora);
    	System.out.println(service.length+ " servicios de impresión encontrados");
    	boolean encontrada = false;
    	// The name match ignores case, and the loop does not stop at the first hit, so if several
    	// services match, the last one is used.
    	for(int x=0; x<service.length; x++){
    		System.out.println("Se ha encontrado la impresora:"+service[x].getName());
    		if(service[x].getName().equalsIgnoreCase(nombreImpresora)){
    			pjob.setPrintService(service[x]);
    			System.out.println("La impresora:"+service[x].getName()+" coincide con "+nombreImpresora);
    			encontrada = true;
    		}
    	}
    	if(!encontrada)
    		System.out.println("No se encontró la impresora "+nombreImpresora+". Se usará la predeterminada");
    	// If no service matched, the job keeps the default print service it was created with.
    	pjob.print();
    }


}
