package biz.raldanix.web.forms;

import biz.raldanix.util.ConvertUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;

/**
 * Struts form base holding the view fields in a property map. The pages post them as mapped
 * properties, e.g. <code>&lt;html:text property="property(name)"/&gt;</code>, which Struts reads
 * and writes through getProperty(String) and setProperty(String, Object).
 */
public abstract class SuperForm extends ActionForm {

	private static final long serialVersionUID = -2786513290435768806L;

	private Map<String, Object> properties = new HashMap<String, Object>();
	private Locale locale;
	private String actionTask;

	protected SuperForm() {
		super();
	}

	/* property map */
	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/* locale */
	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Same order as the dispatcher: the Struts locale kept in the session, then the request's
	 * locale, then fr_HT.
	 */
	public void resetLocale(HttpServletRequest request) {
		Locale l = (Locale) request.getSession().getAttribute(Globals.LOCALE_KEY);
		if (l == null) {
			l = request.getLocale();
		}
		if (l == null) {
			l = new Locale("fr", "HT");
		}
		this.locale = l;
	}

	/* task the page is asked to perform */
	public String getActionTask() {
		return actionTask;
	}

	public void setActionTask(String actionTask) {
		this.actionTask = actionTask;
	}

	/* string helpers */
	public static boolean isBlank(String s) {
		return ConvertUtils.isBlank(s);
	}

	public static boolean isBlank(String[] s) {
		return ConvertUtils.isBlank(s);
	}

	public static String stripBlanks(String s) {
		return ConvertUtils.stripBlanks(s);
	}
}
