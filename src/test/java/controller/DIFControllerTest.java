/*
 * Drives the web application end to end with HTTP GET requests to the UTILIZADORES service, then
 * checks the returned XML through XPath and database rows through JDBC. Stage 1 saves and shows
 * users, stage 2 edits credentials, and the scripted stage 9 runs a test's own code inside the
 * pipeline. The base class clears the cookie store before every test, so each test starts without
 * a session. Within a test, the first request usually logs in with ADMIN, and later requests ride
 * on that session. Setup rows are inserted with plain SQL, mostly with logins ending in .e2e.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.w3c.dom.Document;

import model.Database;
import tasks.BaseDIFContext;

/**
 * The controller pipeline, run through HTTP as its users run it.
 */
public class DIFControllerTest extends WebTestBase {

	/**
	 * Login tail for a session's first request; the session then keeps the user, so later requests
	 * omit it.
	 */
	private static final String ADMIN = "&_USER_=admin&_PASS_=admin";

	/**
	 * Gives -1 when no row matches the login.
	 */
	private static long userId(String login) throws Exception {
		try (Connection con = Database.getConnection();
				ResultSet rs = con.createStatement().executeQuery("SELECT user_id FROM dif_user WHERE login = '" + login + "'")) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** Adds a user, password pw, with the group as base group and only group; returns its id. */
	private static long newUser(String login, int group) throws Exception {
		sql("INSERT INTO dif_user (login, password, group_id) VALUES ('" + login + "', 'pw', " + group + ")");
		// The generated user_id is read back by login so it can key the user_group row.
		long id = userId(login);
		sql("INSERT INTO user_group VALUES (" + id + ", " + group + ")");
		return id;
	}

	private static long countRows(String query) throws Exception {
		try (Connection con = Database.getConnection(); ResultSet rs = con.createStatement().executeQuery(query)) {
			// rs.next() is unchecked, so the query must yield a row, as COUNT(*) always does.
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	public void loginRunsTheStageOnlyWithTheRightPassword() throws Exception {
		// A wrong password stops the pipeline after authentication: the ExecBusinessLogic status
		// element is present but empty, and the business output BaseGroups is absent.
		Document doc = get(STAGE + "1&_DEBUG_=true&_USER_=admin&_PASS_=wrong");
		assertEquals("ERROR", xpath(doc, "/Digitalis/Response/Authenticate/Status"));
		assertEquals("", xpath(doc, "/Digitalis/Response/ExecBusinessLogic/Status"));
		assertNull(xpath(doc, "/Digitalis/BaseGroups"));
		doc = get(STAGE + "1&_DEBUG_=true" + ADMIN);
		assertEquals("OK", xpath(doc, "/Digitalis/Response/Authenticate/Status"));
		assertEquals("Administradores", xpath(doc, "/Digitalis/BaseGroups/L[@groupId='2']/@groupName"));
		// No credentials now, yet the session still carries admin, so this request is authorised
		// as admin.
		doc = get(STAGE + "1&_DEBUG_=true");
		assertEquals("admin", xpath(doc, "/Digitalis/Request/Params/User"));
		assertEquals("OK", xpath(doc, "/Digitalis/Response/Authorise/Status"));
	}

	@Test
	public void debugDocumentHoldsParamsStepsAndMessages() throws Exception {
		// A debug request echoes the service parameters under SrvParams and reports every pipeline
		// step's status.
		Document doc = get(STAGE + "1&_DEBUG_=true&idUtilizador=1" + ADMIN);
		assertEquals("1", xpath(doc, "/Digitalis/Request/Params/SrvParams/idUtilizador"));
		assertEquals("UTILIZADORES", xpath(doc, "/Digitalis/Request/Params/Service"));
		// The step name is the assertion message, so a failure names the step that was not OK.
		for (String step : new String[] { "BeginExecution", "Authenticate", "Authorise", "Log", "GetMessages", "ExecBusinessLogic", "EndExecution", "PublishResults" })
			assertEquals(step, "OK", xpath(doc, "/Digitalis/Response/" + step + "/Status"));
		// Only the digits-only form of LogID is checked, not its value.
		assertTrue(xpath(doc, "/Digitalis/Response/Log/LogID").matches("\\d+"));
		assertEquals("Utilizador gravado com sucesso.", xpath(doc, "/Digitalis/Response/GetMessages/MessageList/Message[@id='SUCESSO']/@text"));
		assertEquals("editarUtilizador.xsl", xpath(doc, "/Digitalis/Response/PublishResults/View"));
		assertEquals("admin", xpath(doc, "/Digitalis/User/L/@NomeAcesso"));
		// An error is reported with its code and description
		doc = get(STAGE + "2&_DEBUG_=true");
		assertEquals("ERROR", xpath(doc, "/Digitalis/Response/ExecBusinessLogic/Status"));
		assertEquals("4", xpath(doc, "/Digitalis/Response/ExecBusinessLogic/Error/Code"));
		// Production document: no request part, the business object's output all the same
		doc = get(STAGE + "1");
		assertNull(xpath(doc, "/Digitalis/Request"));
		assertEquals("Administradores", xpath(doc, "/Digitalis/BaseGroups/L[@groupId='2']/@groupName"));
	}

	@Test
	public void stageMessagesFollowTheLanguage() throws Exception {
		// _LG_=en switches stage messages to English, both the success text and the
		// mandatory-field text.
		Document doc = get(STAGE + "1&_DEBUG_=true&_LG_=en" + ADMIN);
		assertEquals("User saved.", xpath(doc, "//MessageList/Message[@id='SUCESSO']/@text"));
		assertEquals("The base group is mandatory.", xpath(doc, "//MessageList/Message[@id='OBRIGATORIO']/@text"));
		// The next requests of the session keep the language, database messages included
		doc = get(STAGE + "1&_DEBUG_=true");
		assertEquals("en", xpath(doc, "/Digitalis/Request/Params/Language"));
		assertEquals("User saved.", xpath(doc, "//MessageList/Message[@id='SUCESSO']/@text"));
	}

	@Test
	public void traceLinesCarryA24HourTime() throws Exception {
		// A fresh temporary directory, so the file read below can only be one written while
		// trace.dir pointed here.
		File dir = Files.createTempDirectory("trace").toFile();
		BaseDIFContext.getDIFConfiguration().setProperty("trace.dir", dir.getPath());
		// A time zone where it is now about 15:00, an afternoon hour
		int offset = Math.floorMod(15 - LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		TimeZone zone = TimeZone.getDefault();
		// %+d always prints a sign, such as GMT-5 or GMT+0, which is a custom zone id that
		// getTimeZone accepts.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
		try {
			get(STAGE + "1" + ADMIN);
		} finally {
			// Restored even if the request throws, so later tests run with the usual zone and no
			// trace directory.
			TimeZone.setDefault(zone);
			BaseDIFContext.getDIFConfiguration().remove("trace.dir");
		}
		List<String> lines = Files.readAllLines(dir.listFiles()[0].toPath());
		// Hour 15 or 16 passes, which allows the clock to roll over before tracing; a 12-hour
		// clock would print 03 or 04 and fail.
		assertTrue(lines.get(0), lines.get(0).matches("1[56]:\\d\\d:\\d\\d\\.\\d{3}\\..*"));
		assertTrue(lines.get(0).endsWith(".Must allways display user data."));
	}

	@Test
	public void editUserSavesAndAnswersWithAlerts() throws Exception {
		// Save prefix: gravar=1 makes stage 1 save, and ending in nomeAcessoForm= lets each call
		// append the login.
		String save = STAGE + "1&gravar=1&nomeForm=Ana&password1=pw&password2=pw&nomeAcessoForm=";
		// idUtilizador=0 creates a new user; the extra groups travel URL-encoded inside urlParam,
		// here userGroups_0=2.
		Document doc = get(save + "ana.e2e&idUtilizador=0&baseGroup=1&urlParam=" + URLEncoder.encode("&userGroups_0=2&", "UTF-8") + ADMIN);
		assertEquals("Utilizador gravado com sucesso.", xpath(doc, "/Digitalis/Alerts/Alert[@id='SUCESSO']/@text"));
		long id = userId("ana.e2e");
		// Two user_group rows, one for base group 1 and one for extra group 2.
		assertEquals(2, countRows("SELECT COUNT(*) FROM user_group WHERE user_id = " + id));
		// Saving the same login again gives a single alert whose id is compared as the literal 24.
		doc = get(save + "ana.e2e&idUtilizador=0&baseGroup=1");
		assertEquals("24", xpath(doc, "/Digitalis/Alerts/Alert/@id"));
		doc = get(save + "other.e2e&idUtilizador=0");
		assertEquals("O grupo base é obrigatório.", xpath(doc, "/Digitalis/Alerts/Alert[@id='OBRIGATORIO']/@text"));
		// A new user with empty passwords gets two alerts: the general problem text first, then
		// one whose id mentions the password.
		doc = get(STAGE + "1&gravar=1&nomeForm=Eva&nomeAcessoForm=empty.e2e&idUtilizador=0&baseGroup=1&password1=&password2=");
		assertEquals("Problema ao adicionar ou alterar o utilizador.", xpath(doc, "/Digitalis/Alerts/Alert[1]/@text"));
		assertTrue(xpath(doc, "/Digitalis/Alerts/Alert[2]/@id").contains("A password"));
		// Without nomeAcessoForm, the mandatory alert appears even though the passwords and the
		// base group are given.
		doc = get(STAGE + "1&gravar=1&nomeForm=Eva&idUtilizador=0&baseGroup=1&password1=pw&password2=pw");
		assertEquals("OBRIGATORIO", xpath(doc, "/Digitalis/Alerts/Alert/@id"));
		// A group that the identity manager fails to add is reported
		doc = get(save + "dup.e2e&idUtilizador=0&baseGroup=1&urlParam=" + URLEncoder.encode("&userGroups_0=2&userGroups_1=2&", "UTF-8"));
		assertEquals("PROBLEMA_ADICIONAR_ALTERAR", xpath(doc, "/Digitalis/Alerts/Alert[1]/@id"));
		// Update: login, base group and groups change; the user is then shown with groups and details
		doc = get(save + "ana2.e2e&idUtilizador=" + id + "&baseGroup=2&urlParam=" + URLEncoder.encode("&userGroups_0=1&", "UTF-8"));
		assertEquals("SUCESSO", xpath(doc, "/Digitalis/Alerts/Alert/@id"));
		// A password that its confirmation does not repeat is refused and not stored
		doc = get(STAGE + "1&gravar=1&nomeForm=Ana&nomeAcessoForm=ana2.e2e&baseGroup=2&password1=new&password2=other&idUtilizador=" + id);
		assertEquals("PROBLEMA_ADICIONAR_ALTERAR", xpath(doc, "/Digitalis/Alerts/Alert[1]/@id"));
		// The password is still pw, so the mismatched pair stored nothing.
		assertEquals(1, countRows("SELECT COUNT(*) FROM dif_user WHERE password = 'pw' AND user_id = " + id));
		sql("INSERT INTO user_detail VALUES (" + id + ", 'email', 'ana@e2e')");
		// Without gravar, stage 1 only shows the user: the new login, base group 2, groups 1 and
		// 2, and the inserted email detail.
		doc = get(STAGE + "1&idUtilizador=" + id);
		assertEquals("ana2.e2e", xpath(doc, "/Digitalis/User/L/@NomeAcesso"));
		assertEquals("2", xpath(doc, "/Digitalis/User/L/@IdGrupoDefault"));
		assertEquals(2, count(doc, "/Digitalis/UserGroups/L"));
		assertEquals("ana@e2e", xpath(doc, "/Digitalis/UserDetail/L[@Key='email']/@Value"));
	}

	@Test
	public void emptyFieldsCountAsAbsent() throws Exception {
		// blank.e2e gets no user_group row.
		sql("INSERT INTO dif_user (login, password, group_id) VALUES ('blank.e2e', 'pw', 1)");
		String save = STAGE + "1&gravar=1&nomeForm=Maria&urlParam=&nomeAcessoForm=";
		// An existing user saved with empty passwords and an empty urlParam still succeeds, and
		// the login below proves that pw was kept.
		Document doc = get(save + "blank.e2e&idUtilizador=" + userId("blank.e2e") + "&password1=&password2=&baseGroup=1" + ADMIN);
		assertEquals("SUCESSO", xpath(doc, "/Digitalis/Alerts/Alert/@id"));
		// An empty baseGroup is refused exactly like an absent one.
		doc = get(save + "new.e2e&idUtilizador=0&password1=pw&password2=pw&baseGroup=");
		assertEquals("O grupo base é obrigatório.", xpath(doc, "/Digitalis/Alerts/Alert[@id='OBRIGATORIO']/@text"));
		newSession();
		assertEquals("OK", xpath(get(STAGE + "1&_DEBUG_=true&_USER_=blank.e2e&_PASS_=pw"), "//Authenticate/Status"));
	}

	@Test
	public void changeCredentialsGrantsRevokesAndRedirects() throws Exception {
		long id = newUser("cred.e2e", 1);
		// tipoCredencial=U edits the credentials of the user given by idUtilizador, for service
		// configuration 1.
		String user = STAGE + "2&OPER=edit&servConfigID=1&tipoCredencial=U&idUtilizador=" + id;
		Document doc = get(user + ADMIN);
		assertEquals("Utilizadores", xpath(doc, "/Digitalis/ServiceConfig/@ServiceName"));
		assertEquals("cred.e2e", xpath(doc, "/Digitalis/DataInfo/@nomeAcessoUser"));
		// Two operations are listed, each with an empty checked attribute.
		assertEquals(2, count(doc, "/Digitalis/ServiceOperationsData/L[@checked='']"));
		// After the save grants operation 2, the debug document shows Stage 1 and its base groups,
		// so the request carries on into stage 1.
		doc = get(user + "&gravar=1&oper_2=on&_DEBUG_=true");
		assertEquals("1", xpath(doc, "/Digitalis/Request/Params/Stage"));
		assertEquals("Administradores", xpath(doc, "/Digitalis/BaseGroups/L[@groupId='2']/@groupName"));
		doc = get(user);
		assertEquals("checked", xpath(doc, "//ServiceOperationsData/L[@serOperID='2']/@checked"));
		assertEquals("", xpath(doc, "//ServiceOperationsData/L[@serOperID='2']/@parentCred"));
		get(user + "&gravar=1&oper_1=on");
		// The save replaces the set: only oper_1 was sent, so operation 1 is granted and operation
		// 2 is revoked.
		assertEquals(1, countRows("SELECT COUNT(*) FROM user_credential WHERE service_configuration_operation_id = 1 AND user_id = " + id));
		assertEquals(0, countRows("SELECT COUNT(*) FROM user_credential WHERE service_configuration_operation_id = 2 AND user_id = " + id));
		// Grants inherited from the user's groups are shown disabled and never changed
		doc = get(STAGE + "2&OPER=edit&servConfigID=1&tipoCredencial=U&idUtilizador=1");
		assertEquals("disabled", xpath(doc, "//ServiceOperationsData/L[@serOperID='1']/@parentCred"));
		// A group, within a config
		String group = STAGE + "2&OPER=edit&servConfigID=1&configID=1&tipoCredencial=G&group_id=1";
		doc = get(group);
		assertEquals("Utilizadores internos", xpath(doc, "/Digitalis/ServiceConfig/@ServiceName"));
		assertEquals(1, count(doc, "//ServiceOperationsData/L"));
		get(group + "&gravar=1&oper_1=on");
		assertEquals(1, countRows("SELECT COUNT(*) FROM group_config_credential WHERE group_id = 1"));
		get(group + "&gravar=1");
		// A save that sends no oper_ field removes the group's row again.
		assertEquals(0, countRows("SELECT COUNT(*) FROM group_config_credential WHERE group_id = 1"));
	}

	@Test
	public void aUserWithoutCredentialsIsNotAuthorised() throws Exception {
		sql("INSERT INTO dif_user (login, password, group_id) VALUES ('nogrant.e2e', 'pw', 1)");
		Document doc = get(STAGE + "1&_DEBUG_=true&_USER_=nogrant.e2e&_PASS_=pw");
		assertEquals("OK", xpath(doc, "/Digitalis/Response/Authenticate/Status"));
		// Authentication passes but authorisation fails, so no business output appears.
		assertEquals("ERROR", xpath(doc, "/Digitalis/Response/Authorise/Status"));
		assertNull(xpath(doc, "/Digitalis/BaseGroups"));
	}

	@Test
	public void aGrantHoldsAtTheNextLogin() throws Exception {
		long id = newUser("late.e2e", 1);
		String login = STAGE + "1&_DEBUG_=true&_USER_=late.e2e&_PASS_=pw";
		assertEquals("ERROR", xpath(get(login), "//Authorise/Status"));
		// Drops late.e2e's session so that ADMIN logs in afresh to grant operation 1.
		newSession();
		get(STAGE + "2&OPER=edit&servConfigID=1&tipoCredencial=U&idUtilizador=" + id + "&gravar=1&oper_1=on" + ADMIN);
		// A new session makes late.e2e log in again, and the grant now authorises it.
		newSession();
		assertEquals("OK", xpath(get(login), "//Authorise/Status"));
	}

	@Test
	public void configCredentialsAreTheEditedUsersOwn() throws Exception {
		long id = newUser("cfg.e2e", 1);
		// Same as the user edit above, but with configID=1, so the user's own config credentials
		// are edited.
		String user = STAGE + "2&OPER=edit&servConfigID=1&configID=1&tipoCredencial=U&idUtilizador=";
		Document doc = get(user + id + ADMIN);
		assertEquals("", xpath(doc, "//ServiceOperationsData/L[@serOperID='1']/@checked"));
		assertEquals("", xpath(doc, "//ServiceOperationsData/L[@serOperID='1']/@parentCred"));
		get(user + id + "&gravar=1&oper_1=on");
		assertEquals("checked", xpath(get(user + id), "//ServiceOperationsData/L[@serOperID='1']/@checked"));
		// admin, of group 2, still inherits it from the group
		assertEquals("disabled", xpath(get(user + 1), "//ServiceOperationsData/L[@serOperID='1']/@parentCred"));
		newSession();
		// _CF_=1 selects configuration 1 at login, where the user's own config grant authorises
		// it.
		assertEquals("OK", xpath(get(STAGE + "1&_CF_=1&_DEBUG_=true&_USER_=cfg.e2e&_PASS_=pw"), "//Authorise/Status"));
	}

	@Test
	public void outerRedirectionAndPlugInStream() throws Exception {
		// Stage 1 with ADMIN only logs the session in; stage 9 then runs this script.
		ScriptedBusinessObject.script = ctx -> ctx.getDIFSession().setRedirect(true, "http://localhost/elsewhere");
		get(STAGE + "1" + ADMIN);
		get(STAGE + "9");
		// get never follows redirects, so the 302 and its Location header are seen exactly as
		// sent.
		assertEquals(302, status);
		assertEquals("http://localhost/elsewhere", location);
		// plugin.stream names the class that answers _PLUGIN_=stream; its stream becomes the whole
		// body.
		BaseDIFContext.getDIFConfiguration().setProperty("plugin.stream", StreamPlugIn.class.getName());
		get(STAGE + "1&_PLUGIN_=stream");
		assertEquals("plug-in stream", body);
	}

	@Test
	public void changePasswordAndSwitchUser() throws Exception {
		sql("INSERT INTO dif_user (login, password, group_id) VALUES ('pw.e2e', 'old', 2)");
		sql("INSERT INTO user_group VALUES (" + userId("pw.e2e") + ", 2)");
		// The server runs in this JVM, so the script can fill this list, and the test reads it
		// after the request.
		List<String> seen = new ArrayList<String>();
		ScriptedBusinessObject.script = ctx -> {
			try {
				ctx.changeUserPassword("wrong", "x");
			} catch (Exception e) {
				seen.add(e.getMessage());
			}
			try {
				// The right old password changes it; the context then switches to admin, and the
				// resulting login is recorded.
				ctx.changeUserPassword("old", "new");
				ctx.inicializeUserInContext("admin", "admin");
				seen.add(ctx.getDIFUser().getLogin());
			} catch (Exception e) {
				seen.add(e.toString());
			}
		};
		get(STAGE + "9&_USER_=pw.e2e&_PASS_=old");
		// Exactly two entries; an unexpected exception in the second block would appear as its
		// toString instead of admin.
		assertEquals("[The old password is wrong!!!, admin]", seen.toString());
		// Afterwards only the new password authenticates.
		assertEquals("ERROR", xpath(get(STAGE + "1&_DEBUG_=true&_USER_=pw.e2e&_PASS_=old"), "//Authenticate/Status"));
		assertEquals("OK", xpath(get(STAGE + "1&_DEBUG_=true&_USER_=pw.e2e&_PASS_=new"), "//Authenticate/Status"));
	}
}
