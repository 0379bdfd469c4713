package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.base.access.Privilege;
import biz.raldanix.base.access.Role;
import biz.raldanix.base.access.User;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.comparator.ArrayFirstIndexComparator;

import com.caucho.http.security.PasswordDigest;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.apache.struts.util.MessageResources;

public class UserForm extends Viewbean {

	private static final long serialVersionUID = -7550644464860002201L;

	protected static Log logger = LogFactory.getLog(UserForm.class);

	private FormFile sigFile;
	private ByteArrayOutputStream sigBAOS;

	private String oldPassword;
	private String newPassword;
	private String passwordAgain;
	/**
	 * Roles currently assigned to the persistent user.
	 */
	private Collection userRoles = new ArrayList();

	private long[] availableRoles = {};
	/**
	 * Roles selected from the available roles.
	 */
	private long[] assignedRoles = {};

	/**
	 * used to build digest string
	 */
	private static String DIGEST_REALM_SALT = "resin";

	/**
	 * Map containing all privileges.
	 */
	private Map<String, Privilege> privilegesMap = new LinkedHashMap<String, Privilege>();
	/**
	 * Map containing the status of all privileges.
	 * 
	 * use: <html:checkbox property=
	 *   "privilegesStatusMap(privilegeKey)" value="true"/>
	 * in the jsp.
	 */
	private Map<String, Boolean> privilegesStatusMap;

	/**
	 * Used when populating the model to decide whether roles and privileges
	 * may be modified.
	 */
	private String roleManagementPrivilege;

	// --- METHODS

	public UserForm() {
		super(User.class.getName());
		setLazyMembers(new String[] { "roles", "privileges" });
	}

	/**
	 * Gets a map containing the possible operations that can be done on a User
	 * bean and the corresponding permission key that must be checked.
	 */
	@Override
	public Map<String, String> getSecurityMap() {
		Map map = new HashMap();

		map.put("create", "security.access.user.create");
		map.put("read", "security.access.user.read");
		map.put("update", "security.access.user.update");
		map.put("delete", "security.access.user.delete");
		map.put("incinerate", "security.access.user.incinerate");
		map.put("changePassword", "security.access.user.changePassword");
		map.put("management", "security.access.user.management");
		map.put("roleManagement", "security.access.user.roleManagement");
		map.put("display signature", "security.access.user.signature.display");
		map.put("add signature", "security.access.user.signature.allocate");

		return map;
	}

	public void setBean(User bean) {
		this.setDatabean(bean);
	}

	public User getBean() {
		return (User) this.getDatabean();
	}

	@Override
	public String getBeanDescription() {
		return this.getBean() == null ? null : this.getBean().getName();
	}

	/**
	 * @param oldPassword
	 *            The oldPassword to set.
	 */
	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	/**
	 * @return Returns the oldPassword.
	 */
	public String getOldPassword() {
		return oldPassword;
	}

	/**
	 * @param newPassword
	 *            The newPassword to set.
	 */
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	/**
	 * @return Returns the newPassword.
	 */
	public String getNewPassword() {
		return newPassword;
	}

	/**
	 * @param passwordAgain
	 *            The passwordAgain to set.
	 */
	public void setPasswordAgain(String passwordAgain) {
		this.passwordAgain = passwordAgain;
	}

	/**
	 * @return Returns the passwordAgain.
	 */
	public String getPasswordAgain() {
		return passwordAgain;
	}

	public void setRoleManagementPrivilege(String roleManagementPrivilege) {
		this.roleManagementPrivilege = roleManagementPrivilege;
	}

	public String getRoleManagementPrivilege() {
		return roleManagementPrivilege;
	}

	/**
	 * @param userRoles
	 *            The userRoles to set.
	 */
	public void setUserRoles(Collection userRoles) {
		this.userRoles = userRoles;
	}

	/**
	 * @return Returns the userRoles.
	 */
	public Collection getUserRoles() {
		return userRoles;
	}

	/**
	 * @param availableRoles
	 *            The availableRoles to set.
	 */
	public void setAvailableRoles(long[] availableRoles) {
		this.availableRoles = availableRoles;
	}

	/**
	 * @return Returns the availableRoles.
	 */
	public long[] getAvailableRoles() {
		return availableRoles;
	}

