/*
 * Struts form bean that keeps a locale as a string: binding it into a session copies the session's
 * Struts locale, unbinding clears it, and language and country are cut from that string by
 * position.
 */
package biz.raldanix.web.forms;

import java.util.Locale;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionServlet;

public final class LocaleVB extends ActionForm implements HttpSessionBindingListener {

	String locale = null;

	public String getLocale() {
		return (locale);
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLanguage() {
		// Takes the first two characters, so "fr_HT" gives "fr"; a null or one-character locale
		// throws.
		return locale.substring(0, 2);
	}

	public String getCountry() {
		// Skips the separator at index 2, so "fr_HT" gives "HT" and "fr" gives "".
		return locale.length() > 3 ? locale.substring(3) : "";
	}

	public ActionServlet getCurrentServlet() {
		return (this.getServlet());
	}

	public void valueBound(HttpSessionBindingEvent event) {

		Locale l = (Locale) event.getSession().getAttribute(Globals.LOCALE_KEY);
		// With no session locale, the current value is kept.
		if (l != null) {
			locale = l.toString();
		}
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		this.locale = null;
	}

}
