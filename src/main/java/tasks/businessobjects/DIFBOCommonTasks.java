package tasks.businessobjects;

import model.transferobjects.IMGroup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pt.digitalis.utils.ldap.exception.LDAPOperationException;

import tasks.modules.DIFModules;

/**
 * Document parts shared by the administration business objects.
 */
public class DIFBOCommonTasks {

	/**
	 * Appends to the element a BaseGroups element with one L row (groupId, groupName) per group.
	 */
	public static void getBaseGroups(Document dom, Element root) throws LDAPOperationException {
		// BaseGroups is appended even with no groups. Its L rows keep the order of getAll().
		Element element = dom.createElement("BaseGroups");
		root.appendChild(element);
		for (IMGroup group : DIFModules.identityManager().group().getAll()) {
			Element listElem = dom.createElement("L");
			element.appendChild(listElem);
			listElem.setAttribute("groupId", group.getGroupId().toString());
			listElem.setAttribute("groupName", group.getName());
		}
	}
}