	/**
	 * @param assignedRoles
	 *            The assignedRoles to set.
	 */
	public void setAssignedRoles(long[] assignedRoles) {
		this.assignedRoles = assignedRoles;
	}

	/**
	 * @return Returns the assignedRoles.
	 */
	public long[] getAssignedRoles() {
		return assignedRoles;
	}

	/**
	 * The roles not already assigned to the user.
	 */
	public List getUnAssignedRoles() {

		User user = (User) this.getDatabean();

		Collection allRoles = new ArrayList();
		DAOProxy dao = this.getDAO();
		dao.setJbClass(Role.class);
		try {
			allRoles = dao.getObjects();
		} catch (Exception e) {
			logger.error("getUnAssignedRoles", e);
		}

		if (user.getKey() < 1 && user.getRoles() == null)
			return new ArrayList(allRoles);

		Collection assigned = user.getRoles();
		List unassigned = new ArrayList();
		if (assigned != null) {
			for (Iterator all = allRoles.iterator(); all.hasNext();) {
				Role role = (Role) all.next();
				boolean assignedRole = false;
				for (Iterator itr = assigned.iterator(); itr.hasNext();) {
					Role assg = (Role) itr.next();
					if (role.getKey().equals(assg.getKey())) {
						assignedRole = true;
						break;
					}
				}
				if (!assignedRole) unassigned.add(role);
			}
		} else {
			unassigned.addAll(allRoles);
		}
		return unassigned;
	}

	/**
	 * Gets the roles not among the assigned roles, but in the persistent user
	 * object's current collection of assigned roles. The not among the assigned
	 * roles collection is made up of all roles where the roles key is not
	 * between all assgined role keys. This can include roles that no longer
	 * exists in the database (deleted).
	 */
	public List<Role> getRemovedRoles() {
		Iterator iter = this.userRoles.iterator();
		List<Role> removedRoles = new ArrayList<Role>();
		logger.debug("getRemovedRoles(): entering");

		while (iter.hasNext()) {
			logger.debug("getRemovedRoles(): iterating through user roles");
			Role role = (Role) iter.next();
			boolean include = false;
			for (long assgKey : this.assignedRoles) {
				if (role.getKey().longValue() == assgKey) {
					include = true;
					break;
				}
			}
			if (!include) removedRoles.add(role);
		}

		return removedRoles;
	}

	/**
	 * Gets a collection of keys of the roles not already added to the
	 * persistent user object's collection of roles. Will be used to load
	 * actual role objects that can be added to the user bean.
	 */
	public Long[] getAddedRoleKeys() {
		Long[] tmp = {};
		if (this.assignedRoles != null && this.assignedRoles.length > 0) {
			Long[] tmp2 = new Long[this.assignedRoles.length];
			int index = 0;
			for (long assgRoleKey : this.assignedRoles) {
				boolean include = false;
				// assume the userRoles collection is not null
				for (Role role : (Collection<Role>) this.userRoles) {
					if (role.getKey().longValue() == assgRoleKey) {
						include = true;
						break;
					}
				}
				if (!include) {
					tmp2[index] = assgRoleKey;
					index++;
				}
			}
			tmp = new Long[index];
			System.arraycopy(tmp2, 0, tmp, 0, index);
		}
		return tmp;
	}

	/**
	 * Returns roles to be added to the persistent user.
	 */
	public Collection<Role> getAddedRoles() {
		Collection<Role> addedRoles = null;
		Long[] addedRoleKeys = this.getAddedRoleKeys();
		if (addedRoleKeys != null && addedRoleKeys.length > 0) {
			DAOProxy dao = this.getDAO();
			dao.setJbClass(Role.class);
			addedRoles = dao.load(addedRoleKeys);
		}
		return addedRoles;
	}

	/**
	 * @return Returns the privilegesMap.
	 */
	public Map<String, Privilege> getPrivilegesMap() {
		return privilegesMap;
	}

	/**
	 * @param privilegesMap The privilegesMap to set.
	 */
	public void setPrivilegesMap(Map<String, Privilege> privilegesMap) {
		this.privilegesMap = privilegesMap;
	}

	/**
	 * @return the privilegesStatusMap
	 */
	public Map<String, Boolean> getPrivilegesStatusMap() {
		return privilegesStatusMap;
	}

