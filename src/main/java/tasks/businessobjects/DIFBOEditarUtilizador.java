/*
 * Backs a form that creates or edits one user through the identity manager module. init reads the
 * user id and the save flag from the request; when the id is present and not negative, it also
 * copies the form fields and the group list into instance fields. run then saves if asked and
 * reports the outcome as alert objects. It then either redirects to a next stage or writes the
 * base groups, the user, its groups and its details as XML elements under the context document's
 * root. The instance fields carry state from init to run, so init must run first.
 */
package tasks.businessobjects;

import controller.exceptions.DIFException;
import controller.exceptions.TaskException;

import java.util.ArrayList;

import model.exceptions.DIFModelException;
import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;

import modules.identitymanager.interfaces.IdentityManagerModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pt.digitalis.dif.exception.BusinessException;
import pt.digitalis.dif.identity.ldap.util.LDAPExceptionTranslator;
import pt.digitalis.log.LogLevel;
import pt.digitalis.utils.common.StringUtils;
import pt.digitalis.utils.ldap.exception.LDAPOperationException;

import tasks.DIFBusinessLogic;
import tasks.DIFRedirection;
import tasks.DIFRequest;
import tasks.DIFSession;
import tasks.DIFTrace;
import tasks.cache.DIFUserCache;
import tasks.modules.DIFModules;

public class DIFBOEditarUtilizador extends DIFBusinessLogic
{
	/**
	 * Save flag: only the value 1 turns on the duplicate check, the mandatory-field check and the
	 * write itself.
	 */
	private int gravar=0;
	/**
	 * Group ids the user should end with. updateGroups takes out the ones already assigned, so
	 * afterwards it holds only the ids still to add.
	 */
	private ArrayList<Short> groupsToAdd				= new ArrayList<Short>();
	private Short grupo	 							= null;
	private String grupos							= null;
	private Long idUtilizador						= null;
	/**
	 * Details read back from the identity manager for display, separate from userDetailInfo, which
	 * holds the details to write.
	 */
	private ArrayList<IMUserDetail> listDetail;
	private String nextStage						= null;
	private String nome								= null;
	private String nomeAcesso						= null;
	private String password1						= null;
	private String password2						= null;
	/**
	 * Stays null until fillUserInformation sets an empty list; addUserDetail, getUserDetail and
	 * userDetailsSize need it non-null.
	 */
	private ArrayList<IMUserDetail> userDetailInfo;
		
	
	
	public DIFBOEditarUtilizador()
	{}
	
	
	public void addUserDetail(IMUserDetail userDet){
		userDetailInfo.add(userDet);
	}
	
	/**
	 * Verifica se j\ufffd exist\ufffdncia outro utilizador igual
	 */
	protected boolean CheckIfUserExists() throws Exception
	{
		// When not saving, the method always answers false, so the check costs nothing on a plain
		// display.
		if (this.getGravar()==1)
		{
			IMUser user = DIFModules.identityManager().user().getByLoginname(this.getNomeAcesso());
			// A new user clashes with any existing login. An existing user clashes only when the
			// login belongs to a different id: editing id 7 with a login owned by 7 gives false,
			// and one owned by 9 gives true.
			if (this.getIdUtilizador()==null && user!=null)
				return true;
			else if (this.getIdUtilizador()!=null && user!=null && user.getUserId().intValue()!=this.getIdUtilizador().intValue())
				return true;
		}
		return false;
	}
	
	
	/**
	 * Retorna informa\ufffd\ufffdo sobre o utilizador com o id igual a proprax idUtilizador preenchida anteriormente
	 */
	private void displayUser()
	{
		// Groups are listed only for a positive id, but getUserData always runs, so a new-user
		// form still gets a User element built from the form values.
		if (this.getIdUtilizador()!=null && this.getIdUtilizador() >0)
			this.getGroups();
		
		this.getUserData();		
	}
	
