/*
 * Lets an administrator view and change which operations of a service configuration are granted as
 * credentials to one user or one group. init copies request attributes into fields and validates
 * them. run then takes one of two paths: with gravar equal to 1 it compares the submitted
 * checkboxes with the current grants, creates and deletes credentials, and redirects to stage 1.
 * Otherwise it writes XML elements describing the service configuration and each operation with
 * its checked and disabled state. The fields credentialSession and isUser are set at the start of
 * run, and every helper depends on them, so no helper should run before run.
 */
package tasks.difadmin;

import controller.exceptions.TaskException;

import java.util.ArrayList;

import model.ejb.session.CredentialSessionLocal;
import model.ejb.session.CredentialSessionUtil;
import model.ejb.session.ProgramApplicationSessionLocal;
import model.ejb.session.ProgramApplicationSessionUtil;
import model.ejb.session.ServiceSessionLocal;
import model.ejb.session.ServiceSessionUtil;
import model.interfaces.ApplicationData;
import model.interfaces.MediaData;
import model.interfaces.ServiceBMPData;
import model.interfaces.ServiceConfigurationData;
import model.interfaces.ServiceConfigurationOperationBMPData;
import model.interfaces.ServiceConfigurationOperationData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tasks.DIFRedirection;
import tasks.DIFRequest;
import tasks.DIFTrace;
import tasks.modules.DIFModules;

import util.Filter;
import util.collection.CollectionUtil;

/**
 * Per-user and per-group values such as getUserID, getIdGrupo, getTipoCredencial and the group
 * name fields come from CredenciaisBase and are read here, never reimplemented.
 */
public class ChangeCredenciais extends CredenciaisBase {
	/**
	 * Optional; when non-null, every listing, creation and deletion uses the configuration-scoped
	 * session method with both servConfigID and configID.
	 */
	private Short configID = null;
	/**
	 * Package-visible and null until run creates it; getAllServiceOperations and
	 * getPossibleServiceOperations call it directly.
	 */
	CredentialSessionLocal credentialSession = null;
	/**
	 * Only the value 1 selects the save path in run and the extra group attributes in init; null
	 * or any other value selects display.
	 */
	private Integer gravar = null;
	/**
	 * True only when tipoCredencial equals "U" exactly; null or any other value makes every branch
	 * act on the group from getIdGrupo.
	 */
	private boolean isUser = false;
	/**
	 * Required by checkParams; "create", ignoring case, is the only value that may come without
	 * servConfigID.
	 */
	private String oper = null;
	/**
	 * Filled by parseOperations and then consumed by performOperation, which iterates this list
	 * before operacoesApagar.
	 */
	private ArrayList<ServiceConfigurationOperationData> operacoesAdicionar = null;
	private ArrayList<ServiceConfigurationOperationData> operacoesApagar = null;
	private Integer servConfigID = null;

	/**
	 * Combines the base-class result with two local rules, so any single failure makes the result
	 * false; for example OPER "edit" with no servConfigID traces a message and returns false.
	 */
	protected boolean checkParams(){
		boolean checked = super.checkParams();
		DIFTrace objTrace = getContext().getDIFTrace();
		if(getOper() == null) {
			objTrace.doTrace("....Undetermined 'Operacao'", 1);
			checked = false;
		}
		if(getOper() != null && !getOper().equalsIgnoreCase("create") && getServConfigID() == null) {
			objTrace.doTrace("....Undetermined 'servConfigID'", 1);
			checked = false;
		}
		
		return checked;
	}
	
	private ArrayList<ServiceConfigurationOperationData> getAllServiceOperations() throws Exception {
		if(getConfigID() != null) return credentialSession.getServiceOperationsConfig(getServConfigID(), getConfigID());
		return credentialSession.getServiceOperations(getServConfigID());
		
	}
	
	/**
	 * Names of the request attributes copied onto the redirect after saving; both sets end with
	 * tipoCredencial and OPER, so the reloaded page keeps its credential type and mode.
	 */
	protected String[] getAttNames() {
		String[] attNames = null;
		if(isUser) {
			attNames = new String[]{"idUtilizador", "nomeUser", "nomeAcessoUser", "groupBaseID", "groupBaseName", "tipoCredencial", "OPER"};
		}else {
			attNames = new String[]{"group_id", "nome", "descricao", "idGrupoPai", "grupoPaiName", "tipoCredencial", "OPER"};
		}
		
		return attNames;
	}

	public Short getConfigID() {
		return configID;
	}