	/**
	 * @param privilegesStatusMap
	 *            the privilegesStatusMap to set
	 */
	public void setPrivilegesStatusMap(Map<String, Boolean> privilegesStatusMap) {
		this.privilegesStatusMap = privilegesStatusMap;
	}

	public void setPrivilegeStatus(String key, boolean status) {
		if (this.getPrivilegesStatusMap() == null)
			this.setPrivilegesStatusMap(new HashMap<String, Boolean>());
		this.getPrivilegesStatusMap().put(key, status);
	}

	public boolean getPrivilegeStatus(String key) {
		return this.privilegesStatusMap != null
			   && this.privilegesStatusMap.get(key).booleanValue();
	}

	/**
	 * Replaces the password in the user bean if all the requirements are met,
	 * that is the provided oldPassword matches the persistent password of the
	 * user bean and newPassword and passwordAgain match.
	 */
	public ActionMessages replacePassword() {
		ActionMessages messages = new ActionMessages();

		User user = this.getBean();

		try {
			PasswordDigest digest = new PasswordDigest();
			if (!isBlank(this.oldPassword)) {

				String hashedOldPass = digest.getPasswordDigest(user.getName(),
						this.oldPassword, DIGEST_REALM_SALT);

				if (!user.getPassword().equals(hashedOldPass)) {
					messages.add("oldPassword", new ActionMessage(
							"error.password.incorrect"));
				}
			} else {
				messages.add("oldPassword", new ActionMessage("error.required"));
			}

			if (!messages.isEmpty()) return messages;

			// compare newPassword and passwordAgain
			if (isBlank(this.newPassword) || isBlank(this.passwordAgain)) {
				if (isBlank(this.newPassword)) {
					messages.add("newPassword", new ActionMessage(
							"error.required"));
				}
				if (isBlank(this.passwordAgain)) {
					messages.add("passwordAgain", new ActionMessage(
							"error.required"));
				}
			} else { // both password fields are filled in
				if (!passwordAgain.equals(newPassword)) {
					messages.add("newPassword", new ActionMessage(
							"error.password.nomatch"));
					messages.add("passwordAgain", new ActionMessage(
							"error.password.nomatch"));
				} else if (newPassword.length() < 6) {
					messages.add("newPassword", new ActionMessage(
							"error.password.length"));
				} else if (newPassword.equals(oldPassword)) {
					messages.add("newPassword", new ActionMessage(
							"error.password.unchanged"));
				}
			}

			if (messages.isEmpty()) {
				digest.setAlgorithm("MD5");
				digest.setFormat("base64");
				user.setPassword(digest.getPasswordDigest(user.getName(),
						newPassword, DIGEST_REALM_SALT));
			}
		} catch (ServletException e) {
			logger.error("Errors found:", e);
			messages.add("statusMessages", new ActionMessage(
					"error.user.change-password"));
		} catch (Exception e) {
			logger.error("Error replacing password", e);
			messages.add("statusMessages", new ActionMessage(
					"error.user.change-password"));
		}
		return messages;
	}

	public FormFile getSigFile() {
		return sigFile;
	}

	public void setSigFile(FormFile sigFile) {
		this.sigFile = sigFile;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		if (this.privilegesStatusMap != null) {
			for (Iterator i = this.privilegesStatusMap.entrySet().iterator(); i
				.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				e.setValue(Boolean.FALSE);
			}
		}
	}

	@Override
	public void initialize() throws Exception {
		super.initialize();

		this.userRoles = new ArrayList();
		this.availableRoles = new long[0];
		this.assignedRoles = new long[0];

		this.privilegesMap = null;
		this.privilegesStatusMap = null;

		this.oldPassword = null;
		this.newPassword = null;
		this.passwordAgain = null;
	}

	/**
	 * Get a DAOProxy from the container referencing the associated bean or its
	 * collection.
	 */
	@Override
	public DAOProxy getDAO() {
		DAOProxy dao = super.getDAO();
		dao.enableAuthenticator();
		return dao;
	}

