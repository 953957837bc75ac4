package tasks;

import controller.exceptions.DIFException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import util.xml.XMLUtil;

/**
 * This class is responsible for building the XML response document of a DIF request.
 * <p>
 * The document is parsed from a fixed XML template that depends on the execution mode (debug or production).
 * In debug mode the template also holds the request parameters and one branch for each pipeline step, where the
 * step status and any error are recorded. The branches are located through XPath and filled with the following
 * helpers:
 * - appendNode - creates a child element under the branch selected by an XPath expression (optionally with an
 * "id" attribute).
 * - setValue - replaces the content of the selected element with a text value.
 * <p>
 */
public final class DIFResponse implements DIFResponseInterface {

    /**
     * Step codes passed to xmlDomAddResponse. Each value selects one branch under Response in the
     * debug template, and LOG_BEGIN and LOG_END both map to the same Log branch.
     */
    public static final int AUTHENTICATE = 1;
    public static final int AUTHORIZE = 2;
    public static final int EXECUTE_BUSINESS_LOGIC = 4;
    public static final int EXECUTION_BEGIN = 0;
    public static final int EXECUTION_END = 7;
    public static final int LOG_BEGIN = 3;
    public static final int LOG_END = 6;
    public static final int MESSAGE = 5;
    public static final int PUBLISH_RESULTS = 8;
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_OK = "OK";
    public static final String STATUS_WARNING = "WARNING";
    /**
     * Debug template. Each Response child is the target of a pipeline step, and every step's
     * Status element must exist here, because setValue does not create missing elements.
     */
    private static final String XML_DOM_DEBUG_MODE = "<?xml version = '1.0' encoding = 'ISO-8859-1'?>" +
            "<Digitalis xmlns:Digitalis=\"DIF\" DetailLevel=\"HIGH\" XmlOutline=\"HORIZONTAL\">" +
            "<Request>" +
            "<Params>" +
            "<Session/>" +
            "<Application/>" +
            "<Media/>" +
            "<Service/>" +
            "<Stage/>" +
            "<User/>" +
            "<Language/>" +
            "<SrvParams/>" +
            "</Params>" +
            "</Request>" +
            "<Response>" +
            "<BeginExecution>" +
            "<Status/>" +
            "</BeginExecution>" +
            "<Authenticate>" +
            "<Status/>" +
            "</Authenticate>" +
            "<Authorise>" +
            "<Status/>" +
            "</Authorise>" +
            "<Log>" +
            "<LogID/>" +
            "<Status/>" +
            "</Log>" +
            "<GetMessages>" +
            "<MessageList/>" +
            "<Status/>" +
            "</GetMessages>" +
            "<ExecBusinessLogic>" +
            "<Status/>" +
            "</ExecBusinessLogic>" +
            "<EndExecution>" +
            "<Status/>" +
            "</EndExecution>" +
            "<PublishResults>" +
            "<View/>" +
            "<Status/>" +
            "</PublishResults>" +
            "</Response>" +
            "</Digitalis>";
    /**
     * Production template, with only ExecBusinessLogic and EndExecution. It is never filled by
     * xmlDomAddResponse, which does nothing outside debug mode.
     */
    private static final String XML_DOM_EXECUTION_MODE = "<?xml version = '1.0' encoding = 'ISO-8859-1'?>" +
            "<Digitalis xmlns:Digitalis=\"DIF\" DetailLevel=\"HIGH\" XmlOutline=\"HORIZONTAL\">" +
            "<Response>" +
            "<ExecBusinessLogic>" +
            "<Status/>" +
            "</ExecBusinessLogic>" +
            "<EndExecution>" +
            "<Status/>" +
            "</EndExecution>" +
            "</Response>" +
            "</Digitalis>";

    /**
     * Appends an empty child element to the first node that xql selects. If xql matches nothing,
     * targetNode is null and the append throws, so the caller's catch block decides what happens.
     */
    private static final Node appendNode(Node startNode, String name, String xql) throws Exception {
        //select the location where to add the new child node
        Node targetNode = XPathAPI.selectSingleNode(startNode, xql);
        Document doc = startNode.getOwnerDocument();
        Element newElement = doc.createElement(name);
        targetNode.appendChild(newElement);
        return newElement;
    }

    /**
     * Same as the private appendNode, but also sets an "id" attribute holding the decimal text of
     * id. For example, 7 becomes id="7".
     */
    public static Node appendNode(Node startNode, String name, String xql, int id) throws Exception {
        //select the location where to add the new child node
        Node targetNode = XPathAPI.selectSingleNode(startNode, xql);
        Document doc = startNode.getOwnerDocument();
        Element newElement = doc.createElement(name);
        targetNode.appendChild(newElement);
        newElement.setAttribute("id", Integer.toString(id));
        return newElement;
    }

