/*
 * Base for credential screens acting on a user (tipoCredencial U) or a group (G). checkParams and
 * writeDataInfo read the fields that initCommunAttributes fills from request attributes, so it
 * must run before them. writeDataInfo prefers identity-manager data over request values, and
 * subclasses choose the output attributes through getAttNames.
 */
package tasks.difadmin;

import controller.exceptions.TaskException;

import java.util.HashMap;

import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;

import modules.identitymanager.interfaces.IdentityManagerModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pt.digitalis.utils.ldap.exception.LDAPOperationException;

import tasks.DIFBusinessLogic;
import tasks.DIFTrace;
import tasks.modules.DIFModules;

/**
 * Base of the screens that change the credentials of a user (tipoCredencial U) or of a group
 * (tipoCredencial G): their common request attributes, checks and data element.
 */
public abstract class CredenciaisBase extends DIFBusinessLogic {
	/**
	 * Each field is null until initCommunAttributes runs, and stays null when its request
	 * attribute is absent.
	 */
	private String descricao = null;
	private Short idGrupo = null;
	private String nomeGrupo = null;
	private String nomeGrupoPai = null;
	private String tipoCredencial = null;
	private Long userID = null;

	/**
	 * The credential type must be set, with idUtilizador for a user and group_id for a group.
	 */
	protected boolean checkParams() {
		DIFTrace objTrace = getContext().getDIFTrace();
		boolean checked = true;
		// The branches are exclusive, so only the first missing value is traced; a type other than
		// U or G always passes.
		if (getTipoCredencial() == null) {
			objTrace.doTrace("....Undetermined 'tipoCredencial'", 1);
			checked = false;
		} else if (getTipoCredencial().equals("U") && getUserID() == null) {
			objTrace.doTrace("....Undetermined 'idUtilizador'", 1);
			checked = false;
		} else if (getTipoCredencial().equals("G") && getIdGrupo() == null) {
			objTrace.doTrace("....Undetermined 'group_id'", 1);
			checked = false;
		}
		return checked;
	}

	protected abstract String[] getAttNames();

	/**
	 * An absent attribute reads as empty and so yields the default; a non-numeric value throws
	 * NumberFormatException.
	 */
	protected Integer getAttInteger(String name, Integer defaultValue) {
		String value = getAttStr(name, "");
		return value.length() == 0 ? defaultValue : Integer.valueOf(value);
	}

	/**
	 * A value outside -32768..32767 also throws NumberFormatException.
	 */
	protected Short getAttShort(String name, Short defaultValue) {
		String value = getAttStr(name, "");
		return value.length() == 0 ? defaultValue : Short.valueOf(value);
	}

	/**
	 * The request attribute, or the default value when it is absent.
	 */
	protected String getAttStr(String name, String defaultValue) {
		String value = getContext().getDIFRequest().getStringAttribute(name);
		return value == null ? defaultValue : value;
	}

	public String getDescricao() {
		return descricao;
	}

	public Short getIdGrupo() {
		return idGrupo;
	}

	public String getNomeGrupo() {
		return nomeGrupo;
	}

	public String getNomeGrupoPai() {
		return nomeGrupoPai;
	}

	public String getTipoCredencial() {
		return tipoCredencial;
	}

	public Long getUserID() {
		return userID;
	}

	protected void initCommunAttributes() {
		tipoCredencial = getAttStr("tipoCredencial", null);
		// idUtilizador is parsed as an Integer and then widened, so an id such as 3000000000
		// throws even though userID is a Long.
		Integer user = getAttInteger("idUtilizador", null);
		userID = user == null ? null : Long.valueOf(user.longValue());
		idGrupo = getAttShort("group_id", null);
		nomeGrupo = getAttStr("nome", null);
		descricao = getAttStr("descricao", null);
		nomeGrupoPai = getAttStr("grupoPaiName", null);
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setNomeGrupo(String nomeGrupo) {
		this.nomeGrupo = nomeGrupo;
	}

	public void setNomeGrupoPai(String nomeGrupoPai) {
		this.nomeGrupoPai = nomeGrupoPai;
	}

	/**
	 * Appends a DataInfo element whose attributes are getAttNames(), with the values of the user
	 * (tipoCredencial U) or group from the identity manager, else the request attribute.
	 */
	protected void writeDataInfo(Document dom) {
		HashMap<String, String> values = new HashMap<String, String>();
		try {
			IdentityManagerModule identityManager = DIFModules.identityManager();
			// Any type other than U, null included, takes the group branch and looks up
			// getIdGrupo().
			if ("U".equals(getTipoCredencial())) {
				IMUser user = identityManager.user().getById(getUserID());
				if (user != null) {
					values.put("idUtilizador", user.getUserId().toString());
					values.put("nomeUser", user.getUserName());
					values.put("nomeAcessoUser", user.getLoginName());
					values.put("groupBaseID", String.valueOf(user.getGroupId()));
					IMGroup group = identityManager.group().getById(user.getGroupId());
					// A base group the identity manager lacks gives an empty name instead of
					// failing.
					values.put("groupBaseName", group != null ? group.getName() : "");
				}
			} else {
				IMGroup group = identityManager.group().getById(getIdGrupo());
				if (group != null) {
					values.put("group_id", group.getGroupId().toString());
					values.put("nome", group.getName());
					values.put("descricao", group.getDescription());
					if (group.getParentGroupId() != null) {
						values.put("idGrupoPai", group.getParentGroupId().toString());
						values.put("grupoPaiName", identityManager.group().getById(group.getParentGroupId()).getName());
					}
				}
			}
		} catch (LDAPOperationException e) {
			// The failure becomes an unchecked TaskException, so no DataInfo element is appended.
			throw new TaskException("Erro na leitura dos dados da credencial", e);
		}
		Element element = dom.createElement("DataInfo");
		// Appended to the document element, so dom must already have a root.
		dom.getDocumentElement().appendChild(element);
		for (String name : getAttNames()) {
			// Identity-manager values win over request attributes; for a user, nomeUser takes the
			// stored name even if the request sent another. A name with no value either way gets
			// an empty string.
			String value = values.containsKey(name) ? values.get(name) : getAttStr(name, "");
			element.setAttribute(name, value == null ? "" : value);
		}
	}
}
