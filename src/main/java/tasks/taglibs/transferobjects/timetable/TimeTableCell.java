package tasks.taglibs.transferobjects.timetable;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import util.PDF.PDFUtil;

public final class TimeTableCell implements TimeTableCellInterface
{
	private static final String CELL_XML_CELL_ATTR = "cell";

	private static final String CELL_XML_COLOR_ATTR = "color";

	private static final String CELL_XML_DISABLE_ATTR = "disable";

	private static final String CELL_XML_HEADER_ATTR = "headerId";

	private static final String CELL_XML_NUM_COLS_ATTR = "colsMerge";

	private static final String CELL_XML_NUM_ROWS_ATTR = "rowsMerge";

	private static final String CELL_XML_ROW_ATTR = "rowId";

	/** Nombre del tag cell en el xml */
	private static final String CELL_XML_TAG = "cell";

	private static final String CELL_XML_TOOLTIP_ATTR = "tooltip";

	private static final String CELL_XML_VALUE_ATTR = "value";

	private static final String CELL_XML_VALUE_DETAILS_ATTR = "valueDetails";

	/**
	 * guarda los atributos de una celda
	 */
	private Properties attributes = null;

	/** el id de la celda */
	private int cellId;

	/**
	 * guarda las descripciones del icono
	 */
	private List < CellDescription > descriptions = null;

	/** indica si la celda esta deshabilitada o no */
	private boolean disable = false;

	/** el id de la columna */
	private String headerId = null;

	/** Identificador logica de la celda */
	private String key = null;

	/** numero de columnas a unir */
	private int numCols = 1;

	/** numero de filas a unir */
	private int numRows = 1;

	/** el id de la fila */
	private String rowId = null;

	/**
	 * This constructor leaves attributes and descriptions null, so addAttribute, addNewDetail and
	 * generateXML throw NullPointerException until setAttributes and setDescriptions are called.
	 */
	public TimeTableCell ( )
	{}

	/**
	 * @param _cellId
	 *            el id de la celda
	 */
	public TimeTableCell ( int _cellId )
	{
		/** crea y setea los atributos de una celda */
		attributes = new Properties ( );

		/** crea las descripciones del icono */
		descriptions = new ArrayList < CellDescription > ( );

		/** el id de la celda */
		setCellId ( _cellId );
	}

	/**
	 * guarda un atributo en la celda.
	 * 
	 * @param _name
	 *            el nombre del atributo
	 * @param _value
	 *            el atributo en si
	 */
	public void addAttribute ( String _name , String _value )
	{
		attributes.setProperty ( _name , _value );
	}

	/**
	 * Crea una nueva descripcion sin link.
	 * 
	 * @param _labelId
	 *            el id de la descripcion
	 * @param _value
	 *            el valor del atributo en si
	 */
	public  void addNewDetail ( String _labelId , String _value )
	{
		addNewDetail ( _labelId , _value , null );
	}

	/**
	 * Crea una nueva descripcion.
	 * 
	 * @param _labelId
	 *            el id de la descripcion
	 * @param _value
	 *            el valor del atributo en si
	 * @param _link
	 *            el link de la descripcion
	 */
	public  void addNewDetail ( String _labelId , String _value , String _link )
	{
 
		descriptions.add ( new CellDescription ( _labelId , _value , _link ) );
	}

	/**
	 * Crea una nueva descripcion sin valor, solo con link.
	 * 
	 * @param _labelId
	 *            el id de la descripcion
	 * @param _link
	 *            el link de la descripcion
	 */
	public void addNewDetailLink ( String _labelId , String _link )
	{
		addNewDetail ( _labelId , null , _link );
	}
	
