package controller;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.w3c.dom.Document;

import model.Database;

/**
 * Runs the web application in an embedded Jetty, as mvn jetty:run does, and sends it requests
 * with one cookie store (one HTTP session per test class run).
 */
public abstract class WebTestBase {

	/**
	 * Ends with _ST_=, so each test appends the stage number and its parameters.
	 */
	protected static final String STAGE = "/DIF?_PR_=1&_AP_=1&_MD_=1&_SR_=UTILIZADORES&_ST_=";

	private static String base;

	protected int status;
	protected String location;
	protected String body;

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		// The server starts once per JVM; later test classes reuse it and the stage 9 rows.
		if (base == null) {
			// Port 0 lets the system pick a free port, read back after start.
			Server server = new Server(0);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			// Test and web application then share classes, so ScriptedBusinessObject.script set by
			// a test is the one the server runs.
			webapp.setParentLoaderPriority(true);
			server.setHandler(webapp);
			server.start();
			base = "http://127.0.0.1:" + server.getURI().getPort();
			// HttpURLConnection uses this store, so the session cookie is kept between requests
			// until newSession.
			CookieHandler.setDefault(new CookieManager());
			// Stage 9 of service UTILIZADORES runs ScriptedBusinessObject under the listed rules.
			sql("INSERT INTO stage VALUES (1, 9, 'controller.ScriptedBusinessObject', 'script.xsl')",
					"INSERT INTO stage_rule VALUES (1, 9, 'Autenticate'), (1, 9, 'Authorize'), (1, 9, 'Log'), (1, 9, 'Messages'), (1, 9, 'Session'), (1, 9, 'PublishResults')");
		}
	}

	protected static void sql(String... statements) throws Exception {
		try (Connection con = Database.getConnection(); Statement st = con.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/** Starts a new HTTP session: the next request carries no session cookie. */
	@org.junit.Before
	public void newSession() {
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
	}

	/** Sends the request and keeps status, Location and body; returns the body as XML when it is XML. */
	protected Document get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects must not be followed, so that tests see the 302 and its Location.
		con.setInstanceFollowRedirects(false);
		status = con.getResponseCode();
		location = con.getHeaderField("Location");
		// For 4xx and 5xx getInputStream throws, so the error stream is read; it may be null.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			// ISO-8859-1 maps each byte to one char, so getBytes at the parse gives back the exact
			// bytes and the parser reads the encoding from the XML declaration.
			body = in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1");
		}
		// Non-XML answers such as streams and redirects give null; body still holds the text.
		if (!body.startsWith("<?xml"))
			return null;
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("ISO-8859-1")));
	}

	/** The text of the first node the XPath selects, or null. */
	protected static String xpath(Document doc, String path) throws Exception {
		org.w3c.dom.Node node = XPathAPI.selectSingleNode(doc, path);
		// For an attribute node this is its value.
		return node == null ? null : node.getTextContent();
	}

	protected static int count(Document doc, String path) throws Exception {
		return XPathAPI.selectNodeList(doc, path).getLength();
	}
}