	/**
	 * Adds a Mensagens element whose two attribute values depend only on isUser.
	 */
	protected void getEspeficMsgId(Document dom) {
		Element root = dom.getDocumentElement();
		Element rootElement = dom.createElement("Mensagens");
		root.appendChild(rootElement);
		rootElement.setAttribute("TituloTipo", (isUser?"1":"GRP"));
		rootElement.setAttribute("Nome2", (isUser?"3":"DESGRP"));
	}


	public Integer getGravar() {
		return gravar;
	}

	public String getOper() {
		return oper;
	}
	
	/**
	 * Returns the operations the user or group already holds, including ones reached through its
	 * groups. Entries flagged getIsUserCredential are later shown disabled and are never added or
	 * deleted.
	 */
	private ArrayList<ServiceConfigurationOperationData> getPossibleServiceOperations() throws Exception {
		ArrayList<ServiceConfigurationOperationData> listServCreated = null;
		if(isUser) {
			if(getConfigID() != null) {
				listServCreated = credentialSession.getUserConfigOperations(getServConfigID(), getConfigID(), getUserID(), DIFModules.identityManager().user().getGroups(getUserID()));
			}else {
				
				// The list starts with a fixed first entry so it is never empty; groups 3 and 7
				// give "-1,3,7".
				String groupsToFilter ="-1";
				for(Short groupID: DIFModules.identityManager().user().getGroups(getUserID()))
					groupsToFilter +="," + groupID.toString();
				
				listServCreated = credentialSession.getUserServiceConfigAccess(getUserID(), null, groupsToFilter);
			}
		}else {
			// Parent groups are joined without a trailing comma: [2, 5] gives "2,5", and an empty
			// list gives "".
			ArrayList<Short> groups = DIFModules.identityManager().group().getParentGroups(getIdGrupo());
			StringBuffer groupListBuffer =new StringBuffer ();
			for ( int i = 0; i < groups.size(); i++) {
				groupListBuffer.append(groups.get(i));				
				if(i< groups.size()-1)groupListBuffer.append(",");
			}
			String groupsList = groupListBuffer.toString();
						
			if(getConfigID() != null) {
				listServCreated = credentialSession.getGroupConfigOperations(getServConfigID(), getConfigID(), getIdGrupo(),groupsList);
			}else {
				listServCreated = credentialSession.getGroupServiceConfigAccess(getIdGrupo(), groupsList, null);
			}
		}
		
		return listServCreated; 
	}

	public Integer getServConfigID() {
		return servConfigID;
	}

