package util.PDF;

import java.awt.Color;

import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

/**
 * Helpers to build iText table cells.
 */
public class PDFUtil {

	/**
	 * @return a rectangle holding only the border widths of each side and the border colour
	 */
	public static Rectangle getBorder(int top, int left, int right, int bottom, Color color) {
		// The rectangle has no size; only its border widths and colour are used, by makeCell.
		Rectangle border = new Rectangle(0, 0);
		border.setBorderWidthTop(top);
		border.setBorderWidthLeft(left);
		border.setBorderWidthRight(right);
		border.setBorderWidthBottom(bottom);
		border.setBorderColor(color);
		return border;
	}

	/**
	 * @return a cell with text in Helvetica, whose borders are those of the given rectangle
	 */
	public static PdfPCell makeCell(String text, int fontSize, int padding, int alignment, Rectangle border,
			Color background, int minHeight, boolean bold, int colspan) {
		// The int sizes widen to float for iText.
		Font font = new Font(Font.HELVETICA, fontSize, bold ? Font.BOLD : Font.NORMAL);
		PdfPCell cell = new PdfPCell(new Phrase(text, font));
		cell.setPadding(padding);
		cell.setHorizontalAlignment(alignment);
		// Only widths and colour are copied from the border rectangle; its size and background
		// play no part.
		cell.setBorderWidthTop(border.getBorderWidthTop());
		cell.setBorderWidthLeft(border.getBorderWidthLeft());
		cell.setBorderWidthRight(border.getBorderWidthRight());
		cell.setBorderWidthBottom(border.getBorderWidthBottom());
		cell.setBorderColor(border.getBorderColor());
		cell.setBackgroundColor(background);
		// A minimum only: longer text makes the cell taller.
		cell.setMinimumHeight(minHeight);
		// 1 is a normal cell; 3 spans three table columns.
		cell.setColspan(colspan);
		return cell;
	}
}
