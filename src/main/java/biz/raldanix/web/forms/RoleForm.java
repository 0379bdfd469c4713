/*
 * Backs the role edit form. It builds a display map of every privilege, keyed by a localized label
 * and kept in grouping-then-label order, plus a checkbox status map keyed by each privilege's key
 * string. The flow is: populateView builds both maps, reset clears every checkbox to false before
 * request parameters are applied, and populateModel copies the name fields and adds or removes
 * privileges on the role according to the checkboxes. initialize drops both maps, so they stay
 * null until the next populateView. getPrivilegeMapGroupings regroups the display map for the
 * view.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.base.access.Privilege;
import biz.raldanix.base.access.Role;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.comparator.ArrayFirstIndexComparator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;

public class RoleForm extends Viewbean {
	protected static Log logger = LogFactory.getLog(RoleForm.class);
	/**
	 * Cached after the first successful lookup; if the servlet context has no messages attribute
	 * it stays null, and later calls look again.
	 */
	private MessageResources i18n;
	
	/**
	 * Keyed by label. Two privileges with the same label share one entry: the later one replaces
	 * the value but keeps the first one's position.
	 */
	private Map<String, Privilege>  privilegesMap;
	//key is the privilege key, value is the checkbox status
	private Map<String, Boolean> privilegesStatusMap;
	
	public RoleForm() {
		super(Role.class.getName());
		setLazyMembers(new String[] {"privileges"});
	}
	
	@Override 
	public Map<String, String> getSecurityMap() {
		// A new map is built on each call. It maps each operation name to the privilege key that
		// guards it.
		Map<String, String> securityMap=new HashMap<String, String>();
		securityMap.put("create", "security.access.role.create");
		securityMap.put("read", "security.access.role.read");
		securityMap.put("update", "security.access.role.update");
		securityMap.put("delete", "security.access.role.delete");
		securityMap.put("incinerate", "security.access.role.incinerate");
		return securityMap;
	}
	
	@Override
	public MessageResources loadResources() {
        if (i18n!=null) {
            return i18n;
        }
        Object res=getServlet().getServletContext().getAttribute(Globals.MESSAGES_KEY);
        if (res != null) {
            i18n=(MessageResources) res;
        }
        return i18n;
	}
	
	public void setBean(Role role) {
		setDatabean(role);
	}
	
	public Role getBean() {
		return (Role)getDatabean();
	}
	
	@Override
	public String getBeanDescription() {
		return getBean()==null?null:getBean().getName();
	}
	
	public Map<String, Privilege> getPrivilegesMap() {
		return privilegesMap;
	}

	/**
	 * @param privilegesMap the privilegesMap to set
	 */
	public void setPrivilegesMap(Map<String, Privilege> privilegesMap) {
		this.privilegesMap = privilegesMap;
	}

	public Map<String, Boolean> getPrivilegesStatusMap() {
		return privilegesStatusMap;
	}

	public void setPrivilegesStatusMap(Map<String, Boolean> privilegesStatusMap) {
		this.privilegesStatusMap = privilegesStatusMap;
	}
	
	public void setPrivilegeStatus(String key, boolean status) {
		// The map is created lazily, so checkbox values bound before populateView are still
		// recorded.
		if (getPrivilegesStatusMap() == null)
			setPrivilegesStatusMap(new HashMap<String, Boolean>());
		getPrivilegesStatusMap().put(key, status);
	}
	
	public boolean getPrivilegeStatus(String key) {
		// Returns false while the map is null. Once the map exists, the key must be in it, or
		// unboxing the null lookup throws NullPointerException.
		return privilegesStatusMap!=null && privilegesStatusMap.get(key).booleanValue();
	}
	
	/**
	 * We enable the authenticator
	 * to verify security privileges.
	 * 
	 * @see biz.raldanix.web.forms.Viewbean#getDAO()
	 */
	@Override
	public DAOProxy getDAO() {
		DAOProxy dao=super.getDAO();
		// The authenticator is enabled on each DAO returned here, including the ones that load and
		// change privileges below.
		dao.enableAuthenticator();
		return dao;
	}
	
	/**
	 * Resets all the privilege checkboxes to false.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		// Browsers send nothing for an unchecked checkbox. Setting every value to false before
		// Struts binds the request lets a cleared box end up false; the keys themselves are kept.
		if (privilegesStatusMap!=null) {
			for (Entry<String, Boolean> entry : privilegesStatusMap.entrySet()) {
				entry.setValue(false);
			}
		}		
	}
	
	@Override
	public void initialize() throws Exception {
		super.initialize();
		// With both maps null, getPrivilegeStatus returns false and populateModel skips privilege
		// changes until constructPrivilegesMap runs again.
		privilegesMap=null;
		privilegesStatusMap=null;
	}
	
	@Override
	public void populateView(Databean databean, HttpServletRequest request) throws Exception {
		super.populateView(databean, request);
		constructPrivilegesMap();
	}
	
	/**
	 * 
	 * @return a Map that has for keys the grouping in String format, and for value the corresponding
	 * new Map of privileges ordinarily used in the constructPrivilegesMap
	 */
	public Map<String, Map<String, Privilege>> getPrivilegeMapGroupings() {
		// Insertion order keeps groupings in the order they first appear in privilegesMap. For
		// example, A("x"), B(blank), C("x") gives {"x":{A,C}, "*":{B}}.
		Map<String, Map<String, Privilege>> output = new LinkedHashMap<String, Map<String, Privilege>> ();
		
		if (privilegesMap != null) {
			//Follow the keys in the privilege and respect order
			String grouping = null;
			Map<String, Privilege> currentGroupMap = null;
			for (Entry<String, Privilege> entry : privilegesMap.entrySet()) {
				// A blank grouping is gathered under "*".
				grouping = isBlank(entry.getValue().getGrouping()) ? "*" : entry.getValue().getGrouping();
				if (output.containsKey(grouping)) {
					currentGroupMap = output.get(grouping);
				} else {
					currentGroupMap = new LinkedHashMap<String, Privilege> ();
					output.put(grouping, currentGroupMap);
				}
				currentGroupMap.put(entry.getKey(), entry.getValue());
			}
		}
		
		return output;
	}
	
	/**
	 * Builds the privilegesMap, sorted by grouping and label, and the
	 * privilegesStatusMap holding the role's current privileges.
	 */
	@SuppressWarnings("unchecked")
	public void constructPrivilegesMap() {
		try {
			logger.debug("constructPrivilegesMap(): begin...");
			
			DAOProxy dao=getDAO();
			// The DAO is switched to the Privilege class so that getObjects returns the privilege
			// list.
			dao.setJbClass(Privilege.class);
			Collection<Privilege> allPrivileges = (Collection<Privilege>) dao.getObjects();
			// If there are no privileges, both maps are left as they were, which is null after
			// initialize.
			if (allPrivileges != null && !allPrivileges.isEmpty()) {
				Role role=getBean();
				
				Locale locale=getLocale();
		        // Falls back to French when the form has no locale.
		        if (locale==null) {
		            locale=new Locale("fr", "FR");
		        }
		        
		        // If this attribute is missing, messageResources is null. The getMessage call
		        // below then throws, is caught, and the label falls back to the description.
		        MessageResources messageResources = (MessageResources) getServlet()
						.getServletContext()
						.getAttribute("resources.SecurityPrivileges");
				
				String key = null;
				// Each entry holds the label, the privilege, and a sort string. The sort string is
				// the grouping followed by the label, or "_" followed by the label when the
				// grouping is blank. For example, grouping "adm" with label "Edit" gives
				// "admEdit", and no grouping with label "View" gives "_View".
				List<Object[]> allPrivilegesList = new ArrayList<Object[]> ();
				for (Privilege p : allPrivileges) {
					try {
						key = messageResources.getMessage(locale, p.getDescription());
					} catch (Exception e) {
						key = null;
						logger.debug("constructPrivilegesMap(): Privilege not found in Resource bundle: " + p.getDescription(), e);
					}
					
					if (isBlank(key)) {
						key = p.getDescription();
					}
					
					//1: key
					//2: privilege
					//3: grouping + key, used for sorting
					allPrivilegesList.add(new Object[] {key, p, isBlank(p.getGrouping()) ? "_".concat(key) : p.getGrouping().concat(key)});
				}

				//build the privilegesStatusMap and privilegesMap
				this.privilegesStatusMap = new HashMap<String, Boolean>();
				// A LinkedHashMap keeps the sorted order for display.
				this.privilegesMap = new LinkedHashMap<String, Privilege> ();
				
				//Sort the list according to the 3rd position: the grouping+key
				Collections.sort(allPrivilegesList, new ArrayFirstIndexComparator(2));

				key = null;
				Privilege p = null;
				for (Object[] obj : allPrivilegesList) {
					key = (String) obj[0];
					p = (Privilege) obj[1];
					
					this.privilegesMap.put(key, p);
					// Status is keyed by the privilege key string rather than the label, so
					// checkbox names match what populateModel looks up.
					if (role.has(p)) {
						privilegesStatusMap.put(p.getKey().toString(),true);
					} else {
						privilegesStatusMap.put(p.getKey().toString(),false);
					}
				}
			}
		} catch (Exception e) {
			logger.error("constructPrivilegesMap(): ERROR",e);
			// Any failure, including a null role, aborts populateView. The maps may then be left
			// partly filled.
			throw new RuntimeException("constructPrivilegesMap(): ERROR", e);
		}
		logger.debug("constructPrivilegesMap(): end.");
	}
	
	/**
	 * Copies the form properties to the role, then adds or removes
	 * privileges according to the privilegesStatusMap.
	 * @see biz.raldanix.web.forms.Viewbean#populateModel(javax.servlet.http.HttpServletRequest, org.apache.struts.action.ActionMessages)
	 */
	@Override
	public void populateModel(HttpServletRequest request,
			ActionMessages errors) throws Exception {
		Role role=getBean();
		// Name, description and note are copied after stripBlanks.
		role.setName(stripBlanks((String)getProperty("name")));
		role.setDescription(stripBlanks((String)getProperty("description")));
		role.setNote(stripBlanks((String)getProperty("note")));
		// Both maps must exist; otherwise only the text fields change.
		if (privilegesStatusMap!=null && privilegesMap!=null) {
			DAOProxy dao=getDAO();
			dao.setJbClass(Privilege.class);
			Privilege privilegeDB;
			for(Entry<String, Privilege> entry : privilegesMap.entrySet()) {
				Privilege privilege = entry.getValue();
				// Privileges with a blank description are never added or removed.
				if (privilege != null && !isBlank(privilege.getDescription())) {
					
					// Only privileges with a recorded checkbox status are touched. Checked and not
					// held leads to an insert, unchecked and held leads to a removal, and any
					// other case makes no change.
					if (privilegesStatusMap.containsKey(privilege.getKey().toString())) {
						if (privilegesStatusMap.get(privilege.getKey().toString()) && !role.has(privilege)) {
							logger.debug(MessageFormat.format("-> NEW PRIVILEGE: {0}", privilege.getDescription()));
							//load the privilege from DB
							privilegeDB = (Privilege) dao.load(privilege.getKey());
							role.insertPrivilege(privilegeDB);
						} else if (!privilegesStatusMap.get(privilege.getKey().toString()) && role.has(privilege)) {
							logger.debug(MessageFormat.format("-> REMOVING PRIVILEGE: {0}", privilege.getDescription()));
							//load the privilege from DB
							privilegeDB = (Privilege) dao.load(privilege.getKey());
							// Removal uses the freshly loaded instance, so the privileges
							// collection must recognize it as equal to the held one.
							role.getPrivileges().remove(privilegeDB);
						}
					}
				}
			}//end loop on privilegesMap
			
			logger.debug("-:Size of user.getPrivileges(): ".concat(role.getPrivileges()==null?"0":String.valueOf(role.getPrivileges().size())));
		}
		
		logger.debug(">populateModel(): User bean populated");
	}

	@Override
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		
		ActionErrors errors=new ActionErrors();
		
		// Only name and description are required. Each error is keyed by property so it shows
		// beside that field.
		if (isBlank((String)getProperty("name")))
			errors.add("property(name)", new ActionMessage("error.required"));
		
		if (isBlank((String)getProperty("description")))
			errors.add("property(description)", new ActionMessage("error.required"));

		return errors;
	}
	
}
