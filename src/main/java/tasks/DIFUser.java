/*
 * Represents one user of the framework, built from a login name or from a login and password pair.
 * It answers who the user is, which groups the user belongs to, which details the user carries,
 * and whether the user may use a service configuration or operation. User data, group lists,
 * details and per-user operation maps are read through the shared DIFCache. When the cache read
 * throws DIFCacheException, the value is loaded from the identity manager or the session beans and
 * written back. Temporary groups live only on the instance: getGroups adds them to each result,
 * and hasPermission keeps a private operation map while any are present.
 */
package tasks;

import controller.exceptions.DIFException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import model.ejb.session.CredentialSessionLocal;
import model.ejb.session.CredentialSessionUtil;
import model.ejb.session.ServiceSessionBean;
import model.ejb.session.ServiceSessionLocal;
import model.ejb.session.ServiceSessionUtil;
import model.exceptions.DIFModelException;
import model.interfaces.ServiceConfigurationData;
import model.interfaces.ServiceConfigurationOperationData;
import model.transferobjects.IMGroup;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;

import modules.cache.DIFCacheException;
import modules.cache.DIFCacheInterface;
import modules.cache.DIFCacheKeyGen;
import modules.userpreferences.UserPreferences;

import pt.digitalis.dif.utils.logging.DIFLogger;
import pt.digitalis.utils.ldap.exception.LDAPOperationException;

import tasks.applicationregistration.ApplicationRegistrationManager;
import tasks.cache.DIFUserCache;
import tasks.modules.DIFModules;

import util.Filter;
import util.collection.CollectionUtil;
import util.data.DataTransform;
import util.data.Mutation;

/**
 * Every accessor first checks isUserLogged, so an instance whose lookup failed still works but
 * reports empty strings, null ids, no groups and no permissions for non-public services.
 */
public class DIFUser implements DIFUserInterface {

    /**
     * Saves user operations: service configuration id + config id -> list of operations
     */
    private HashMap<String, ArrayList> serviceConfigurationOperations = null;
    /**
     * Keyed by group id, so adding the same group twice keeps one entry. These groups are never
     * written to the shared group cache.
     */
    private final Map<Short, IMGroup> temporaryGroups   = new HashMap<Short, IMGroup>();
    /**
     * Null means the user is not logged in. This is the only state isUserLogged looks at.
     */
    private IMUser                    userData          = null;
    /**
     * Filled lazily by getGroupIdentifier on first use. reloadUser leaves it as it is.
     */
    private IMGroup                   userGroupData     = null;

    // Preferences
    private UserPreferences           userPreferences;

    /**
     * While this list is empty, getGroups keeps every group it finds.
     */
    private final ArrayList<Short>    visibleGroups     = new ArrayList<Short>();

    /**
     * Constructor
     * 
     * @param userName
     * @param tempGroups
     * @throws DIFException
     */
    public DIFUser(String userName, List<String> tempGroups) throws DIFException {
        // With a null name no lookup happens, and the instance stays not logged in.
        if (userName != null) {
            // The key pairs the name with a fixed marker in place of a password, so this entry is
            // separate from the ones the login and password constructor uses.
            String key = DIFCacheKeyGen.genUserKey(userName, "NOT_AVAILABLE");
            DIFCacheInterface difCache = DIFCache.getInstance();
            try {
                userData = (IMUser) difCache.getCache(DIFCache.USER_CACHE_NAME, key);
            } catch (DIFCacheException ce) {
                // When the cache read fails, the user is loaded by login name and stored. A store
                // failure becomes DIFException code 1. An LDAP failure leaves userData null, so
                // the instance is not logged in.
                try {
                    userData = DIFModules.identityManager().user()
                            .getByLoginname(userName);
                    difCache.useCache(DIFCache.USER_CACHE_NAME, key, userData);
                } catch (DIFCacheException e) {
                    throw new DIFException(e.getMessage(), e.getCause(), 1);
                } catch (LDAPOperationException e) {
                    e.printStackTrace();
                    userData = null;
                }
            }
        }

        setUserData(userData);

        // Temporary groups are added after the user data is set. Each name is resolved through
        // getGroupByName, and names that match no group are dropped without error.
        if (tempGroups != null) {
            for (String groupId : tempGroups) {
                if (groupId != null) {
                    addTempGroup(groupId);
                }
            }
        }
    }
    
