package tasks.taglibs.transferobjects.timetable;

import com.lowagie.text.pdf.PdfPCell;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A timetable cell that can be written as XML and as a PDF table cell.
 */
public interface TimeTableCellInterface
{
	/**
	 * @param _dom
	 *            the document that creates the node
	 * @return the node of the cell
	 */
	Node generateXML ( Document _dom );

	/**
	 * @param ultimo
	 *            true for a cell of the last row
	 * @return the PDF cell
	 */
	PdfPCell generatePDF ( boolean ultimo );
}