    /**
     * Replaces every child of the selected element with a single text node, so calling it again
     * overwrites the value instead of adding to it.
     */
    private static final Node setValue(Node startNode, String value, String xql) throws Exception {
        Node targetNode = XPathAPI.selectSingleNode(startNode, xql);
        NodeList children = targetNode.getChildNodes();
        int index = 0;
        int leng = children.getLength();

        // remove all children before appending the text node (backwards, the node list is live)
        for (index = leng - 1; index >= 0; index--) {
            targetNode.removeChild(children.item(index));
        }
        // create a new Text node and append it after removing all the children of the element
        Document doc = startNode.getOwnerDocument();
        targetNode.appendChild(doc.createTextNode(value));
        return targetNode;
    }
    private boolean debugMode = false;
    private Document xmlDom;

    /**
     * debugMode is unboxed, so a null Boolean throws a NullPointerException. The mode must be set
     * before xmlDomInit, because it decides which template is parsed.
     */
    public DIFResponse(DIFContext difContext, Boolean debugMode)
            throws DIFException {
        // Set the debug mode
        setDebugMode(debugMode.booleanValue());

        //select the XML structure of the file according to the Execution mode: Debug or Production
        xmlDomInit();
        if (isDebugMode()) {
            xmlDomAddRequest(difContext);
        }
    }

    /**
     * Errors are swallowed on purpose. An XPath that matches nothing, such as a branch missing
     * from the production template, leaves the document unchanged.
     */
    private final void addNodeValue(String value, String node) {
        try {
            //select the parent Element from where the search should start
            Element root = xmlDom.getDocumentElement();
            setValue(root, value, node);
        } catch (Exception e) {
            //silent Exception
        }
    }

    /** 
     * Returns the XML structure in DOM (Document Object Model) format that contains the used attributes.
     * @return Document.
     */
    public Document getXmlDom() {
        return xmlDom;
    }

    private boolean isDebugMode() {
        return debugMode;
    }

    private void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** 
     * Sets the XML structure in DOM (Document Object Model) of the response.
     */
    public void setXmlDom(Document document) {
        xmlDom = document;
    }

    /** 
     * Adds the output XML structure produced by the BO to the DIF XML response document.
     */
    public void xmlDomAddBO(Document boDoc) throws DIFException {
        // Copies the BO document's top-level Output element, with all of its descendants, under
        // ExecBusinessLogic. importNode is needed because a node from another Document cannot be
        // appended directly. If Output is absent, the append fails and is reported as a
        // DIFException.
        try {
            // A method to add the output XML Document returned from the BO to the the DIF XML response document
            Element root = xmlDom.getDocumentElement();
            Element boRoot = boDoc.getDocumentElement();
            Node targetNode = XPathAPI.selectSingleNode(root, "/Digitalis/Response/ExecBusinessLogic");
            Node sourceNode = XPathAPI.selectSingleNode(boRoot, "/Output");

            // import node of the BO document to the new Document
            Node node2move = xmlDom.importNode(sourceNode, true);
            // append the imported node to the new document
            targetNode.appendChild(node2move);
        } catch (Exception e) {
            throw new DIFException("Error adding the output element to the result XML.", e, 0);
        }
    }

    /**
     * Method that completes the debug mode XML Response file with the attributes and its respective values.
     */
    protected void xmlDomAddRequest(DIFContext difContext)
            throws DIFException {

        DIFRequest difRequest = difContext.getDIFRequest();

        try {
            //Add the mandatory HTTP Params (Application, Media and Service)
            addNodeValue(difRequest.getApplication() + "", "/Digitalis/Request/Params/Application");
            addNodeValue(difRequest.getMedia() + "", "/Digitalis/Request/Params/Media");
            addNodeValue(difRequest.getService() + "", "/Digitalis/Request/Params/Service");
            //Add the optional HTTP Params that might get added to the request
            addNodeValue(difRequest.getStage() + "", "/Digitalis/Request/Params/Stage");
            addNodeValue(difRequest.getUserName(), "/Digitalis/Request/Params/User");
            addNodeValue(difRequest.getLanguage(), "/Digitalis/Request/Params/Language");

            //Iterate through the list of attribute names and add their values to the relative element
            Element root = xmlDom.getDocumentElement();

            String value = null;
            // Each attribute name becomes an element name and part of an XPath. A name that is not
            // a valid XML name makes appendNode throw and aborts the whole request section.
            Iterator<String> names = difRequest.getAttributeNames();

            // If a name appears twice, the XPath matches the first element, so later values
            // overwrite that one and the second element stays empty.
            while (names.hasNext()) {
                //Create a SrvParam named element on the location identified by element Service Params 
                String name = names.next();

                // get the value for the attribute
                value = difRequest.getStringAttribute(name);
                // Create an element with SrvParam name to accommodate its value on the XML doc
                appendNode(root, name, "/Digitalis/Request/Params/SrvParams");
                // Set the value for the element
                addNodeValue(value, "/Digitalis/Request/Params/SrvParams/" + name);
            }
            // End while
        } catch (Exception e) {
            // Display an error message and abort the process
            throw new DIFException("Error preparing XML with the attributes listing.", e, 0);
        }
    }