        /**
     * Constructor
     * 
     * @param username
     * @param password
     * @param tempGroups
     * @throws DIFException
     */
    public DIFUser(String username, String password, List<String> tempGroups) 
            throws DIFException {
        // This local shadows the field. It reaches the field only through the setUserData call
        // below, so removing that call would leave every instance not logged in.
        IMUser userData = null;
        // A null or empty name or password skips the lookup, and the instance stays not logged in.
        if ((username != null) && (password != null)
            && (!"".equals(username)) && (!"".equals(password))) {
            String key = DIFCacheKeyGen.genUserKey(username, password);
            DIFCacheInterface difCache = DIFCache.getInstance();
            try {
                userData = (IMUser) difCache.getCache(DIFCache.USER_CACHE_NAME, key);
            } catch (DIFCacheException ce) {
                try {
                    // This is reached when the cache read fails. An LDAP failure is printed and
                    // leaves the user null rather than throwing.
                    userData = DIFModules.identityManager().user().getByLoginnameAndPassword(username, password);
                    difCache.useCache(DIFCache.USER_CACHE_NAME, key, userData);
                } catch (DIFCacheException e) {
                    throw new DIFException(e.getMessage(), e.getCause(), 1);
                } catch (LDAPOperationException e) {
                    e.printStackTrace();
                }
            }
        }
        setUserData(userData);
        if (tempGroups != null) {
            for (String groupId : tempGroups) {
                if (groupId != null) {
                    addTempGroup(groupId);
                }
            }
        }
    }

    /**
     * The group takes effect on the next getGroups call, because that call copies the temporary
     * groups in each time.
     */
    public void addTempGroup(String groupId) {
        IMGroup group = getGroupByName(groupId);
        if (group != null) {
            temporaryGroups.put(group.getGroupId(), group);
        }
    }

    /**
     * Returns an empty string, not null, when no user is logged in.
     */
    public String getEmailAddress() {
        if (isUserLogged()) {
            return userData.getEmailAddress();
        }
        return "";
    }

    /**
     * Get the related group to the group name
     * 
     * @param groupId the group identifier
     * 
     * @return the corresponding group or null if does not exist.
     */
    private IMGroup getGroupByName(String groupId) {
        // Stays null when the name matches nothing or the LDAP lookup fails, since that failure is
        // swallowed.
        IMGroup result = null;
        
        try {
            ArrayList<IMGroup> imGroups = DIFModules.identityManager().group().getByName(groupId);
            if (imGroups.size() > 0) {
                // The lookup may return several groups, and the last one whose name matches
                // ignoring case wins. For example, with "Admin" and "ADMIN" returned for "admin",
                // the later one is kept.
                for (IMGroup group: imGroups){
                    if (group.getName().equalsIgnoreCase(groupId)){
                        result = group;
                    }
                }
            }
        }
        catch (LDAPOperationException e) {}
        
        return result;
    }

    public Short getGroupId() {
        if (isUserLogged()) {
            return userData.getGroupId();
        }
        return null;
    }