	/**
	 * Regista no objecto todos os grupos a q o utilizador \ufffd associado
	 */
	protected void fillUserGroupsFromRequest()
	{
		ArrayList<Short> groups = new ArrayList<Short>();
		String gruposUtilizador = this.getGrupos();
		int leftIndex=0;
		int rightIndex=0;
		if (gruposUtilizador!=null)
		{
			// Expects a string such as "&userGroups_a=3&userGroups_b=5&", with every value
			// followed by '&'. The first pass takes 3 and leaves "&userGroups_b=5&". The second
			// takes 5 and leaves "&", which ends the loop.
			for (;;)
			{
				// Searching from 0 works because each pass cuts the string at the '&' that closed
				// the previous value.
				leftIndex = gruposUtilizador.indexOf("&userGroups_", 0);
				if (leftIndex<0)
					break;
				
				leftIndex = gruposUtilizador.indexOf("=", leftIndex);
				rightIndex = gruposUtilizador.indexOf("&", leftIndex);
				
				// A non-numeric value throws NumberFormatException, which reaches init's catch and
				// makes init return false.
				Short groupId = Short.valueOf( gruposUtilizador.substring(leftIndex + 1,rightIndex));
				groups.add(groupId);
				gruposUtilizador = gruposUtilizador.substring(rightIndex,gruposUtilizador.length());			
			}
		}
		//agora o grupo seleccionado no Default do user
		if (!groups.contains(this.getGrupo()))
			groups.add(this.getGrupo());
		//neste caso \ufffd anuladas todas as inscri\ufffd\ufffdes do utilizador e actualiza as inscri\ufffd\ufffdes do form
		groupsToAdd = groups; 
	}

	/**
	 * Resets userDetailInfo to an empty list, so details are written only if something calls
	 * addUserDetail after this.
	 */
	protected void fillUserInformation() 
	{
		DIFRequest request = getContext().getDIFRequest();	
		this.userDetailInfo = new ArrayList<IMUserDetail>();
		String sTemp = null;

		// A missing baseGroup leaves grupo null, which mandatoryUserData rejects when saving.
		this.setGrupo( (sTemp=request.getStringAttribute("baseGroup"))==null?null:Short.valueOf(sTemp) );
		
		this.setNome( request.getStringAttribute("nomeForm") );		
		this.setNomeAcesso( request.getStringAttribute("nomeAcessoForm") );
		
		// Passwords stay null when absent. On an update, both null means the password is kept.
		this.setPassword1( (String)request.getAttribute("password1") );
		this.setPassword2( (String)request.getAttribute("password2") );
		// Raw group string that fillUserGroupsFromRequest parses.
		this.setGrupos( (String)request.getAttribute("urlParam") );
	}
	
	public int getGravar() 
	{
		return gravar;
	}
	
	/**
	 * Adds one UserGroups element with an L child per assigned group, holding its id and name. Any
	 * failure is only printed, which can leave the element partly filled.
	 */
	private void getGroups()
	{
		Document dom = getContext().getXMLDocument();
		Element root = dom.getDocumentElement();
		
		try
		{
			Element element = dom.createElement("UserGroups");
			root.appendChild(element);
			Element listElem;
			ArrayList<Short> groups = DIFModules.identityManager().user().getGroups(this.getIdUtilizador());
			for (Short groupID : groups){
				listElem = dom.createElement("L");	
				element.appendChild(listElem);	
				listElem.setAttribute("groupId", groupID.toString());
				IMGroup objGrp = DIFModules.identityManager().group().getById(groupID);
				listElem.setAttribute("groupName", objGrp.getName());
			}
		}	
		catch (Exception e)
		{ e.printStackTrace();} 
	}
	
	public Short getGrupo() 
	{
		return grupo;
	}
	
	public String getGrupos() 
	{
		return grupos;
	}	
	public Long getIdUtilizador()
	{
		return idUtilizador;
	}
	public ArrayList<IMUserDetail> getListDetail()
	{
		return listDetail;
	}
	public String getNextStage()
	{
		return nextStage;
	}
	public String getNome()
	{
		// Returning "" for null lets mandatoryUserData test for emptiness with equals alone.
		if (nome == null)
			return "";
		return nome;
	}
	public String getNomeAcesso()
	{
		if (nomeAcesso == null)
			return "";
		return nomeAcesso.toLowerCase();
	}
	public String getPassword1()
	{
		return password1;
	}
	public String getPassword2()
	{
		return password2;
	}
	