	/**
	 * Populate the UserForm instance after data have been read from its bean.
	 */
	@Override
	public void populateView(Databean bean, HttpServletRequest request)
		throws Exception {

		super.populateView(bean, request);

		this.sigBAOS = null;
		this.sigFile = null;

		this.userRoles = ((User) bean).getRoles();

		// initialize privilegesMap and privilegesStatusMap
		this.constructPrivilegesMap();
	}

	@SuppressWarnings("unchecked")
	public void constructPrivilegesMap() {
		logger.debug("constructPrivilegesMap(): begin");

		List<Object[]> list;
		Collection<Privilege> privileges;
		String localizedDescription = null;

		DAOProxy dao = this.getDAO();
		dao.setJbClass(Privilege.class);
		privileges = dao.getObjects();

		if (privileges != null && !privileges.isEmpty()) {
			User user = this.getBean();
			Locale locale = this.getLocale();
			if (locale == null) locale = new Locale("fr", "FR");
			MessageResources resources = (MessageResources) this.getServlet()
				.getServletContext().getAttribute("resources.SecurityPrivileges");

			list = new ArrayList<Object[]>();
			for (Privilege privilege : privileges) {

				localizedDescription = null;
				try {
					localizedDescription = resources.getMessage(locale,
							privilege.getDescription());
				} catch (Exception noResource) {
					logger.debug(
							MessageFormat
								.format(
										"constructPrivilegesMap(): Privilege not found in Resource bundle: {0}",
										privilege.getDescription()),
							noResource);
				}
				if (isBlank(localizedDescription)) {
					localizedDescription = privilege.getDescription();
				}
				list.add(new Object[] {
						localizedDescription,
						privilege,
						isBlank(privilege.getGrouping()) ? "_".concat(localizedDescription)
								: privilege.getGrouping().concat(localizedDescription) });
			}

			// initialize privilegesStatusMap and privilegesMap
			this.privilegesStatusMap = new HashMap<String, Boolean>();
			this.privilegesMap = new LinkedHashMap<String, Privilege>();

			// sort the list
			Collections.sort(list, new ArrayFirstIndexComparator(2));

			// iterate through sorted list and populate privilegesMap
			for (Object[] pivilegeinfo : list) {
				localizedDescription = (String) pivilegeinfo[0];
				Privilege privilege = (Privilege) pivilegeinfo[1];

				// if user contains privilege then beans privilege
				// of the same key is added to the map else add a detached
				// privilege (subject to addition to user privilege list).
				// if user has the privilege thru roles but the privilege
				// is not explicitly assigned, then add a non-persistent
				// privilege object.
				if (user.contains(privilege)) { // user contains privilege
					this.privilegesMap.put(localizedDescription, privilege);
					this.privilegesStatusMap.put(privilege.getKey().toString(),
							Boolean.TRUE);
				} else if (user.has(privilege)) { // user has privilege thru
					// associated roles
					// the below privilege will not be included in the user
					// object as a
					// constituent. we'll simply create an new object for
					// display.
					Privilege displayPrivilege = new Privilege();
					displayPrivilege.setKey(privilege.getKey());
					displayPrivilege.setGrouping(privilege.getGrouping());
					this.privilegesMap.put(localizedDescription,
							displayPrivilege);
					this.privilegesStatusMap.put(privilege.getKey().toString(),
							Boolean.TRUE);
				} else { // user does not have the privilege
					this.privilegesMap.put(localizedDescription, privilege);
					this.privilegesStatusMap.put(privilege.getKey().toString(),
							Boolean.FALSE);
				}
			}
		}

		logger.debug("constructPrivilegesMap(): end.");
	}

	public Map<String, Map<String, Privilege>> getPrivilegeMapGroupings() {
		Map<String, Map<String, Privilege>> groupMap = new LinkedHashMap<String, Map<String, Privilege>>();
		if (this.privilegesMap != null) {

			Map<String, Privilege> map;
			String grouping;
			Object pvlKey = null, pvlVal = null;
			for (Map.Entry e : this.privilegesMap.entrySet()) {
				grouping = isBlank(((Privilege) e.getValue()).getGrouping()) ? "*"
						: ((Privilege) e.getValue()).getGrouping();
				if (groupMap.containsKey(grouping)) {
					map = groupMap.get(grouping);
				} else {
					map = new LinkedHashMap<String, Privilege>();
					groupMap.put(grouping, map);
				}
				map.put((String) e.getKey(), (Privilege) e.getValue());
			}
		}
		return groupMap;
	}