    public Short getGroupIdentifier() {
    
        // The group is looked up once per instance by the user's main group id.
        if (userGroupData == null) {
            try {
                userGroupData = DIFModules.identityManager().group().getById(getGroupId());
            } catch (LDAPOperationException e) {
                e.printStackTrace();
            }
        }
        try {
            // If no user is logged in or the lookup failed, userGroupData is still null here. The
            // generic catch then turns that into a null result.
            return userGroupData.getIdentifier();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the ArrayList with the group identifications list
     * 
     * @return the group identification list
     * @throws DIFException
     */
    public ArrayList<Short> getGroups() throws DIFException {
        // A not-logged-in user gets an empty list, and temporary groups are then skipped too.
        ArrayList<Short> result = new ArrayList<Short>();
        if (isUserLogged()) {
            DIFCacheInterface difCache = DIFCache.getInstance();
            String key = DIFCacheKeyGen.genGroupKey(getId());
            try {
                result = (ArrayList<Short>) difCache.getCache(DIFCache.USER_GROUP_CACHE_NAME, key);
            } catch (DIFCacheException e1) {
                try {
                    // For each direct group, the group is kept if visible, then its ancestor chain
                    // is gathered. An ancestor chain whose own group is hidden is still kept whole
                    // when it holds any visible group. For example, a user in group 5 whose
                    // parents are 3 then root 1, with visible list [3], excludes 5, but the chain
                    // {3, 1} contains 3, so the result is {3, 1}.
                    ArrayList<Short> userGroups = DIFModules
                            .identityManager().user().getGroups(userData.getUserId());

                    HashMap<Short, IMGroup> groups = new HashMap<Short, IMGroup>();
                    for (Short groupId : userGroups) {
                        IMGroup imGroup = DIFModules.identityManager().
                            group().getById(groupId);
                        if (visibleGroups.size() <= 0 || visibleGroups.contains(groupId)) {
                            groups.put(groupId, imGroup);
                        }

                        // A fresh map per direct group keeps each ancestor chain separate, so the
                        // visibility test judges each chain on its own.
                        HashMap<Short, IMGroup> groupsToAdd = getParentGroups(
                                imGroup, new HashMap<Short, IMGroup>());

                        if (visibleGroups.size() <= 0 || visibleGroups.contains(groupId)) {
                            groups.putAll(groupsToAdd);
                        } else {
                            for (Short visibleGroup : visibleGroups) {
                                if (groupsToAdd.containsKey(visibleGroup)) {
                                    groups.putAll(groupsToAdd);
                                    break;
                                }
                            }
                        }
                    }

                    // The cached list holds the user's own groups only: the cache entry is shared
                    // by every instance of the user, and temporary groups belong to this one.
                    result = new ArrayList<Short>(groups.keySet());
                    difCache.useCache(DIFCache.USER_GROUP_CACHE_NAME, key, result);
                } catch (LDAPOperationException e) {
                    // Either failure aborts the whole build, so no partial list is cached.
                    throw new DIFException(e.getLocalizedMessage(), e.getCause(), 0);
                } catch (DIFCacheException e) {
                    throw new DIFException(e.getLocalizedMessage(), e.getCause(), 0);
                }    
            }
            // Temporary groups are added last and always included, whatever the visible list
            // says, to a copy so that the cached list stays as it is.
            if (!temporaryGroups.isEmpty()) {
                result = new ArrayList<Short>(result);
                for (Short groupId : temporaryGroups.keySet()) {
                    if (!result.contains(groupId)) {
                        result.add(groupId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets the user id
     * 
     * @return the user id
     */
    public Long getId() {
        // Returns null when not logged in. getGroups, getUserDetails and hasPermission build their
        // cache keys from this id.
        if (isUserLogged()) {
            return userData.getUserId();
        }
        return null;
    }

    public String getLogin() {
        if (isUserLogged()) {
            return userData.getLoginName();
        }
        return "";
    }

    public String getName() {
        if (isUserLogged()) {
            return userData.getUserName();
        }
        return "";
    }

    /**
     * Get the parent groups of a given group.
     * 
     * @param group
     * @param list
     * @return
     */
    private HashMap<Short, IMGroup> getParentGroups(IMGroup group, HashMap<Short, IMGroup> list)
            throws LDAPOperationException {
        // Walks up the parent chain until it reaches a root, or a parent already in the map. The
        // map is both the accumulator and the result, so the returned map holds every ancestor
        // found.
        HashMap<Short, IMGroup> result = new HashMap<Short, IMGroup>();
        if (!list.containsKey(group.getParentGroupId())) {
            // A root group has a null parent or is its own parent. The map is kept as the result,
            // and no parent is looked up.
            if ((group.getParentGroupId() == null)
                || (group.getGroupId().equals(group.getParentGroupId()))) {
                result = list;
            } else if (!list.containsKey(group.getParentGroupId())) {
                IMGroup parentGroup = DIFModules.identityManager().group()
                        .getById(group.getParentGroupId());
                // The parent is stored before recursing so the next level's containsKey check sees
                // it. This ends loops such as A to B to A. For example, group 7 with parent 4,
                // where 4 is its own parent, adds 4. The call on 4 then finds 4 present and
                // returns {4}.
                list.put(parentGroup.getGroupId(), parentGroup);
                result = getParentGroups(parentGroup, list);
            }
        } else {
            result = list;
        }
        return result;
    }

    /**
     * @return the serviceConfigurationOperations
     */
    public HashMap<String, ArrayList> getServiceConfigurationOperations() {
        // This is the live map itself. It is null until hasPermission or the setter fills it.
        return serviceConfigurationOperations;
    }

    /**
     * Gets the pretended user detail
     * 
     * @param name
     * @return
     */
    public String getUserDetail(String name) throws DIFException {
        // Returns null when the name is absent, including when no user is logged in and the
        // details map is empty.
        return getUserDetails().get(name);
    }

    /**
     * Gets the details of an user
     * 
     * @return
     */
    public HashMap<String, String> getUserDetails() {
        // Details come from the cache, or else from the identity manager. Preference attributes
        // are merged in after the details, so a preference overrides a detail with the same key.
        HashMap<String, String> result = new HashMap<String, String>();
        if (isUserLogged()) {
            DIFCacheInterface difCache = DIFCache.getInstance();
            String key = DIFCacheKeyGen.genDetailKey(getId());
            try {
                result = (HashMap<String, String>) difCache.getCache(DIFCache.DETAIL_CACHE_NAME,
                        key);
            } catch (DIFCacheException ce) {

                try {
                    for (IMUserDetail detail : DIFModules.identityManager()
                            .user().getDetails(getId())) {
                        result.put(detail.getKey(), detail.getValue());
                    }
                    
                    if (userPreferences != null) {
                        result.putAll(userPreferences.getAttributes());
                    }
                    
                    try {
                        // The merged map is cached, so preferences set later are not seen until
                        // the entry is removed, as reloadUser does. A failed store is only
                        // printed.
                        difCache.useCache(DIFCache.DETAIL_CACHE_NAME, key, result);
                    } catch (DIFCacheException e) {
                        e.printStackTrace();
                    }
                } catch (LDAPOperationException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    public List<String> getUserOperations(Short provider, Short application, Short media,
            String service, Short stage, Short config) throws DIFException {
        List<ServiceConfigurationOperationData> userCredents = null;

        try {
            ServiceSessionLocal serviceSessionLocal = ServiceSessionUtil.getLocalHome().create();
            // getGroups includes temporary groups, so operations granted through them count here.
            userCredents = serviceSessionLocal.getOperations(provider, application, media, service,
                    stage, config, getId(), getGroups());
        } catch (CreateException e) {
            e.printStackTrace();
        } catch (NamingException e) {
            e.printStackTrace();
        } catch (DIFModelException e) {
            e.printStackTrace();
        }

        // Each operation record is reduced to its name for hasOperation to match against.
        return DataTransform.mutateListData(userCredents,
                new Mutation<ServiceConfigurationOperationData, String>() {
                    public String mutate(ServiceConfigurationOperationData data) {
                        return data.getName();
                    }
                });
    }

    /**
     * Checks if the user belongs to the given group
     */
    public boolean hasGroup(Short groupId) {
        // Temporary groups count as membership. A failure to build the list answers false.
        try {
            ArrayList<Short> groups = getGroups();
            return (groups != null) && (groups.contains(groupId));
        } catch (DIFException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasOperation(final Short provider, final Short application, Short media,
            String service, Short stage, Short config, final String operation) throws DIFException {

        // A null operation is refused before any session bean is queried.
        if (operation == null) {
            return false;
        }

        List<String> userCredents = getUserOperations(provider, application, media, service, stage,
                config);

        // The match is exact and case-sensitive. The answer is true when filterFirst yields a
        // name.
        String oper = CollectionUtil.filterFirst(userCredents, new Filter<String>() {
            public boolean accept(String operToCheck) {
                return operToCheck.equals(operation);
            }
        });

        return (oper != null);
    }

    /**
     * Checks if the user has permission to access the service configuration
     * 
     * @throws DIFException
     */
    public boolean hasPermission(Integer serviceConfigurationId, Short config) throws DIFException {
        ArrayList servConfOperList = null;
        DIFCacheInterface difCache = DIFCache.getInstance();
        // The cache key comes from the user id, which is null when no user is logged in.
        String userServConfOper = DIFCacheKeyGen.genUserKey(getId());
        // The key is the service configuration id and the config, joined by a separator. For
        // example, id 12 with config 3 gives "12:3", and id 1 with config 23 gives "1:23".
        String serviceConfigurationKey = serviceConfigurationId.toString() + ":"
                                         + ((config == null) ? "" : config.toString());
        try {
            // The per-user map is loaded from the cache only once per instance. Later calls reuse
            // the in-memory map even if the cache entry changes. An instance with temporary groups
            // keeps a map of its own, as the cache entry is shared by every instance of the user.
            if (serviceConfigurationOperations == null) {
                serviceConfigurationOperations = temporaryGroups.isEmpty()
                        ? (HashMap) difCache.getCache(
                                DIFCache.SERVICECONFIGURATION_OPERATION_CACHE_NAME, userServConfOper)
                        : new HashMap<String, ArrayList>();
            }
        } catch (DIFCacheException e1) {
            // On a cache failure the map starts empty, so each key is fetched from the credential
            // bean again.
            serviceConfigurationOperations = new HashMap<String, ArrayList>();
        }
        try {
            // Public services are always allowed
            if (ServiceSessionBean.isServicePublic(serviceConfigurationId)) {
                return true;
            } else if (getId() == null) {
                return false;
            } else {
                // An empty list is stored too, so a denial is remembered as well as a grant.
                if (!serviceConfigurationOperations.containsKey(serviceConfigurationKey)) {
                    CredentialSessionLocal credentialSession = CredentialSessionUtil.getLocalHome()
                            .create();

                    // A non-null config selects the config-specific query. Without one, the
                    // general query runs, and its failures are logged with the parameters and
                    // rethrown as DIFException code 0.
                    if (config != null) {
                        servConfOperList = credentialSession.getUserConfigOperations(
                                serviceConfigurationId, config, getId(), getGroups());
                    } else {
                        try {
                            servConfOperList = credentialSession.getUserOperations(
                                    serviceConfigurationId, getId(), getGroups());
                        } catch (Exception e) {
                            DIFLogger.getLogger().info(
                                    "User operations paramaters: serviceConfigurationId ["
                                            + serviceConfigurationId + "] id [" + getId()
                                            + "] Groups [" + getGroups() + "]");
                            throw new DIFException(e.getMessage(), e.getCause(), 0);
                        }
                    }
                    // Stores the list under the combined key, then, with no temporary groups,
                    // writes the whole map back to the per-user cache entry, so every key for this
                    // user shares one cache value.
                    serviceConfigurationOperations.put(serviceConfigurationKey, servConfOperList);
                    if (temporaryGroups.isEmpty()) {
                        difCache.useCache(DIFCache.SERVICECONFIGURATION_OPERATION_CACHE_NAME,
                                userServConfOper, serviceConfigurationOperations);
                    }
                }
                // Permission is granted when the stored operation list for this key is non-empty.
                return (!getServiceConfigurationOperations().get(
                        serviceConfigurationKey).isEmpty());
            }
        } catch (CreateException e) {
            e.printStackTrace();
        } catch (NamingException e) {
            e.printStackTrace();
        } catch (FinderException e) {
            e.printStackTrace();
        } catch (DIFCacheException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks if the user has permission to access the given service
     * 
     * @throws DIFException
     */
    public boolean hasPermission(Short providerId, Short applicationId, Short mediaId,
            String serviceId, Short config) throws DIFException {
        // An application that is not registered is refused without looking up the service.
        boolean result = ApplicationRegistrationManager.isApplicationRegisterer(providerId,
                applicationId);

        if (result) {
            try {
                ServiceSessionLocal serviceSessionLocal = ServiceSessionUtil.getLocalHome().create();
                ServiceConfigurationData serviceConfigurationData = serviceSessionLocal
                        .getServiceConfiguration(providerId, applicationId, mediaId, serviceId);
                // The service configuration found for the provider, application, media and service
                // ids is reduced to its id, and the check is handed to the other hasPermission.
                Integer serviceConfigurationId = serviceConfigurationData
                        .getServiceConfigurationId();
                result = this.hasPermission(serviceConfigurationId, config);
            } catch (NamingException e) {
                e.printStackTrace();
                result = false;
            } catch (FinderException e) {
                e.printStackTrace();
                result = false;
            } catch (CreateException e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * Verifies if the user is suspended
     * 
     * @return
     */
    public boolean isSuspended() {
        if (isUserLogged()) {
            Boolean suspension = userData.getSuspension();
            // A null suspension flag counts as not suspended.
            return suspension != null ? suspension.booleanValue() : false;
        }
        return false;
    }

    /**
     * Verifies if the user is already logged in
     * 
     * @return
     */
    public boolean isUserLogged() {
        return userData != null;

    }

    /**
     * Reloads the user data and clears the related cache entries
     */
    public void reloadUser() throws DIFException {
        // The user is reloaded by id. An LDAP failure throws before any cache entry is removed, so
        // the old data stays in place.
        if (isUserLogged()) {
            try {
                // reloads the user information
                userData = DIFModules.identityManager().user()
                        .getById(userData.getUserId());
            } catch (LDAPOperationException e) {
                throw new DIFException(e.getLocalizedMessage(), e.getCause(), 0);
            }
            DIFCacheInterface difCache = DIFCache.getInstance();
            try {
                // Cache entries are removed only after the user data reloads, the login/password
                // keyed user entries included. Removal failures are ignored.
                new DIFUserCache(getId()).cleanUserCache();
            } catch (Exception e) {

            }
            try {
                // Removing the detail and group entries makes the next getUserDetails or getGroups
                // call rebuild them. This instance's own operation map and userGroupData are not
                // cleared.
                difCache.remove(DIFCache.DETAIL_CACHE_NAME, DIFCacheKeyGen.genDetailKey(getId()));
            } catch (Exception e) {

            }
            try {
                difCache.remove(DIFCache.USER_GROUP_CACHE_NAME,
                        DIFCacheKeyGen.genGroupKey(getId()));
            } catch (Exception e) {

            }
        }
    }

    /**
     * @param groupId the group id
     */
    public void removeTempGroup(String groupId) {
        // A name that resolves to no group changes nothing.
        IMGroup group = getGroupByName(groupId);
        if (group != null) {
            temporaryGroups.remove(group.getGroupId());
        }
    }

    /**
     * Does nothing.
     */
    public void setGroupIdPreference(Short groupIdPreference) {
    }

    /**
     * User Service Configuration Operations
     * 
     * @param serviceConfigurationOperations the operations per service configuration
     */
    public void setServiceConfigurationOperations(HashMap<String, ArrayList> serviceConfigurationOperations) {
        // hasPermission loads from the cache only while this map is null. Setting a map here
        // therefore bypasses the cache, and setting null makes the next check load it again.
        this.serviceConfigurationOperations = serviceConfigurationOperations;
    }

    /**
     * Saves user data into instance variable
     * 
     * @param userData
     */
    private void setUserData(IMUser userData) {
        this.userData = userData;
    }

    public void setUserPreferences(UserPreferences userPreferences) {
        // Preferences are merged into details only when the details are next built from the
        // identity manager, not when they are served from the cache.
        this.userPreferences = userPreferences;
    }
}