	/**
	 * ultimo marks the last row, which gets a bottom border. A null headerId throws
	 * NullPointerException on the next check.
	 */
	public PdfPCell generatePDF(boolean ultimo) 
	{
		/** se establece un color por defecto */
		Color bgColor = Color.WHITE;
		/** se establecen los bordes por defecto */
		Rectangle borders = PDFUtil.getBorder(0, 1, 1, 0, Color.BLACK);
		/** tamaño de la letra */
		int letterSize = 6;
		/** si es la fila DEF_ROW */
		if (headerId.equals("DEF_ROW")){
			/** color de la celda */
			bgColor = new Color(177, 189, 153);
			/** tamaño de la letra */
			letterSize = 7;
			/** bordes de la celda */
			borders = PDFUtil.getBorder(1, 1, 1, 0, Color.BLACK);
		}
		/** traemos el contenido de la celda */
		String value = "";
		/** traemos los detalles de la celda */
		if (attributes.containsKey(TimeTableCell.CELL_XML_VALUE_DETAILS_ATTR)){
			/** obtenemos los detalles de la celda */
			String name = attributes.getProperty(TimeTableCell.CELL_XML_VALUE_DETAILS_ATTR);
			/** cambiamos el <br> por salto de linea */
			value += name.replaceAll("<br>", "\\\n");
			/** si está vacio se cambian los bordes */
			if("".equals(name)) 
				borders = PDFUtil.getBorder(0, 1, 0, 0, Color.BLACK);			
		}
		/** o traemos el contenido de la celda */
		else if (attributes.containsKey(TimeTableCell.CELL_XML_VALUE_ATTR)){
			// A cell whose value is the empty string loses its right border.
			String name = attributes.getProperty(TimeTableCell.CELL_XML_VALUE_ATTR);		
			/** cambiamos el <br> por salto de linea */
			value += name.replaceAll("<br>", "\\\n");
			/** si está vacio se cambian los bordes */
			if("".equals(name))
				borders = PDFUtil.getBorder(0, 1, 0, 0, Color.BLACK);					
		}		
		/** se usa el color asignado a la celda */
		if (attributes.containsKey(TimeTableCell.CELL_XML_COLOR_ATTR)){
			/** traemos el color */
			String colorStr = attributes.getProperty(TimeTableCell.CELL_XML_COLOR_ATTR);
			// "#FF0000" becomes "FF0000" and is parsed as 0xFF0000, which is red. A value that is
			// not hex throws NumberFormatException.
			colorStr = colorStr.replaceAll("#", "");
			bgColor = new Color(Integer.parseInt(colorStr,16));
		}
		/** si es la última fila le agregamos el borde al final */
		if (ultimo)
			borders.setBorderWidthBottom(1);
		/** devolvemos la celda creada */
		return PDFUtil.makeCell(value, letterSize , 4, 0, 
				borders, bgColor, 16 , false, getNumCols());
	}
	

	/**
	 * Recibe la informacion de la celdas por request y lo va agregando en el
	 * objeto dom.
	 * 
	 * @param _dom
	 *            el documento dom donde se guarda la info de cada celda
	 * @return el nodo xml del tag cell
	 */
	public Node generateXML ( Document _dom )
	{
		/** el nodo cell donde se almacena la informacion. */
		Element cell = _dom.createElement ( CELL_XML_TAG );

		/** obtiene los atributos de la celda */
		Enumeration < Object > attrNames = attributes.keys ( );

		/** almacena el id de la celda */
		cell.setAttribute ( CELL_XML_CELL_ATTR , getCellId ( ) + "" );

		/** almacena el id de la fila */
		cell.setAttribute ( CELL_XML_ROW_ATTR , getRow ( ) );

		// DEF_ROW cells are written without a headerId attribute; a null headerId throws
		// NullPointerException here.
		if ( !headerId.equals ( "DEF_ROW" ) )
		{
			cell.setAttribute ( CELL_XML_HEADER_ATTR , headerId );
		}

		/** marca la celda como deshabilitada */
		if ( isDisable ( ) )
		{
			cell.setAttribute ( CELL_XML_DISABLE_ATTR , "true" );
		}

		// obtenemos el tooltip de la celda
		Object cellToolTip = getAttributes ( ).get ( TimeTableCell.CELL_XML_TOOLTIP_ATTR );

		// tooltip and valueDetails are always written, as "" when they are absent.
		cell.setAttribute ( CELL_XML_TOOLTIP_ATTR , 
				cellToolTip != null ? getAttributes ( ).get (  TimeTableCell.CELL_XML_TOOLTIP_ATTR ) + "" : "" );

		Object cellDetailedText = getAttributes ( ).get ( TimeTableCell.CELL_XML_VALUE_DETAILS_ATTR );

		cell.setAttribute ( CELL_XML_VALUE_DETAILS_ATTR , 
			cellDetailedText	!= null ? getAttributes ( ).get ( TimeTableCell.CELL_XML_VALUE_DETAILS_ATTR ) + "" : "" );

		/** almacena el numero de filas a unir **/
		cell.setAttribute ( CELL_XML_NUM_ROWS_ATTR , getNumRows ( ) + "" );
		
		/** almacena el numero de columnas a unir **/
		cell.setAttribute ( CELL_XML_NUM_COLS_ATTR , getNumCols ( ) + "" );

		/** recorre los atributos de la celda */
		while ( attrNames.hasMoreElements ( ) )
		{
			// Every stored property is copied last, so the value, color and tooltip keys, along
			// with any custom names, are written as XML attributes.
			String name = ( String ) attrNames.nextElement ( );

			/** agrega los atributos al tag cell */
			cell.setAttribute ( name , attributes.getProperty ( name ) );
		}

		/** recorre las descripciones del icono */
		for ( int i = 0 ; i < descriptions.size ( ) ; i++ )
		{
			CellDescription desc = descriptions.get ( i );

			/** agrega las descripciones al tag cell */
			cell.appendChild ( desc.generateXML ( _dom ) );
		}

		return cell;
	}

	/**
	 * @return Returns the attributes.
	 */
	public Properties getAttributes ( )
	{
		return attributes;
	}

