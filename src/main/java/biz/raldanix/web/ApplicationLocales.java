package biz.raldanix.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

/**
 * The locales the application's message resources support, for the language choice of the pages
 * (values "language_COUNTRY", as LocaleVB reads them). fr_HT, the application's default, is
 * served by the base bundle; another locale counts when the bundle has a file for it or for its
 * language.
 */
public class ApplicationLocales implements Serializable {

	private static final long serialVersionUID = -6047322218419302157L;

	public static final Locale DEFAULT_LOCALE = new Locale("fr", "HT");

	/* the locales the application works in */
	private static final Locale[] CANDIDATES = { DEFAULT_LOCALE, Locale.FRANCE, Locale.US };

	private List<Locale> locales = new ArrayList<Locale>();
	private List<LabelValueBean> labelValueBeans = new ArrayList<LabelValueBean>();

	public ApplicationLocales(ActionServlet servlet) {
		MessageResources resources = (MessageResources) servlet.getServletContext().getAttribute(Globals.MESSAGES_KEY);
		// the config of the default bundle is its base name, e.g. "resources.ApplicationResources"
		String base = resources.getConfig().replace('.', '/');
		for (Locale locale : CANDIDATES) {
			boolean supported;
			if (locale.equals(DEFAULT_LOCALE)) {
				supported = exists(base);
			} else {
				supported = exists(base + "_" + locale.toString()) || exists(base + "_" + locale.getLanguage());
			}
			if (supported) {
				locales.add(locale);
				labelValueBeans.add(new LabelValueBean(locale.getDisplayName(locale), locale.toString()));
			}
		}
	}

	private static boolean exists(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ApplicationLocales.class.getClassLoader();
		}
		return loader.getResource(name + ".properties") != null;
	}

	public List<Locale> getLocales() {
		return locales;
	}

	/**
	 * Label: the locale's name in its own language; value: "language_COUNTRY".
	 */
	public List<LabelValueBean> getLabelValueBeans() {
		return labelValueBeans;
	}
}
