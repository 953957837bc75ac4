/*
 * Tests the two outputs of TimeTableCell: the DOM element from generateXML and the PdfPCell from
 * generatePDF. Every cell has id 7 in row "3", and the column picks the case, since the "DEF_ROW"
 * column changes both outputs: no headerId or disable attribute in the XML, and a fixed background
 * with a top border in the PDF.
 */
package tasks.taglibs.transferobjects.timetable;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lowagie.text.pdf.PdfPCell;

public class TimeTableCellTest
{
	private static TimeTableCell cell ( String _column )
	{
		TimeTableCell cell = new TimeTableCell ( 7 );
		cell.setRow ( "3" );
		cell.setColumn ( _column );
		return cell;
	}

	private static Element xml ( TimeTableCell _cell ) throws Exception
	{
		Document dom = DocumentBuilderFactory.newInstance ( ).newDocumentBuilder ( ).newDocument ( );
		return ( Element ) _cell.generateXML ( dom );
	}

	@Test
	public void xmlHoldsCellAttributesAndDescriptions ( ) throws Exception
	{
		TimeTableCell cell = cell ( "H1" );
		// A merge value of 0 still yields "1" for both rowsMerge and colsMerge; with no tooltip
		// set, the tooltip attribute is present but empty.
		cell.setMergeValue ( 0 );
		cell.setDisable ( true );
		// addAttribute becomes an attribute of the cell element, and each addNewDetail becomes a
		// description child in call order, with a link attribute only when a third argument is
		// given.
		cell.addAttribute ( "room" , "A1" );
		cell.addNewDetail ( "teacher" , "Ana" );
		cell.addNewDetail ( "class" , "Math" , "class.do" );
		Element e = xml ( cell );
		assertEquals ( "cell" , e.getTagName ( ) );
		assertEquals ( "7" , e.getAttribute ( "cell" ) );
		assertEquals ( "3" , e.getAttribute ( "rowId" ) );
		assertEquals ( "H1" , e.getAttribute ( "headerId" ) );
		assertEquals ( "true" , e.getAttribute ( "disable" ) );
		assertEquals ( "" , e.getAttribute ( "tooltip" ) );
		assertTrue ( e.hasAttribute ( "valueDetails" ) );
		assertEquals ( "1" , e.getAttribute ( "rowsMerge" ) );
		assertEquals ( "1" , e.getAttribute ( "colsMerge" ) );
		assertEquals ( "A1" , e.getAttribute ( "room" ) );
		assertEquals ( 2 , e.getChildNodes ( ).getLength ( ) );
		Element d1 = ( Element ) e.getChildNodes ( ).item ( 0 );
		Element d2 = ( Element ) e.getChildNodes ( ).item ( 1 );
		assertEquals ( "description" , d1.getTagName ( ) );
		assertEquals ( "Ana" , d1.getAttribute ( "value" ) );
		assertFalse ( d1.hasAttribute ( "link" ) );
		assertEquals ( "class" , d2.getAttribute ( "labelId" ) );
		assertEquals ( "class.do" , d2.getAttribute ( "link" ) );
	}

	@Test
	public void xmlOfDefRowHasNoHeaderId ( ) throws Exception
	{
		TimeTableCell cell = cell ( "DEF_ROW" );
		cell.setToolTip ( "tip" );
		Element e = xml ( cell );
		assertFalse ( e.hasAttribute ( "headerId" ) );
		assertFalse ( e.hasAttribute ( "disable" ) );
		assertEquals ( "tip" , e.getAttribute ( "tooltip" ) );
	}

	private static void assertBorders ( PdfPCell _pdf , float _top , float _left , float _right , float _bottom )
	{
		assertEquals ( _top , _pdf.getBorderWidthTop ( ) , 0 );
		assertEquals ( _left , _pdf.getBorderWidthLeft ( ) , 0 );
		assertEquals ( _right , _pdf.getBorderWidthRight ( ) , 0 );
		assertEquals ( _bottom , _pdf.getBorderWidthBottom ( ) , 0 );
	}

	@Test
	public void pdfCellTakesColorBordersAndColspan ( )
	{
		TimeTableCell cell = cell ( "H1" );
		cell.setCellText ( "Math" );
		// The hex colour becomes RGB 255, 128, 0, since 0xFF=255, 0x80=128, 0x00=0.
		cell.setColor ( "#FF8000" );
		cell.setNumColumns ( 2 );
		PdfPCell pdf = cell.generatePDF ( false );
		assertEquals ( new Color ( 255 , 128 , 0 ) , pdf.getBackgroundColor ( ) );
		assertEquals ( Color.BLACK , pdf.getBorderColor ( ) );
		// Border widths run top, left, right, bottom: a plain cell has 0/1/1/0, generatePDF(true)
		// adds a bottom border, and empty text drops the right border.
		assertBorders ( pdf , 0 , 1 , 1 , 0 );
		assertEquals ( 2 , pdf.getColspan ( ) );
		assertBorders ( cell.generatePDF ( true ) , 0 , 1 , 1 , 1 );
		cell.setCellText ( "" );
		assertBorders ( cell.generatePDF ( false ) , 0 , 1 , 0 , 0 );
	}

	@Test
	public void pdfCellOfDefRow ( )
	{
		PdfPCell pdf = cell ( "DEF_ROW" ).generatePDF ( false );
		// A DEF_ROW cell takes a fixed background instead of its own colour, and a top border
		// where other cells have none.
		assertEquals ( new Color ( 177 , 189 , 153 ) , pdf.getBackgroundColor ( ) );
		assertBorders ( pdf , 1 , 1 , 1 , 0 );
	}
}