	/**
	 * Transfer data from the web form of a user bean to the bean prior to
	 * update.
	 * 
	 * Note in this method we do not access the values of (or attempt to copy
	 * the bean properties to) the form properties 'roles' and 'privileges'.
	 * Instead, we use the available and assigned roles lists (for roles), and
	 * the Map-ped privileges here.
	 * 
	 * @see biz.raldanix.web.forms.UserForm#fillRolesAndPrivileges
	 */
	@Override
	public void populateModel(HttpServletRequest request, ActionMessages messages)
		throws Exception {

		User user = (User) getDatabean();

		logger.debug(">populateModel(): populating..");
		user.setName(stripBlanks((String) getProperty("name")));
		user.setFirstName(stripBlanks((String) getProperty("firstName")));
		user.setMiddleName(stripBlanks((String) getProperty("middleName")));
		user.setLastName(stripBlanks((String) getProperty("lastName")));
		user.setEmail(stripBlanks((String) getProperty("email")));
		user.setTitle(stripBlanks((String) getProperty("title")));
		user.setNote(stripBlanks((String) getProperty("note")));

		// set preferredLanguage if it is not blank, else unset (null) the
		// preferredLanguage property of the user bean.
		Object locale = getProperty("preferredLanguage");
		if (locale != null && !isBlank((String) locale)) {
			user.setPreferredLanguage((String) locale);
		} else {
			user.setPreferredLanguage(null);
		}

		user.setGroupName(stripBlanks((String) getProperty("groupName")));

		logger.debug(">populateModel(): populating....");
		String password = stripBlanks((String) getProperty("password"));
		if (!isBlank(password) && password.equals(passwordAgain)) {
			PasswordDigest digest = new PasswordDigest();
			digest.setAlgorithm("MD5");
			digest.setFormat("base64");
			password = digest.getPasswordDigest(user.getName(), password,
					DIGEST_REALM_SALT);

			user.setPassword(password);
		}

		if (this.sigFile != null && !isBlank(this.sigFile.getFileName()))
			user.setSignatureFilename(sigFile.getFileName());
		if (this.sigBAOS != null) {
			user.setSignature(this.sigBAOS.toByteArray());
			this.sigBAOS.close();
		}
		if (this.sigFile != null) this.sigFile.destroy();

		// handles roles and privileges
		fillRolesAndPrivileges();

		logger.debug(">populateModel(): User bean populated");
	}

	private void fillRolesAndPrivileges() {

		// update only if roleManagementPrivilege matches the
		// roleManagement security property
		if (isBlank(roleManagementPrivilege)
			|| !roleManagementPrivilege
				.equals(getSecurityProperty("roleManagement"))) {
			logger
				.debug(">fillRolesAndPrivileges(): Roles and privileges will not be modified");
			return;
		}

		Collection<Role> addedRoles;

		User user = this.getBean();
		logger.debug(">fillRolesAndPrivileges(): initial roles count: "
				+ (user.getRoles() == null ? 0 : user.getRoles().size()));

		// remove deselected roles from persistent user
		List<Role> removedRoles = getRemovedRoles();
		if (removedRoles != null && !removedRoles.isEmpty()) {

			Iterator<Role> userRoleIter = user.getRoles().iterator();
			while (userRoleIter.hasNext()) {
				Role role = userRoleIter.next();
				for (Role not : removedRoles) {
					if (role.sameAs(not)) {
						userRoleIter.remove();
						break;
					}
				}
			}
		}

		// add newly selected roles
		logger.debug(">fillRolesAndPrivileges(): populating........");
		addedRoles = this.getAddedRoles();
		if (addedRoles != null && !addedRoles.isEmpty()) {
			for (Role role : addedRoles) {
				user.insertRole(role);
			}
		}

		logger.debug(">fillRolesAndPrivileges(): new roles count: "
				+ (user.getRoles() == null ? 0 : user.getRoles().size()));

		// fill privileges
		if (this.privilegesStatusMap != null && this.privilegesMap != null) {

			DAOProxy dao = this.getDAO();
			dao.setJbClass(Privilege.class);
			Privilege privilege, tempPrivilege;
			for (Map.Entry<String, Privilege> e : this.privilegesMap
				.entrySet()) {
				tempPrivilege = e.getValue();
				if (tempPrivilege == null
						|| isBlank(tempPrivilege.getDescription())) continue;

				if (this.privilegesStatusMap.containsKey(tempPrivilege
					.getKey().toString())
						&& this.privilegesStatusMap.get(
								tempPrivilege.getKey().toString())
							.booleanValue()
						&& // privilege added
						!user.has(tempPrivilege)) {

					logger.debug(MessageFormat.format(
							"-> NEW PRIVILEGE: {0}", tempPrivilege
								.getDescription()));
					user.insertPrivilege((Privilege) dao.load(tempPrivilege
							.getKey()));

				} else if (this.privilegesStatusMap.containsKey(tempPrivilege
							.getKey().toString()) &&
						this.privilegesStatusMap.get(
								tempPrivilege.getKey().toString())
							.booleanValue() == false &&
						  // privilege removed
						user.contains(tempPrivilege)) {

					logger.debug(MessageFormat.format(
							"-> REMOVING PRIVILEGE: {0}", tempPrivilege
								.getDescription()));
					privilege = (Privilege) dao.load(tempPrivilege.getKey());
					user.getPrivileges().remove(privilege);
				}
			}
			logger
				.debug("-:Size of user.getPrivileges(): "
						.concat(user.getPrivileges() == null ? "0"
								: String.valueOf(user.getPrivileges().size())));
		}
	}

