/*
 * Backs the Struts form for searching and editing account groups. populateView copies an
 * AccountGroup into string form properties, validate checks those properties and resolves the
 * chosen parent, and populateModel writes them back onto the group. validate must run before
 * populateModel, because populateModel assigns whatever parent validate left in the parent field,
 * and a null there clears the group's parent. The search methods supply a query select clause and
 * field paths that use its BEAN, parent and child aliases. getGroups and getGroupAccounts build
 * dropdown lists from DAO queries.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountGroup;
import biz.raldanix.account.AccountImpl;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class AccountGroupVB extends Viewbean {

	protected static Log logger = LogFactory.getLog(AccountGroupVB.class);

	/**
	 * Holds the parent group resolved by the last validate call, for populateModel to use. It is
	 * null when no usable parent key was given or when the load returns nothing.
	 */
	private AccountGroup parent;

	public AccountGroupVB() {
		super(AccountGroup.class.getName());
		setBrowseQuery("load_all_accountgroups");
	}

	/**
	 * Maps each action name to its permission key. A new map is built on every call.
	 */
	public Map<String, String> getSecurityMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("create", "security.accountGroup.create");
		map.put("read", "security.accountGroup.read");
		map.put("update", "security.accountGroup.update");
		map.put("delete", "security.accountGroup.delete");
		map.put("incinerate", "security.accountGroup.incinerate");
		return map;
	}

	public void setBean(AccountGroup bean) {
		setDatabean(bean);
	}

	public AccountGroup getBean() {
		return (AccountGroup) getDatabean();
	}

	/**
	 * Gives null when there is no bean or the bean has no number yet; otherwise gives the group's
	 * text.
	 */
	public String getBeanDescription() {
		return getBean() == null || getBean().getNumber() == null ? null : getBean().getText();
	}

	public String getSearchSelectClause() {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT new ").append(AccountGroup.class.getName());
		// The constructor arguments must keep this order to match the AccountGroup constructor.
		// The left join on parentGroup keeps groups without a parent in search results.
		sb.append("(BEAN.key, BEAN.number, BEAN.description, BEAN.type, parent.key, parent.number)").append(" \n ");
		sb.append("FROM ").append(AccountGroup.class.getName()).append(" BEAN").append(" \n ");
		sb.append("LEFT JOIN BEAN.parentGroup as parent").append(" \n ");
		// This join lets the child.number search field filter by subgroup. DISTINCT in the select
		// collapses the repeated rows that a group with several children would produce.
		sb.append("LEFT JOIN BEAN.subGroups as child");
		return sb.toString();
	}

	/**
	 * Each value is a path on an alias from getSearchSelectClause plus a bracketed type tag; for
	 * example, parent.number filters through the parent join. Resources are loaded first because
	 * the labels come from i18n.
	 */
	public List<LabelValueBean> getSearchFields() {
		loadResources();
		Locale locale = getLocale();
		List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.number"), "BEAN.number[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.description"), "BEAN.description[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.type"), "BEAN.type[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.accountGroup.field.parent"), "parent.number[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.accountGroup.field.child"), "child.number[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
		return fields;
	}

	/**
	 * The values are the fixed type names stored on the group, and only the labels are translated
	 * through ViewUtils. With no locale, the labels fall back to French (France).
	 */
	public List<LabelValueBean> getAccountTypes() {
		Locale locale = getLocale();
		if (locale == null) {
			locale = new Locale("fr", "FR");
		}
		List<LabelValueBean> types = new ArrayList<LabelValueBean>();
		loadResources();
		types.add(new LabelValueBean(ViewUtils.getAccountTypeLabel("Actif", locale, i18n), "Actif"));
		types.add(new LabelValueBean(ViewUtils.getAccountTypeLabel("Co\u00fbt De Ventes", locale, i18n), "Co\u00fbt De Ventes"));
		types.add(new LabelValueBean(ViewUtils.getAccountTypeLabel("Capital", locale, i18n), "Capital"));
		types.add(new LabelValueBean(ViewUtils.getAccountTypeLabel("D\u00e9penses", locale, i18n), "D\u00e9penses"));
		types.add(new LabelValueBean(ViewUtils.getAccountTypeLabel("Revenus", locale, i18n), "Revenus"));
		types.add(new LabelValueBean(ViewUtils.getAccountTypeLabel("Passif", locale, i18n), "Passif"));
		return types;
	}

	/**
	 * Lists every account group in natural sort order, keyed by its key, and leaves out the group
	 * being edited so it cannot be chosen as its own parent. On any exception it logs the error
	 * and returns the entries added before the failure.
	 */
	public List<LabelValueBean> getGroups() {
		List<LabelValueBean> selector = new ArrayList<LabelValueBean>();
		logger.debug("getting all existing account groups");
		DAOProxy dao = getDAO();
		dao.setJbClass(AccountGroup.class);
		try {
			List<AccountGroup> groups = new ArrayList<AccountGroup>(dao.getObjects());
			if (!groups.isEmpty()) {
				logger.debug("getGroups(): sorting groups");
				Collections.sort(groups);
				AccountGroup grp = getBean();
				for (AccountGroup group : groups) {
					if (!group.sameAs(grp)) {
						selector.add(new LabelValueBean(group.toString(), group.getKey().toString()));
					}
				}
			}
		} catch (Exception e) {
			logger.error("getGroups(): ", e);
		}
		return selector;
	}

	/**
	 * Gives an empty list for a group not yet saved. Otherwise it queries the active, non-deleted
	 * accounts whose group key equals this group's key. Each row is key, number, description: the
	 * label is AccountImpl.display(number, description), the value is the key, and entries are
	 * sorted by label comparator.
	 */
	public List<LabelValueBean> getGroupAccounts() {
		List<LabelValueBean> selector = new ArrayList<LabelValueBean>();
		if (getDatabean().isPersistent()) {
			logger.debug("getting all existing account groups");
			DAOProxy dao = getDAO();
			dao.setJbClass(Account.class);
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT DISTINCT BEAN.key, BEAN.number, BEAN.description");
			sb.append(" FROM ").append(Account.class.getName()).append(" AS BEAN").append(" ");
			sb.append("WHERE BEAN.deleted=false").append(" ");
			sb.append("AND BEAN.active=true").append(" ");
			sb.append("AND BEAN.accountGroup.key=?");
			String bql = sb.toString();
			// The single placeholder is bound as a long.
			String[] types = { "long" };
			Collection<Object[]> elements = dao.getObjects(bql, new Object[] { getDatabean().getKey() }, types);
			if (null != elements) {
				for (Object[] element : elements) {
					selector.add(new LabelValueBean(AccountImpl.display(element[1], element[2]), element[0].toString()));
				}
				if (!selector.isEmpty()) {
					Collections.sort(selector, new LabelValueBeanComparator());
				}
			}
		}
		return selector;
	}

	/**
	 * A null bean keeps the current databean. The parent property becomes the parent's key as
	 * text, or an empty string, which validate reads as no parent.
	 */
	public void populateView(Databean bean, HttpServletRequest request) throws Exception {
		if (bean != null) {
			setDatabean(bean);
		}
		AccountGroup grp = getBean();
		setProperty("number", grp.getNumber());
		setProperty("description", grp.getDescription());
		setProperty("type", grp.getType());
		setProperty("note", grp.getNote());
		setProperty("parent", grp.getParentGroup() == null ? "" : grp.getParentGroup().getKey().toString());
	}

	/**
	 * Text fields are stored with blanks stripped. The parent comes from the field set by
	 * validate, not from the form property.
	 */
	public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception {
		logger.debug(">populateModel(): populating the AccountGroup ...");
		AccountGroup grp = getBean();
		grp.setNumber(stripBlanks((String) getProperty("number")));
		grp.setDescription(stripBlanks((String) getProperty("description")));
		grp.setType(stripBlanks((String) getProperty("type")));
		grp.setNote(stripBlanks((String) getProperty("note")));
		grp.setParentGroup(parent);
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();

		// First validate the group number
		String number = (String) getProperty("number");
		if (isBlank(number)) {
			errors.add("property(number)", new ActionMessage("error.required"));
		} else {
			// The number format and its sample come from static values, and the sample is shown in
			// the format error.
			String pattern = ViewUtils.getStaticValue("account.group.number.regex");
			String sample = ViewUtils.getStaticValue("account.group.number.sample");
			if (!number.matches(pattern))
				errors.add("property(number)", new ActionMessage("error.number.format", sample));
		}

		// Check presence of mandatory fields
		if (isBlank((String) getProperty("description")))
			errors.add("property(description)", new ActionMessage("error.required"));
		if (isBlank((String) getProperty("type")))
			errors.add("property(type)", new ActionMessage("error.required"));

		// validate the group parent if given
		long parentKey = 0;
		// A non-numeric parent adds a format error and leaves parentKey at 0, so no parent is set.
		// Zero or negative keys also count as no parent.
		if (!isBlank((String) getProperty("parent"))) {
			try {
				parentKey = Long.valueOf((String) getProperty("parent"));
			} catch (NumberFormatException fe) {
				errors.add("property(parent)", new ActionMessage("error.field.format"));
			}
		}

		AccountGroup grp = getBean();

		// Reset on every call so that a parent from an earlier validation is not reused.
		parent = null;

		// Loads the parent only when it differs from the current one. For example, if the current
		// parent key is 7, a form value of 9 loads group 9, while 7 takes the branch below and
		// reuses the current parent. The duplicate-child check runs only when no other errors
		// exist: it builds a temporary group from the form's number and description and asks the
		// parent whether it already has it.
		if (parentKey > 0 && (grp.getParentGroup() == null || grp.getParentGroup() != null && !grp.getParentGroup().getKey().equals(parentKey))) {
			DAOProxy dao = getDAO(AccountGroup.class);
			dao.setFetchProps(getLazyMembers());
			parent = (AccountGroup) dao.load(Long.valueOf(parentKey));
			if (parent != null && errors.isEmpty()) {
				AccountGroup group = new AccountGroup();
				group.setNumber((String) getProperty("number"));
				group.setDescription((String) getProperty("description"));
				if (parent.has(group)) {
					errors.add("property(parent)", new ActionMessage("error.accountGroup.duplicateChild"));
				}
			}
		} else if (parentKey > 0 && grp.getParentGroup() != null) {
			parent = grp.getParentGroup();
		}

		return errors;
	}

}