	/**
	 * Writes a ServiceConfig element only when the configuration and service lists are both
	 * non-empty and the application and media are both found; otherwise nothing is added. Only the
	 * first entry of each list is used.
	 */
	protected void getServiceData(Document dom) {
		try {
			String servConfID = getServConfigID().toString();
			ServiceSessionLocal servLocal = ServiceSessionUtil.getLocalHome().create();
			ArrayList<ServiceConfigurationData> listConfig = servLocal.getServiceConfigurations(servConfID);
			ArrayList<ServiceBMPData> listServ = servLocal.getAllServices(servConfID, Short.valueOf(getContext().getDIFRequest().getLanguageId().shortValue()));
			if(listConfig != null && listConfig.size() > 0 && listServ != null && listServ.size() > 0) {
				ServiceConfigurationData servConf = listConfig.get(0);
				String serviceName = listServ.get(0).getName();
				
				// With a configID, the generic service name is replaced by the
				// configuration-specific name in the request language.
				if(getConfigID() != null) {
					serviceName = servLocal.getServiceConfigName(getServConfigID(), getConfigID(), getContext().getDIFRequest().getLanguageId().toString());
				}

				ProgramApplicationSessionLocal progAppSession =	ProgramApplicationSessionUtil.getLocalHome().create();
				ApplicationData appData = progAppSession.getApplication(servConf.getProviderId(), servConf.getApplicationId());
				MediaData media = progAppSession.getMedia(servConf.getMediaId());
				if(appData != null && media != null) {
					Element root = dom.getDocumentElement();
					Element rootElement = dom.createElement("ServiceConfig");
					root.appendChild(rootElement);
					rootElement.setAttribute("servConfID", servConfID);
					// An absent configID is written as an empty string rather than omitting the
					// attribute.
					rootElement.setAttribute("configID", (getConfigID()!=null ? getConfigID().toString() : ""));
					rootElement.setAttribute("ServiceName", serviceName);
					rootElement.setAttribute("AppName", appData.getName());
					rootElement.setAttribute("MediaName", media.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null servConfigID, prints the stack trace and is rethrown
			// wrapped in TaskException.
			throw new TaskException("Erro no processamento change credenciais " , e);
		}		
		
	}

	/**
	 * Emits one L element per operation of the service configuration, in list order. Each element
	 * is matched against the held operations by getServiceConfigurationOperationId through
	 * filterFirst, so only the first match counts.
	 */
	protected void getServiceOperations(Document dom) {
		try {
			ArrayList<ServiceConfigurationOperationData> listServOper = getAllServiceOperations();
			if(listServOper != null && listServOper.size() > 0) {
				final ArrayList<ServiceConfigurationOperationData> listServCreated = getPossibleServiceOperations();
					
				Element root = dom.getDocumentElement();
				Element rootElement = dom.createElement("ServiceOperationsData");
				root.appendChild(rootElement);
				
				Element listElement = null;
				ServiceConfigurationOperationData servOper = null;
				boolean parentCred = false;
				int i;
				for ( i = 0; i < listServOper.size(); i++) {
					servOper = listServOper.get(i);
					final Long servConfOperID = servOper.getServiceConfigurationOperationId();
					ServiceConfigurationOperationData servConfOper = CollectionUtil.filterFirst(listServCreated, new Filter<ServiceConfigurationOperationData>(){
						public boolean accept(ServiceConfigurationOperationData _objToCheck) {
							return _objToCheck.getServiceConfigurationOperationId().equals(servConfOperID);
						}
					});
					listElement = dom.createElement("L");
					rootElement.appendChild(listElement);
					listElement.setAttribute("serOperID", servConfOperID.toString());
					listElement.setAttribute("operName", servOper.getName());
					// The cast assumes both lists hold ServiceConfigurationOperationBMPData;
					// another subtype would throw ClassCastException, which is wrapped as
					// TaskException.
					parentCred = servConfOper != null && ((ServiceConfigurationOperationBMPData)servConfOper).getIsUserCredential();
					listElement.setAttribute("parentCred",(parentCred?"disabled" :""));
					// Marks the box as checked whenever the operation is already held, whether
					// held directly or through a flagged entry.
					listElement.setAttribute("checked", servConfOper != null ? "checked" : "");
					listElement.setAttribute("operDescription", ((ServiceConfigurationOperationBMPData)servOper).getDescriptionMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TaskException("Erro no processamento change credenciais " , e);
		}		
		
   }
	
	/**
	 * Reads the attributes, lets initCommunAttributes fill the shared ones, and returns the
	 * validation result; the caller decides whether run follows.
	 */
	public boolean init() {
		setServConfigID(getAttInteger("servConfigID", null));
		setConfigID(getAttShort("configID", null));
		setGravar(getAttInteger("gravar", null));
		setOper(getAttStr("OPER", null));
		initCommunAttributes();

		// The group name, description and parent name are read only when saving a group, so run
		// can pass them on in the redirect.
		if ((getGravar() != null) && (getGravar().intValue() == 1) && (getTipoCredencial() != null) && getTipoCredencial().equals("G")) {
			setNomeGrupo(getAttStr("grupoName", ""));
			setDescricao(getAttStr("grupoDescricao",""));
			setNomeGrupoPai(getAttStr("grupoPaiName", ""));
		}
		
		return checkParams();
	}

	/**
	 * Rebuilds both lists on each call. For each operation, the checkbox attribute "oper_<id>"
	 * counts as ticked when it is "on" or "checked", ignoring case. Ticked and not held adds the
	 * operation; unticked and held without the flag deletes it; every other case changes nothing.
	 */
	protected void parseOperations(DIFRequest difReq) {
		operacoesAdicionar = new ArrayList<ServiceConfigurationOperationData> ();
		operacoesApagar = new ArrayList<ServiceConfigurationOperationData>();
		try {
			ArrayList<ServiceConfigurationOperationData> listServOper = getAllServiceOperations();
			ServiceConfigurationOperationData servOper = null;
			final ArrayList<ServiceConfigurationOperationData> listServCreated = getPossibleServiceOperations();
			for ( int i = 0; i < listServOper.size(); i++) {
				servOper = listServOper.get(i);
				final Long servConfOperID = servOper.getServiceConfigurationOperationId();
				String checked = (String)difReq.getAttribute("oper_" + servConfOperID.toString());
				ServiceConfigurationOperationData servConfOper = CollectionUtil.filterFirst(listServCreated, new Filter<ServiceConfigurationOperationData>(){
					public boolean accept(ServiceConfigurationOperationData _objToCheck) {
						return _objToCheck.getServiceConfigurationOperationId().equals(servConfOperID);
					}
				});
				boolean parentCred = servConfOper != null && ((ServiceConfigurationOperationBMPData)servConfOper).getIsUserCredential();

				if(checked != null && (checked.equalsIgnoreCase("on") || checked.equalsIgnoreCase("checked"))) {
					if(servConfOper == null && !parentCred)
						operacoesAdicionar.add(servOper);
				}else {
					if(servConfOper != null && !parentCred)
						operacoesApagar.add(servOper);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TaskException("Erro no processamento change credenciais " , e);
		}
	}


	/**
	 * Opens its own session instance rather than reusing credentialSession. It applies every
	 * addition before any deletion and picks one of four create or delete variants from isUser and
	 * whether configID is set.
	 */
	protected void performOperation() {
		try {
			parseOperations(getContext().getDIFRequest());
			CredentialSessionLocal credentialSesson = CredentialSessionUtil.getLocalHome().create();
			if(operacoesAdicionar != null && operacoesApagar != null) {
				ServiceConfigurationOperationBMPData servOper = null;
			
				for(int i = 0; i < operacoesAdicionar.size(); i++) {
					servOper = (ServiceConfigurationOperationBMPData) operacoesAdicionar.get(i);
					if(isUser) {
						if(getConfigID() != null) {
							credentialSesson.createUserConfigCredencial(getUserID(), servOper.getServiceConfigurationOperationId(), getServConfigID(), getConfigID());
						}else {
							credentialSesson.createUserCredencial(getUserID(), servOper.getServiceConfigurationOperationId());
						}
					}else {
						if(getConfigID() != null) {
							credentialSesson.createGroupConfigCredencial(getIdGrupo(), servOper.getServiceConfigurationOperationId(), getServConfigID(), getConfigID());
						}else {
							credentialSesson.createGroupCredencial(getIdGrupo(), servOper.getServiceConfigurationOperationId());
						}
					}
				}
				// An operation cannot appear in both lists, because parseOperations puts each one
				// in at most one of them.
				for(int i = 0; i < operacoesApagar.size(); i++) {
					servOper = (ServiceConfigurationOperationBMPData) operacoesApagar.get(i);
					if(isUser) {
						if(getConfigID() != null) {
							credentialSesson.deleteUserConfigCredencial(getUserID(), servOper.getServiceConfigurationOperationId(), getServConfigID(), getConfigID());
						}else {
							credentialSesson.deleteUserCredencial(getUserID(), servOper.getServiceConfigurationOperationId());
						}
					}else {
						if(getConfigID() != null) {
							credentialSesson.deleteGroupConfigCredencial(getIdGrupo(), servOper.getServiceConfigurationOperationId(), getServConfigID(), getConfigID());
						}else {
							credentialSesson.deleteGroupCredencial(getIdGrupo(), servOper.getServiceConfigurationOperationId());
						}
					}
				}
			}
		} catch (Exception e) {
			// Unlike the other helpers, this path wraps the exception without printing a stack
			// trace.
			throw new TaskException("Erro no processamento change credenciais " , e);
		}
		
   }

	
	/**
	 * Creates the session and sets isUser before branching, because both paths rely on them. The
	 * return value repeats checkParams, so invalid parameters still yield false after the work is
	 * done.
	 */
	public boolean run() {
       try {
			credentialSession = CredentialSessionUtil.getLocalHome().create();
			isUser = getTipoCredencial() != null && getTipoCredencial().equals("U");
			if ((getGravar() != null) && (getGravar().intValue() == 1)) {
				performOperation();
				DIFRequest difReq = getContext().getDIFRequest();
				DIFRedirection redirect = difReq.getDefaultRedirector();
				// The redirect goes to stage 1 with the attributes from getAttNames and the three
				// group fields; gravar is not among them.
				redirect.setStage(new Short((short)1));
				redirect.copyAttributes(difReq, getAttNames());
				redirect.addParameter("grupoName", getNomeGrupo());
				redirect.addParameter("grupoPaiName", getNomeGrupoPai());
				redirect.addParameter("grupoDescricao", getDescricao());

				difReq.setRedirection(redirect);
			}else {
				// The display path always writes the base data and messages; service elements are
				// added only when servConfigID is present.
				writeDataInfo(getContext().getXMLDocument());
				getEspeficMsgId(getContext().getXMLDocument());
				if(getServConfigID() != null) {
					getServiceData(getContext().getXMLDocument());
					getServiceOperations(getContext().getXMLDocument());
				}
			}
		} catch (Exception e) {
			throw new TaskException("Erro no processamento change credenciais " , e);
		} 

		return checkParams();
	}

	public void setConfigID(Short configID) {
		this.configID = configID;
	}

	public void setGravar(Integer gravar) {
		this.gravar = gravar;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public void setServConfigID(Integer servConfigID) {
		this.servConfigID = servConfigID;
	}

}