    /**
     * Method that completes the debug mode XML Response file with the attributes for each business step of the request.
     */
    public void xmlDomAddResponse(int pipelineStep, String status, String errorCode, String errorDescription, DIFContext difContext) throws DIFException {

        try {
            String node = null;
            // In production mode nothing is recorded, whatever step is passed.
            if (isDebugMode()) {
                // An unknown step leaves node null, so the paths below become ".../null/Status".
                // addNodeValue ignores that, but appendNode throws a DIFException when errorCode
                // is set.
                switch (pipelineStep) {

                    // Element beginning execution
                    case EXECUTION_BEGIN:
                        node = "BeginExecution";
                        break;
                    case AUTHENTICATE:
                        // Element authentication step
                        node = "Authenticate";
                        break;
                    case AUTHORIZE:
                        // Element authorization step
                        node = "Authorise";
                        break;
                    case LOG_BEGIN:
                    case LOG_END:
                        // Log element start and/or end step
                        node = "Log";
                        // Both log steps write the same LogID, so the value recorded at LOG_END
                        // overwrites the one from LOG_BEGIN.
                        addNodeValue(difContext.getDIFLog().getLogId(), "/Digitalis/Response/Log/LogID");
                        break;
                    case MESSAGE:
                        // Element message list step
                        node = "GetMessages";
                        // Starts as an empty map so the loop below still runs when the lookup
                        // fails. If the lookup returns null, keySet throws and the step is
                        // reported as failed.
                        HashMap<String, String> messages = new HashMap<String, String>();
                        try {
                            messages = difContext.getStageMessages();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // find the node "MessageList"
                        Node targetNode = XMLUtil.getNode(xmlDom, "/Digitalis/Response/GetMessages/MessageList");
                        // append one node with "Message" and an attribute with the key and text with the value
                        for (Iterator<String> keys = messages.keySet().iterator(); keys.hasNext();) {
                            String key = keys.next();
                            Element ele = xmlDom.createElement("Message");
                            ele.setAttribute("id", key);
                            ele.setAttribute("text", messages.get(key));
                            targetNode.appendChild(ele);
                        }
                        break;
                    case EXECUTE_BUSINESS_LOGIC:
                        // Element business logic step
                        node = "ExecBusinessLogic";
                        break;
                    case EXECUTION_END:
                        // Element end execution step
                        node = "EndExecution";
                        break;
                    case PUBLISH_RESULTS:
                        // Element publish results step
                        node = "PublishResults";
                        String view = difContext.getStage().getStageData().getView();
                        addNodeValue(view, "/Digitalis/Response/PublishResults/View");
                        break;
                }
                // Add the step final status
                addNodeValue(status, "/Digitalis/Response/" + node + "/Status");
                // Each call with an error code adds another Error element. The Code and
                // Description paths select the first Error only, so values from a second error
                // land in the first one.
                if (errorCode != null) {
                    //Select the parent Element from where the search should start
                    Element root = xmlDom.getDocumentElement();
                    appendNode(root, "Error", "/Digitalis/Response/" + node);
                    appendNode(root, "Code", "/Digitalis/Response/" + node + "/Error");
                    appendNode(root, "Description", "/Digitalis/Response/" + node + "/Error");
                    addNodeValue(errorCode, "/Digitalis/Response/" + node + "/Error/Code");
                    addNodeValue(errorDescription, "/Digitalis/Response/" + node + "/Error/Description");
                }
            }
        } catch (Exception e) {
            // throw an error message and abort the process
            throw new DIFException("Error adding information of the step " + pipelineStep + " to the XML response document.", e, 0);
        }
    }

    /**
     * Method responsible to initialize the request handler XML DOM structure. 
     * It parses the appropriate XML string to a new Document object and set it to the instance variable "xmlDom".
     *
     */
    protected void xmlDomInit() throws DIFException {
        // Builds a fresh Document on each call, discarding anything already written to xmlDom.
        String domText = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //Create the builder and parse the file
            DocumentBuilder docBuilder = factory.newDocumentBuilder();

            if (isDebugMode()) {
                domText = XML_DOM_DEBUG_MODE;
            } else {
                domText = XML_DOM_EXECUTION_MODE;
            }
            // creates a document from the string text
            xmlDom = docBuilder.parse(new InputSource(new StringReader(domText)));
        } catch (Exception e) {
            throw new DIFException("Error preparing XML document.", e, 0);
        }
    }
}
// End class declaration