	/**
	 * For a positive id it loads the stored user and prefers its values; otherwise it echoes the
	 * form. Unlike getGroups, failures here are rethrown as TaskException.
	 */
	public void getUserData()
	{
		Document dom = this.getContext().getXMLDocument();
		Element root = dom.getDocumentElement();
		
		
		try
		{
			IMUser objUsr = null;
			if (this.getIdUtilizador()!=null && this.getIdUtilizador() >0)
				objUsr = DIFModules.identityManager().user().getById(this.getIdUtilizador());
			
			Element rootElement = dom.createElement("User");
			root.appendChild(rootElement);
			Element elementLine = dom.createElement("L");	
			rootElement.appendChild(elementLine);
			
					// With no id, string concatenation writes the text "null"; the default group
					// below behaves the same way.
					elementLine.setAttribute("Id", this.getIdUtilizador()+"" );
					elementLine.setAttribute("Nome",objUsr !=null?objUsr.getUserName():this.getNome() );
					elementLine.setAttribute("NomeAcesso",objUsr !=null?objUsr.getLoginName():this.getNomeAcesso() );
					elementLine.setAttribute("IdGrupoDefault", (objUsr !=null?""+objUsr.getGroupId():""+this.getGrupo()) );	
					
					if (objUsr !=null){
						// Overwrites the form's group with the stored default group.
						this.setGrupo(objUsr.getGroupId());
						// Detail XML is produced only for a stored user.
						this.getUserDetailData(objUsr.getUserId());
					}
		}
		catch (Exception e)
		{	throw new TaskException("Erro na leitura dos dados do user", e); }
	}
	
	public IMUserDetail getUserDetail(int index){
		return userDetailInfo.get(index);
	}
	
	protected void getUserDetailData(Long userId)
	{
		Document dom = this.getContext().getXMLDocument();
		Element root = dom.getDocumentElement();	
		
		try
		{
			// Replaced on each call, so listDetail always matches the details of the last user
			// read.
			this.setListDetail( DIFModules.identityManager().user().getDetails(userId) );
			
			Element rootElement = dom.createElement("UserDetail");
			root.appendChild(rootElement);
			Element elementLine = null;
			
			for (IMUserDetail userDet : this.listDetail) {
				elementLine = dom.createElement("L");	
				rootElement.appendChild(elementLine);				
				elementLine.setAttribute("Key", userDet.getKey() );
				elementLine.setAttribute("Value", userDet.getValue() );
			}
		}
		catch (Exception e)
		{	e.printStackTrace();}
	}
	
	public boolean hasDetailInfo(){
		return userDetailInfo != null && userDetailInfo.size()>0;
	}