	/**
	 * Obtiene el campo de cellDetailsText.
	 * 
	 * @return cellDetailsText.
	 */
	public String getCellDetailsText ( )
	{
		return getAttributes ( ).getProperty ( TimeTableCell.CELL_XML_VALUE_DETAILS_ATTR );
	}

	/**
	 * @return el id de la celda
	 */
	private int getCellId ( )
	{
		return cellId;
	}

	/**
	 * Obtiene el campo de tipo value.
	 * 
	 * @return value.
	 */
	public String getCellText ( )
	{
		return getAttributes ( ).getProperty ( TimeTableCell.CELL_XML_VALUE_ATTR );
	}

	/**
	 * @return el id de la columna
	 */
	public String getColumn ( )
	{
		return headerId;
	}

	/**
	 * @return Returns the description.
	 */
	public List < CellDescription > getDescriptions ( )
	{
		return descriptions;
	}

	/**
	 * Get del atributo key para retornar la clave logica de la celda. El key no
	 * es necesario para la generacion del xml.
	 * 
	 * @return el key de la celda
	 */
	public String getKey ( )
	{
		return key;
	}

	/**
	 * @return el numero de columnas a merge
	 */
	public int getNumCols ( )
	{
		return numCols;
	}

	/**
	 * @return el numero de filas a merge
	 */
	public int getNumRows ( )
	{
		// A row span of 0 is reported as 1; negative values are returned as they are.
		return this.numRows == 0 ? 1 : numRows;
	}

	/**
	 * @return el id de la fila
	 */
	public String getRow ( )
	{
		return rowId;
	}

	/**
	 * @return Returns the toolTip.
	 */
	public String getToolTip ( )
	{
		return getAttributes ( ).getProperty ( TimeTableCell.CELL_XML_TOOLTIP_ATTR );
	}

	/**
	 * @return Returns the disable.
	 */
	public boolean isDisable ( )
	{
		return disable;
	}

	/**
	 * Reemplaza los atributos de la celda.
	 * 
	 * @param _attributes
	 *            The attributes to set.
	 */
	public void setAttributes ( Properties _attributes )
	{
		this.attributes = _attributes;
	}

	/**
	 * Setea el campo de cellDetailsText con un valor string.
	 * 
	 * @param _value
	 *            el nuevo valor del campo cellDetailsText.
	 */
	public void setCellDetailsText ( String _value )
	{
		addAttribute ( CELL_XML_VALUE_DETAILS_ATTR , _value );
	}

	/**
	 * @param _cellId
	 *            el id de la celda
	 */
	private void setCellId ( int _cellId )
	{
		this.cellId = _cellId;
	}

	/**
	 * Setea el campo de value con un valor string.
	 * 
	 * @param _value
	 *            el nuevo valor del campo value.
	 */
	public void setCellText ( String _value )
	{
		addAttribute ( CELL_XML_VALUE_ATTR , _value );
	}

	/**
	 * setea el color de la celda
	 * @param _color
	 *            el color en hexadecimal
	 */
	public void setColor(String _color){
		addAttribute ( CELL_XML_COLOR_ATTR , _color );
	}
	
	/**
	 * @param _headerId
	 *            el id de la columna
	 */
	public void setColumn ( String _headerId )
	{
		this.headerId = _headerId;
	}

	/**
	 * Crea nuevas descripciones para la celda.
	 * 
	 * @param _descriptions
	 *            The description to set.
	 */
	public void setDescriptions (	List < CellDescription > _descriptions	)
	{
		this.descriptions = _descriptions;
	}

	/**
	 * Deshabilita la celda.
	 * 
	 * @param _disable
	 *            The disable to set.
	 */
	public void setDisable ( boolean _disable )
	{
		this.disable = _disable;
	}

	/**
	 * Este metodo no es necesario para la creacion del Xml. Solo se necesita
	 * para comparar el contenido de dos celdas.
	 * 
	 * @param _key
	 *            The key to set.
	 */
	public void setKey ( String _key )
	{
		this.key = _key;
	}

	/**
	 * @param _mergeValue
	 *            el numero de filas a unir
	 */
	public void setMergeValue(int _mergeValue)
	{
		// Sets the same field as setNumRows.
		this.numRows = _mergeValue;
	}
	
	/**
	 * Setea el numero de columnas que se unen.
	 * 
	 * @param _numCols
	 *            el numero de columnas.
	 */
	public void setNumColumns ( int _numCols )
	{
		this.numCols = _numCols;
	}

	/**
	 * @param _numRows
	 *            el numero de filas a unir
	 */
	public void setNumRows ( int _numRows )
	{
		this.numRows = _numRows;
	}

	/**
	 * @param _rowId
	 *            el id de la fila
	 */
	public void setRow ( String _rowId )
	{
		this.rowId = _rowId;
	}

	/**
	 * @param _tooltip
	 *            The toolTip to set.
	 */
	public void setToolTip ( String _tooltip )
	{
		addAttribute ( CELL_XML_TOOLTIP_ATTR , _tooltip );
	}
}
