/*
 * Exercises DIFSession over requests built from JDK dynamic proxies of the servlet interfaces, so
 * no container is needed. Each session(...) call acts as one new request: it sets the _PR_, _AP_,
 * _MD_, _SR_ and _ST_ parameters plus a=1, gets a SecurityMapper for the HTTP session id and
 * service, and wraps everything in a DIFRequest and DIFSession. The static mapper field keeps the
 * last request's mapper, so a test can call processFinished to end that request before starting
 * the next. The tests cover per-service values, callback history, reset and timeout.
 */
package tasks;

import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import controller.history.History;
import controller.sso.DIF1SSOSessionInfo;
import pt.digitalis.dif.controller.security.managers.SessionManagerImpl;
import tasks.secure.SecurityMapper;
import tasks.sessiondefinition.SessionKey;

public class DIFSessionTest {

	private static final SessionKey<String> KEY = new SessionKey<String>("k");

	/** The security mapper of the last request made. */
	private static SecurityMapper mapper;

	/** A proxy of the type: the named answers, else the return type's default. */
	private static <T> T proxy(Class<T> type, Map<String, Object> answers, Map<String, Object> attrs) {
		// setAttribute pairs go into attrs and getAttribute reads them back, so an HTTP session
		// proxy behaves as a real attribute map; other calls return the named answer if there is
		// one, else zero or false for primitive return types (read from a one-element array),
		// since a proxy returning null for a primitive throws, and null otherwise.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (m.getName().equals("setAttribute"))
				attrs.put((String) a[0], a[1]);
			if (m.getName().equals("getAttribute"))
				return attrs.get(a[0]);
			Class<?> rt = m.getReturnType();
			return answers.containsKey(m.getName()) ? answers.get(m.getName())
					: rt.isPrimitive() && rt != void.class ? Array.get(Array.newInstance(rt, 1), 0) : null;
		}));
	}

	private static HttpSession httpSession(String id) {
		// Each test uses its own id because the security mapper is looked up by this id, which
		// keeps one test's stored values out of another's.
		return proxy(HttpSession.class, Map.of("getId", id), new HashMap<String, Object>());
	}

	/** A session of a new request to service sr with attribute a=1. */
	private static DIFSession session(HttpSession http, String sr) throws Exception {
		Map<String, String[]> params = new HashMap<String, String[]>();
		for (String[] p : new String[][] { { "_PR_", "1" }, { "_AP_", "1" }, { "_MD_", "1" }, { "_SR_", sr }, { "_ST_", "1" }, { "a", "1" } })
			params.put(p[0], new String[] { p[1] });
		HttpServletRequest req = proxy(HttpServletRequest.class, Map.of("getSession", http, "getParameterMap", params), new HashMap<String, Object>());
		DIFRequest request = new DIFRequest(req, false);
		HashMap<String, String> details = new HashMap<String, String>();
		// The same details map goes to the mapper and to initializeParameters, and the mapper is
		// then set on the session, so request and session share one mapper.
		mapper = SecurityMapper.getSecurityMapper(http.getId(), (short) 1, (short) 1, sr, details);
		request.initializeParameters(new HashMap<String, String>(), details, mapper);
		DIFSession session = new DIFSession(request);
		session.setSecurityMapper(mapper);
		return session;
	}

	@Test
	public void valuesAreScopedPerService() throws Exception {
		HttpSession http = httpSession("values");
		DIFSession a = session(http, "A");
		a.putValue(KEY, "v");
		assertEquals("v", a.getValue(KEY));
		// Ending request A lets a request to service B start on the same HTTP session; B sees
		// nothing, yet a later request to A finds "v" again, so values are kept per service.
		mapper.processFinished(true);
		assertNull(session(http, "B").getValue(KEY));
		a = session(http, "A");
		assertEquals("v", a.getValue(KEY));
		a.removeValue(KEY);
		assertNull(a.getValue(KEY));
	}

	@Test
	public void historyRecordsStepsAndUndoes() throws Exception {
		DIFSession s = session(httpSession("history"), "A");
		// Of the two callbacks only the one added with "S" is a stop point; its redirection points
		// back to the current service A with the request's parameter a=1, and undoAddCallBack
		// drops the last step.
		s.addCallback("C", "first");
		s.addCallback("S", "second");
		History history = s.getHistory();
		assertEquals(2, history.getSteps().size());
		assertFalse(history.getSteps().get(0).isStopPoint());
		History.Step step = history.getSteps().get(1);
		assertTrue(step.isStopPoint());
		assertEquals("second", step.getServiceName());
		assertEquals("A", step.getRedirection().getService());
		assertEquals("1", step.getRedirection().getParameters().get("a"));
		s.undoAddCallBack();
		assertEquals(1, s.getHistory().getSteps().size());
	}

	@Test
	public void resetSessionRemovesValuesAndStoresLogout() throws Exception {
		HttpSession http = httpSession("reset");
		DIFSession s = session(http, "A");
		s.putValue(KEY, "v");
		s.resetSession();
		// The value is gone both from this instance and from a fresh request on the same HTTP
		// session, and a LOGOUT action is left under the "dif1SSO" attribute, readable here
		// through the proxy's attribute map.
		assertNull(s.getValue(KEY));
		assertNull(session(http, "A").getValue(KEY));
		assertEquals(DIF1SSOSessionInfo.SSOAction.LOGOUT, ((DIF1SSOSessionInfo) http.getAttribute("dif1SSO")).getAction());
	}

	@Test
	public void timeoutAndKeepAlive() throws Exception {
		// timeout is a public static shared by every session, so it is saved and restored in
		// finally to keep the shortened value from reaching other tests.
		long timeout = SessionManagerImpl.timeout;
		try {
			SessionManagerImpl.timeout = 200;
			DIFSession s = session(httpSession("timeout"), "A");
			assertFalse(s.hasTimedOut());
			// The sleep outlasts the 200 ms timeout; forceKeepAlive must then make the session
			// count as fresh again.
			Thread.sleep(300);
			assertTrue(s.hasTimedOut());
			s.forceKeepAlive();
			assertFalse(s.hasTimedOut());
		} finally {
			SessionManagerImpl.timeout = timeout;
		}
	}
}