	@Override
	public boolean init()
	{

		DIFTrace objTrace = getContext().getDIFTrace();
		DIFRequest request = getContext().getDIFRequest();
				  
		try 
		{ 
				
			/****************************** Recebe os parâmetros ******************************/	
			String sTemp = null;
			// A missing id leaves it null; a non-numeric id throws and makes init return false.
			this.setIdUtilizador( (sTemp=request.getStringAttribute("idUtilizador"))==null?null:Long.valueOf(sTemp) );
			this.setGravar( (sTemp=request.getStringAttribute("gravar"))==null?0:Integer.parseInt(sTemp) );	
			
			// Id 0 passes this test and later counts as a new user in updateUserData. A negative
			// id skips reading the form, so a save then fails the mandatory check on the null
			// group.
			if (this.getIdUtilizador() != null && this.getIdUtilizador() >=0){
				fillUserInformation();
				fillUserGroupsFromRequest();
			}
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			objTrace.doTrace("...." + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
			return false;
		}
	}
	
	/**
	 * Executa insert/update na tabela Utilizador
	 */
	private void insertUpdateUser() throws Exception
	{
		boolean updateSuccessfully =false;
		// Both checks run before the save test, but each returns its neutral value (false, true)
		// when not saving.
		boolean hasUserDuplicate = this.CheckIfUserExists();
		boolean mandatoryUserData = this.mandatoryUserData();

		if (this.getGravar()==1)
		{
			String errorDescription = null;
			if (!hasUserDuplicate && mandatoryUserData){
				try {
					this.updateUserData();
					updateSuccessfully =true;
				} catch (TaskException te) {
					te.printStackTrace();
					updateSuccessfully = false;
					errorDescription = te.getLocalizedMessage();
				}					
			}
			// Alert priority is success, then missing fields, then duplicate login, then error. A
			// form missing the name and also using a duplicate login yields only OBRIGATORIO.
			if (updateSuccessfully)
				this.getContext().putAlertObject("SUCESSO");
			else if(!mandatoryUserData){
				this.getContext().putAlertObject("OBRIGATORIO");
			}else if (hasUserDuplicate ){
				this.getContext().putAlertObject("24");
			}else{ 
				this.getContext().putAlertObject("PROBLEMA_ADICIONAR_ALTERAR");
				// errorDescription is set here because, with both checks passed and no success,
				// the TaskException catch must have run.
				this.getContext().putAlertObject(errorDescription);
			}

		}
	}
	
	
	/**
	 * Requires a group, a name and a login when saving; passwords are checked later in validatePW.
	 */
	protected boolean mandatoryUserData()
	{
		DIFTrace objTrace = getContext().getDIFTrace();

		if (this.getGravar()==1)
		{
			if (this.getGrupo()==null){
				objTrace.doTrace("....'grupo' is mandatory");
				return false;
			}
			// Covers null and empty values through the getters, but not values made of spaces.
			if (this.getNome().equals("") || this.getNomeAcesso().equals(""))
			{
				objTrace.doTrace("....'nome' and 'nomeAcesso' are mandatory");
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean run()
	{
		DIFSession objSession = getContext().getDIFSession();
		DIFTrace objTrace = getContext().getDIFTrace();
		Document dom = getContext().getXMLDocument();
		Element root = dom.getDocumentElement();
		
		try 
		{
			this.insertUpdateUser();
			objTrace.doTrace("....Must allways display user data.");
			// setNextStage is public; when nothing has set a stage, the form is shown again.
			if ( this.getNextStage()==null)
			{
				// The base group list is written before the user data so both reach the same
				// document.
				DIFBOCommonTasks.getBaseGroups(dom, root);
				this.displayUser();
			}
			else
			{
				DIFRedirection redir = 	objSession.getDIFRequest().getDefaultRedirector();
				// The stage text must parse as a short; otherwise the exception makes run return
				// false.
				redir.setStage(	new Short(this.getNextStage()));
				objSession.getDIFRequest().setRedirection(redir);
			}
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			objTrace.doTrace("...." + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
			return false;
		}
	}
	
	public void setGravar(int gravar) 
	{
		this.gravar = gravar;
	}

	public void setGrupo(Short Grupo) 
	{
		this.grupo = Grupo;
	}
	
	public void setGrupos(String grupos)
	{
		this.grupos = grupos;
	}
	
	public void setIdUtilizador(Long idUtilizador)
	{
		this.idUtilizador = idUtilizador;
	}
	private void setListDetail(ArrayList<IMUserDetail> listDetail)
	{
		this.listDetail = listDetail;
	}
	public void setNextStage(String nextStage)
	{
		this.nextStage = nextStage;
	}
	public void setNome(String nome)
	{
		this.nome = nome;
	}
	public void setNomeAcesso(String nomeAcesso)
	{
		// Login names are kept lowercase, so lookups and saves use one form.
		if (nomeAcesso!=null)
			this.nomeAcesso = nomeAcesso.toLowerCase();
		else 
			this.nomeAcesso = null;
	}
	public void setPassword1(String password1)
	{
		this.password1 = password1;
	}
	public void setPassword2(String password2)
	{
		this.password2 = password2;
	}
	private void updateGroups()
	{
		
		try
		{
			IdentityManagerModule identityManager = DIFModules.identityManager();
			// Current memberships are compared with the wanted ones. For current {1,2} and wanted
			// {2,3}, it removes 1, keeps 2 and then adds only 3.
			ArrayList<Short> groups	=identityManager.user().getGroups(this.getIdUtilizador());
			boolean remove;
			for (Short groupId : groups) {
				remove = true;
				if (this.groupsToAdd.contains(groupId))
					remove = false;
				if (remove){
					identityManager.user().removeGroup(groupId, this.getIdUtilizador());
				}else
					groupsToAdd.remove(groupId);
			}
			for (int i = 0; i < groupsToAdd.size(); i++)
			{
				Short groupId = this.groupsToAdd.get(i);
				identityManager.user().addGroup(groupId, this.getIdUtilizador());
			}
		}
		catch (Exception e)
		{	throw new TaskException("Erro na actualizacao dos grupos do user", e); }
	}
	
	/**
	 * Efectua update/insert na base de dados dos dados especificos a um utilizador
	 */
	protected void updateUserData()
	{		
		try
		{		
			IdentityManagerModule identityManager = DIFModules.identityManager();

			// A null id or 0 means create; any other id updates that user.
			if (this.getIdUtilizador()==null || this.getIdUtilizador().intValue()==0)
			{
				// Creation needs two equal, non-empty passwords.
				if (!validatePW(false)){
					throw new TaskException("A password no pode estar vazia.", null);
				}
				IMUser user = new IMUser();
				user.setLoginName(this.getNomeAcesso());
				user.setUserName(this.getNome());
				user.setGroupId(this.getGrupo());
				user.setInternal(false);
				user = identityManager.user().create(user,this.getPassword1());
				if(user != null){
					// Storing the new id lets the detail, group and cache steps below target the
					// created user.
					this.setIdUtilizador(user.getUserId());
				}
			} 
			else
			{
				// On update, both passwords null is accepted and keeps the current password.
				if (!validatePW(true))
					throw new TaskException("As passwords sao diferentes.", null);
				IMUser user = new IMUser();
				user.setUserId(this.getIdUtilizador());
				user.setGroupId(this.getGrupo());
				user.setLoginName(this.getNomeAcesso());
				user.setUserName(this.getNome());
				identityManager.user().update(user);
				
				if(this.getPassword1() != null)
				{
					identityManager.user().updatePassword(this.getIdUtilizador(),this.getPassword1());

				}
			}
			
			if (this.hasDetailInfo()){
				this.updateUserDetail();
			}
			// Memberships are synchronized on every save, whether the user was created or updated.
			updateGroups();
			
			if(this.getIdUtilizador() != null)
			{
				// Clears cached data for the user so later reads see the new values.
				DIFUserCache userCache = new DIFUserCache(this.getIdUtilizador());
				userCache.cleanUserCache();	
			}
		} catch (Exception e) {
			// Every failure lands here, including the TaskExceptions thrown above. The message is
			// translated for the request language and falls back to the exception's own message.
			String translateErrorMessage = LDAPExceptionTranslator.translateErrorMessage(e, super.getContext().getDIFRequest().getDIF2LanguageISO());
			try {
				// Logs at WARN with the application, service and stage. A failure while logging is
				// only printed, so the TaskException below is still thrown.
				new BusinessException(e)
					.addToExceptionContext("Application ", super.getContext().getStage().getApplicationId())
					.addToExceptionContext("Service ", this.getContext().getStage().getServiceId())
					.addToExceptionContext("Stage ", super.getContext().getStage().getStageData().getStage())
					.log(LogLevel.WARN);
			} catch (DIFException e1) {
				e1.printStackTrace();
			} catch (DIFModelException e1) {
				e1.printStackTrace();
			}
			throw new TaskException("Exception creating/updating user: " + (StringUtils.isNotEmpty(translateErrorMessage) ? translateErrorMessage : e.getLocalizedMessage()));
		}	
	}
	
	
	/**
	 * Efectua update na base de dados dos detalhes especificos a um utilizador
	 */
	protected void updateUserDetail()
	{
		try
		{	
			// Each collected detail is written by key. An LDAPOperationException is rethrown as
			// TaskException, which updateUserData then catches.
			for (int i=0;i<this.userDetailsSize();i++)
			{
				IMUserDetail userDet = this.getUserDetail(i);
	
				DIFModules.identityManager().user().changeDetail(this.getIdUtilizador(), userDet.getKey(), userDet.getValue()) ;
			}
		} catch (LDAPOperationException e)
		{ 
			throw new TaskException("Erro na actualiza\ufffd\ufffdo do detaild do user", e);
		}
	}
	
	/**
	 * Requires userDetailInfo to be set by fillUserInformation.
	 */
	public int userDetailsSize(){
		return this.userDetailInfo.size();
	}
	
	/**
	 * Verifica se as passwords s\ufffdo validas
	 */
	private boolean validatePW(boolean ignoreIfEmpty)
	{
		boolean res = this.getPassword1()!=null && this.getPassword1().equals(this.getPassword2());
		// With ignoreIfEmpty and both passwords null, the result is true. Otherwise both must
		// match and password1 must be non-empty: ("a","a") is true, ("a",null) is false and
		// ("","") is false. res short-circuits, so equals is never called on a null password1.
		return ignoreIfEmpty && this.getPassword1()==null && this.getPassword2()==null ? true : (res && !this.getPassword1().equals("") ? true : false); 
	}
}
