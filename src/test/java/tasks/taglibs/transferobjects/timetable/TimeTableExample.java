/*
 * A runnable walk-through with three cells: a DEF_ROW header spanning two columns, a Math cell
 * with details, colour, tooltip and merge, and an empty cell. It prints their XML under a
 * timetable root, writes them into a two-column PDF table at args[0] or timetable.pdf and prints
 * the page count, then queries an anonymous TimeTableConfig built over three in-memory rows.
 */
package tasks.taglibs.transferobjects.timetable;

import java.io.FileOutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import tasks.taglibs.transferobjects.timetable.config.ConfigCellCompare;
import tasks.taglibs.transferobjects.timetable.config.ConfigCellFilter;
import tasks.taglibs.transferobjects.timetable.config.TimeTableCellConfig;
import tasks.taglibs.transferobjects.timetable.config.TimeTableConfig;

/** The README example: builds cells, writes their XML and a PDF table, and queries a config. */
public class TimeTableExample
{
	private static TimeTableCell cell ( int _id , String _row , String _column , String _text )
	{
		TimeTableCell cell = new TimeTableCell ( _id );
		cell.setRow ( _row );
		cell.setColumn ( _column );
		cell.setCellText ( _text );
		return cell;
	}

	public static void main ( String [ ] args ) throws Exception
	{
		TimeTableCell header = cell ( 1 , "0" , "DEF_ROW" , "Monday" );
		// The header spans both columns of the two-column PDF table, filling its first row; math
		// and free fill the second.
		header.setNumColumns ( 2 );
		TimeTableCell math = cell ( 2 , "1" , "MON" , "Math" );
		math.setCellDetailsText ( "Math<br>Room A1" );
		math.setColor ( "#FFCC00" );
		math.setToolTip ( "Algebra" );
		math.setMergeValue ( 2 );
		math.addNewDetail ( "teacher" , "Ana" );
		math.addNewDetailLink ( "room" , "rooms.do?id=A1" );
		TimeTableCell free = cell ( 3 , "1" , "TUE" , "" );
		List < TimeTableCell > cells = Arrays.asList ( header , math , free );

		Document dom = DocumentBuilderFactory.newInstance ( ).newDocumentBuilder ( ).newDocument ( );
		Element root = ( Element ) dom.appendChild ( dom.createElement ( "timetable" ) );
		for ( TimeTableCell c : cells )
			root.appendChild ( c.generateXML ( dom ) );
		Transformer out = TransformerFactory.newInstance ( ).newTransformer ( );
		out.setOutputProperty ( OutputKeys.OMIT_XML_DECLARATION , "yes" );
		out.setOutputProperty ( OutputKeys.INDENT , "yes" );
		StringWriter xml = new StringWriter ( );
		out.transform ( new DOMSource ( dom ) , new StreamResult ( xml ) );
		System.out.print ( xml );

		String file = args.length > 0 ? args [ 0 ] : "timetable.pdf";
		com.lowagie.text.Document pdf = new com.lowagie.text.Document ( );
		// The writer must be bound to the document before open(); close() finishes the file, so
		// the PdfReader that reopens it runs only afterwards.
		PdfWriter.getInstance ( pdf , new FileOutputStream ( file ) );
		pdf.open ( );
		PdfPTable table = new PdfPTable ( 2 );
		for ( int i = 0 ; i < cells.size ( ) ; i++ )
			table.addCell ( cells.get ( i ).generatePDF ( i > 0 ) );
		pdf.add ( table );
		pdf.close ( );
		System.out.println ( file + ": " + new PdfReader ( file ).getNumberOfPages ( ) + " page" );

		final List < String [ ] > rows = Arrays.asList ( new String [ ] { "1" , "1" , "Math" } ,
				new String [ ] { "1" , "2" , "Art" } , new String [ ] { "2" , "1" , "Music" } );
		TimeTableConfig < String [ ] > config = new TimeTableConfig < String [ ] > ( ) {
			{
				// The instance initializer fills the inherited timeTableConfig list, because the
				// anonymous class cannot declare a constructor.
				timeTableConfig = rows;
			}

			protected boolean check ( String [ ] _p , ConfigCellFilter _filter )
			{
				return _filter.accept ( _p [ 0 ] , _p [ 1 ] );
			}

			public ConfigCellCompare getConfigCellCompare ( )
			{
				return new ConfigCellCompare ( ) {
					public int compare ( String _r , String _c , String _rCheck , String _cCheck )
					{
						// Rows are compared first and columns only on a tie, both as parsed
						// integers: compare("1", "2", "2", "1") gives 2-1 = 1 from the rows alone.
						int rows = Integer.parseInt ( _rCheck ) - Integer.parseInt ( _r );
						return rows != 0 ? rows : Integer.parseInt ( _cCheck ) - Integer.parseInt ( _c );
					}
				};
			}

			public String getPreviousRow ( String _row )
			{
				// The previous row is the number minus one, so "1" gives "0"; a non-numeric row
				// throws NumberFormatException.
				return String.valueOf ( Integer.parseInt ( _row ) - 1 );
			}

			protected TimeTableCellConfig mapToTimeTableCellConfig ( String [ ] _p )
			{
				return new TimeTableCellConfig ( _p [ 0 ] , _p [ 1 ] , _p [ 2 ] );
			}
		};
		System.out.println ( "cell 1/2: " + config.getConfigCell ( "1" , "2" ).getText ( ) );
		// No row 3 exists, so null is printed.
		System.out.println ( "cell 3/1: " + config.getConfigCell ( "3" , "1" ) );
		System.out.println ( "all: " + config.getConfigCells ( ).size ( ) );
		// As in TimeTableConfigTest, the inclusive range from 1/2 to 2/1 keeps list order and
		// prints Art and then Music, leaving out Math at 1/1.
		for ( TimeTableCellConfig c : config.getConfigCells ( "1" , "2" , "2" , "1" ) )
			System.out.println ( "range: " + c.getRow ( ) + "/" + c.getColumn ( ) + " " + c.getText ( ) );
		// The string is read as day-month-year, so it prints as 2024-03-05.
		config.setDateInit ( "05-03-2024" );
		System.out.println ( "dateInit: " + new SimpleDateFormat ( "yyyy-MM-dd" ).format ( config.getDateInit ( ) ) );
	}
}
