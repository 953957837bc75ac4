package util.xml;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLUtil {

	/**
	 * The first node of the document that the XPath expression selects, or null.
	 */
	public static Node getNode(Document doc, String xpath) throws TransformerException {
		// Only the first node in document order is returned; further matches are dropped.
		return XPathAPI.selectSingleNode(doc, xpath);
	}
}