	@Override
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		if (isBlank((String) getProperty("name"))) {
			errors.add("property(name)", new ActionMessage("error.required"));
		} else if (!((String) getProperty("name"))
			.matches("^[-a-zA-Z0-9]{4,12}$")) {
			errors.add("property(name)", new ActionMessage(
					"error.username.format"));
		}

		String tmpStr = (String) getProperty("lastName");
		if (isBlank(tmpStr)) {
			errors.add("property(lastName)", new ActionMessage(
					"error.required"));
		} else if (tmpStr.length() > 50) {
			errors.add("property(lastName)", new ActionMessage(
					"error.field.length"));
		}

		tmpStr = (String) getProperty("firstName");
		if (isBlank(tmpStr)) {
			errors.add("property(firstName)", new ActionMessage(
					"error.required"));
		} else if (tmpStr.length() > 50) {
			errors.add("property(firstName)", new ActionMessage(
					"error.field.length"));
		}

		if (!getDatabean().isPersistent()) {
			if (isBlank((String) getProperty("password"))) {
				errors.add("property(password)", new ActionMessage(
						"error.required"));
			}
			if (isBlank(passwordAgain)) {
				errors.add("passwordAgain", new ActionMessage("error.required"));
			}
		}
		// compare password and passwordAgain
		if (!isBlank((String) getProperty("password")) && !isBlank(passwordAgain)) {
			if (!passwordAgain.equals(getProperty("password"))) {
				errors.add("property(password)", new ActionMessage(
						"error.password.nomatch"));
				errors.add("passwordAgain", new ActionMessage(
						"error.password.nomatch"));
			}
			if (((CharSequence) getProperty("password")).length() < 6) {
				errors.add("property(password)", new ActionMessage(
						"error.password.length"));
			}
		} else if (!isBlank((String) getProperty("password")) && isBlank(passwordAgain)) {
			errors.add("property(password)", new ActionMessage("error.required"));
		} else if (isBlank((String) getProperty("password")) && !isBlank(passwordAgain)) {
			errors.add("passwordAgain", new ActionMessage("error.required"));
		}

		validateSigFile(errors);

		return errors;
	}

	private void validateSigFile(ActionMessages errors) {

		// only validate if this form is being used from the user
		// entry/updating page, where the file form field is present.
		if (this.sigFile != null && !isBlank(this.sigFile.getFileName())) {

			if (!sigFile.getFileName().matches("^.+\\.(jpg|png|gif)$")) {
				errors.add("sigFileData", new ActionMessage(
						"error.report.file.type"));
			} else {
				sigBAOS = new ByteArrayOutputStream();
				ViewUtils.retrieveBytes(sigFile, sigBAOS, errors);
			}
		}
	}
}
