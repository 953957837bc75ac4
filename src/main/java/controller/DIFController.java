/*
 * Handles each request by building a DIFContext, logging a user in from the request parameters
 * when both are sent, and then running the current stage through execute until no inner
 * redirection is left. execute records each checked step in the DIFResponse through step, and the
 * first failed check ends that pass. After the loop, end-of-log and end-of-execution entries are
 * added. Then either the browser is sent to an outer URL or publish writes the alerts and the
 * stream or XML document. The finally block finishes the security mapper and disposes the context.
 */
package controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tasks.DIFBusinessLogic;
import tasks.DIFContext;
import tasks.DIFRedirection;
import tasks.DIFRequest;
import tasks.DIFResponse;
import tasks.DIFRules;
import tasks.DIFSessionKeys;
import tasks.DIFUserInterface;

/**
 * The application controller: runs the pipeline of the requested stage, follows its
 * redirections and publishes the response document (or the stream the stage answers with).
 */
public class DIFController extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// The context is created before the try so that the finally block can always reach it.
		DIFContext ctx = new DIFContext(req, res);
		try {
			String login = req.getParameter(DIFSessionKeys.USER_NAME_PARAM.getKey());
			String password = req.getParameter(DIFSessionKeys.PASSWORD_PARAM.getKey());
			if (login != null && password != null) {
				// The user is initialized, and the security mapper fetched with true, only when
				// both the login and password parameters are present.
				ctx.inicializeUserInContext(login, password);
				ctx.getSecurityMapper(true);
			}
			ctx.getControllerPlugIn();
			boolean logBegun = false;
			DIFRedirection redirector;
			// Each pass runs one stage. A non-null redirection that is not outer resets the
			// redirection state and loops to run the new stage. For example, stage A redirecting
			// inside to stage B, which has no redirection, takes two passes and is then published.
			// logBegun keeps only the last pass's value.
			for (;;) {
				logBegun = execute(ctx);
				redirector = ctx.getRedirector();
				if (redirector == null || redirector.isOutterURL())
					break;
				ctx.redirectionReset();
			}
			DIFResponse response = ctx.getDIFResponse();
			// LOG_END is added only when the last stage run had logging on.
			if (logBegun)
				response.xmlDomAddResponse(DIFResponse.LOG_END, DIFResponse.STATUS_OK, null, null, ctx);
			response.xmlDomAddResponse(DIFResponse.EXECUTION_END, DIFResponse.STATUS_OK, null, null, ctx);
			// By the loop's exit rule, a non-null redirector here is always an outer URL, so the
			// browser is redirected and nothing is published.
			if (redirector != null) {
				res.sendRedirect(redirector.getUrl());
			} else {
				publish(ctx);
			}
		} catch (Exception e) {
			// Every failure leaves as an IOException that keeps the original cause.
			throw new IOException(e.getMessage(), e);
		} finally {
			// This runs after failures too, so the mapper is finished and the context disposed on
			// every exit.
			ctx.getSecurityMapper().processFinished(true);
			ctx.dispose();
		}
	}

	/**
	 * Runs the steps of the current stage that its rules ask for; returns whether the log began.
	 */
	private boolean execute(DIFContext ctx) throws Exception {
		DIFResponse response = ctx.getDIFResponse();
		DIFRules rules = ctx.getDIFRules();
		DIFRequest request = ctx.getDIFRequest();
		DIFUserInterface user = ctx.getDIFUser();
		// A missing stage configuration is reported as a failed EXECUTION_BEGIN. Returning here
		// also keeps rules from being dereferenced while null.
		if (!step(ctx, DIFResponse.EXECUTION_BEGIN, rules != null, "The stage is not configured."))
			return false;
		if (rules.isHasAutenticate() && !step(ctx, DIFResponse.AUTHENTICATE, user != null && user.isUserLogged(), "The user is not authenticated."))
			return false;
		// Permission is checked against the full provider, application, media, service and config
		// of the request.
		if (rules.isHasAuthorize()
				&& !step(ctx, DIFResponse.AUTHORIZE, user != null && user.hasPermission(request.getProvider(), request.getApplication(), request.getMedia(), request.getService(), request.getConfig()), "The user has no permission on the service."))
			return false;
		if (rules.isHasLog()) {
			// The log is obtained from the context before LOG_BEGIN is recorded.
			ctx.getDIFLog();
			step(ctx, DIFResponse.LOG_BEGIN, true, null);
		}
		if (rules.isHasMessages())
			step(ctx, DIFResponse.MESSAGE, true, null);
		if (rules.isHasSession())
			ctx.getDIFSession();
		String error = null;
		try {
			// The business object class named in the stage data is built by reflection with its
			// no-argument constructor. Any failure, such as a missing class or a failed cast,
			// becomes the error text.
			DIFBusinessLogic bo = (DIFBusinessLogic) Class.forName(ctx.getStage().getStageData().getBusinessObject()).getDeclaredConstructor().newInstance();
			bo.setContext(ctx);
			// When init returns false, run is skipped by short-circuit, and the step is reported
			// as not finished.
			if (!bo.init() || !bo.run())
				error = "The business object did not finish.";
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage();
		}
		// The business logic outcome is recorded, but the task XML is still added and the log flag
		// returned whether it failed or not.
		step(ctx, DIFResponse.EXECUTE_BUSINESS_LOGIC, error == null, error);
		response.xmlDomAddBO(ctx.getTaskXMLDocument());
		return rules.isHasLog();
	}

	/**
	 * Writes the alerts, then the stream response or the XML document.
	 */
	private void publish(DIFContext ctx) throws Exception {
		DIFRules rules = ctx.getDIFRules();
		// rules can be null here when the stage was not configured.
		if (rules != null && rules.isHasPublishing())
			ctx.getDIFResponse().xmlDomAddResponse(DIFResponse.PUBLISH_RESULTS, DIFResponse.STATUS_OK, null, null, ctx);
		Document doc = ctx.getXMLDocument();
		if (!ctx.getAlertList().isEmpty()) {
			Element alerts = doc.createElement("Alerts");
			doc.getDocumentElement().appendChild(alerts);
			for (String id : ctx.getAlertList()) {
				Element alert = doc.createElement("Alert");
				alerts.appendChild(alert);
				alert.setAttribute("id", id);
				// An alert gets a text attribute only when the stage messages hold its id;
				// otherwise it carries just the id.
				if (ctx.getStageMessages().containsKey(id))
					alert.setAttribute("text", ctx.getStageMessages().get(id));
			}
		}
		HttpServletResponse res = ctx.getHTTPResponse();
		InputStream stream = ctx.getInputStreamResponse();
		// A stream response takes precedence over the XML document, which is then not written even
		// though the alerts were added to it. Try-with-resources closes both streams.
		if (stream != null) {
			try (InputStream in = stream; OutputStream out = res.getOutputStream()) {
				in.transferTo(out);
			}
		} else {
			// The content type and the transformer encoding both name ISO-8859-1, so the declared
			// charset matches the bytes written.
			res.setContentType("text/xml; charset=ISO-8859-1");
			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			transformer.transform(new DOMSource(doc), new StreamResult(res.getOutputStream()));
		}
	}

	/**
	 * Reports a step as OK, or as ERROR with the text; returns whether it was OK.
	 */
	private boolean step(DIFContext ctx, int step, boolean ok, String errorText) throws Exception {
		// On failure, the step number as text becomes the error code and errorText the message. On
		// success, both are null.
		ctx.getDIFResponse().xmlDomAddResponse(step, ok ? DIFResponse.STATUS_OK : DIFResponse.STATUS_ERROR, ok ? null : String.valueOf(step), ok ? null : errorText, ctx);
		return ok;
	}
}
