package tasks.taglibs.transferobjects.timetable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One description line of a cell, written as a description element; null fields are left out.
 */
public class CellDescription
{
	private static final String DESCRIPTION_XML_TAG = "description";

	private static final String DESCRIPTION_XML_LABEL_ATTR = "labelId";

	private static final String DESCRIPTION_XML_LINK_ATTR = "link";

	private static final String DESCRIPTION_XML_VALUE_ATTR = "value";

	/** el id de la descripcion */
	private String labelId = null;

	/** el link de la descripcion */
	private String link = null;

	/** el valor de la descripcion */
	private String value = null;

	/**
	 * @param _labelId
	 *            el id de la descripcion
	 * @param _value
	 *            el valor de la descripcion
	 * @param _link
	 *            el link de la descripcion
	 */
	public CellDescription ( String _labelId , String _value , String _link )
	{
		this.labelId = _labelId;
		this.value = _value;
		this.link = _link;
	}

	/**
	 * @param _dom
	 *            el documento que crea el nodo
	 * @return el nodo description
	 */
	public Node generateXML ( Document _dom )
	{
		// createElement only creates the node in _dom; the caller must append it where it belongs.
		Element description = _dom.createElement ( DESCRIPTION_XML_TAG );

		setAttribute ( description , DESCRIPTION_XML_LABEL_ATTR , labelId );
		setAttribute ( description , DESCRIPTION_XML_VALUE_ATTR , value );
		setAttribute ( description , DESCRIPTION_XML_LINK_ATTR , link );

		return description;
	}

	/**
	 * Null values are left out, so an unset field gives no attribute rather than an empty one.
	 */
	private static void setAttribute ( Element _element , String _name , String _value )
	{
		// An empty string is still written, as an empty attribute; only null is skipped.
		if ( _value != null )
		{
			_element.setAttribute ( _name , _value );
		}
	}
}
