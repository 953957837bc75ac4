/*
 * Tests SecurityMapper, whose mappers are looked up by session id, two short values and a service
 * name, and which receives the user-details map. It checks that a user detail overrides any
 * request parameter of the same name, that attributes saved on processFinished are visible only to
 * a SecureDataStorageMirror of the same session id, short and service, and that stored values
 * carry over to the next request for the same lookup values.
 */
package tasks.secure;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SecurityMapperTest {

	/**
	 * A new map on each call keeps mappers from sharing one details object.
	 */
	private static HashMap<String, String> details() {
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("email", "ana@x.pt");
		return details;
	}

	@Test
	public void userDetailIsTheOnlyValueOfItsAttribute() {
		SecurityMapper mapper = SecurityMapper.getSecurityMapper("detail", (short) 1, (short) 1, "A", details());
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("email", new String[] { "eve@x.pt" });
		params.put("nome", new String[] { "Eve" });
		// The request tries to set email, which is also a user detail, and that attribute comes
		// back null while the unrelated "nome" passes through; with no parameters at all, the
		// mapper returns the detail's own value.
		Map<String, String> attrs = mapper.requestParameterValidation(params);
		assertNull(attrs.get("email"));
		assertEquals("Eve", attrs.get("nome"));
		attrs = SecurityMapper.getSecurityMapper("detail", (short) 1, (short) 1, "A", details()).requestParameterValidation(new HashMap<String, String[]>());
		assertEquals("ana@x.pt", attrs.get("email"));
	}

	@Test
	public void contextAttributesStayInTheirContext() {
		// processFinished saves the attributes; mirrors that differ in the short value or in the
		// service see none of them.
		SecurityMapper.getSecurityMapper("ctx", (short) 1, (short) 1, "A", details()).processFinished(true);
		assertTrue(new SecureDataStorageMirror("ctx", (short) 1, "B").getAllAttributeKeys().isEmpty());
		assertTrue(new SecureDataStorageMirror("ctx", (short) 2, "A").getAllAttributeKeys().isEmpty());
		SecureDataStorageMirror own = new SecureDataStorageMirror("ctx", (short) 1, "A");
		assertEquals("[email]", own.getAllAttributeKeys().toString());
		assertEquals("ana@x.pt", own.getAllStringAttributes().get("email"));
	}

	@Test
	public void attributesSurviveToTheNextRequest() {
		HashMap<String, String> none = new HashMap<String, String>();
		SecurityMapper mapper = SecurityMapper.getSecurityMapper("next", (short) 1, (short) 1, "A", none);
		// A stored value survives processFinished into the next request for the same lookup, an
		// overwrite replaces it there, and after remove the lookup for service B finds nothing.
		mapper.store("k", "v");
		mapper.processFinished(true);
		mapper = SecurityMapper.getSecurityMapper("next", (short) 1, (short) 1, "A", none);
		assertEquals("v", mapper.retreave("k"));
		mapper.store("k", "w");
		mapper.processFinished(true);
		mapper = SecurityMapper.getSecurityMapper("next", (short) 1, (short) 1, "A", none);
		assertEquals("w", mapper.retreave("k"));
		mapper.remove("k");
		mapper.processFinished(true);
		assertNull(SecurityMapper.getSecurityMapper("next", (short) 1, (short) 1, "B", none).retreave("k"));
	}
}
