/*
 * Suggests relationship words for employee contacts as the user types, and maps a localized
 * relationship label back to its stored French word. Both public methods take the locale from the
 * session, or French when none is set. They call loadRelationships, which builds that locale's
 * word table once and caches it, then read the table from the static ALL_WORDS_I18N map. That map
 * is shared by every request and thread.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.util.ConvertUtils;

import fr.improve.struts.taglib.layout.suggest.SuggestAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class EmployeeContactSuggestRelationship extends SuggestAction {
	protected static Log					logger						= LogFactory.getLog(EmployeeContactSuggestRelationship.class);

	//per locale: stored (French) relationship word -> localized word
	private static Map<String, Map<String, String>>	ALL_WORDS_I18N				= new ConcurrentHashMap<String, Map<String, String>>();

	/*
	 * This method returns the items that may be suggested.
	 * The search is case-insensitive.
	 * The returned collection is of type String
	 */
	@Override
	public Collection getSuggestionList(
										final HttpServletRequest request,
										final String prefix) {

		// Fetch list of words to suggest.
		final List choices = new ArrayList();

		// A blank prefix returns an empty list, so neither the message resources nor the cache are
		// touched.
		if (!ConvertUtils.isBlank(prefix)) {
			Locale locale = (Locale) request.getSession().getAttribute("org.apache.struts.action.LOCALE");
			if (locale == null) {
				locale = Locale.FRENCH;
			}

			// Struts keeps its default message bundle in the servlet context under this key, and
			// the localized labels come from it.
			final MessageResources mr = (MessageResources) getServlet().getServletContext().getAttribute("org.apache.struts.action.MESSAGE");
			loadRelationships(locale, mr);
			final Map<String, String> words = ALL_WORDS_I18N.get(locale.toString());
			if ((words != null) && !words.isEmpty()) {
				for (final Iterator<String> iterator = words.values().iterator(); iterator.hasNext();) {
					final String word = iterator.next();
					// Both sides are lowercased in the session locale, so the prefix "gr" matches
					// a label starting with "Gr" or "GR".
					if (word.toLowerCase(locale).startsWith(prefix.toLowerCase(locale))) {
						choices.add(word);
					}
				}
				// Only the matching labels are sorted, in natural String order, which is
				// case-sensitive.
				Collections.sort(choices);
			}
		}

		return choices;
	}

	private static void loadRelationships(
											final Locale locale,
											final MessageResources mr) {
		final String lang = locale.toString();
		// The table is rebuilt only when this locale has no entry or an empty one; otherwise the
		// cached table is reused.
		if (ALL_WORDS_I18N.isEmpty() || (ALL_WORDS_I18N.get(lang) == null) || ALL_WORDS_I18N.get(lang).isEmpty()) {
			final Map<String, String> words = new HashMap<String, String>();
			// With return-null set, a key missing from the bundle yields null instead of a
			// placeholder text.
			mr.setReturnNull(true);

			// Each key is a stored French relationship word and each value is its label from the
			// bundle for this locale; suggestions show the values.
			words.put("Mari", mr.getMessage(locale, "form.employe.relation.husband"));
			words.put("Femme", mr.getMessage(locale, "form.employe.relation.wife"));
			words.put("Fils", mr.getMessage(locale, "form.employe.relation.son"));
			words.put("Fille", mr.getMessage(locale, "form.employe.relation.daughter"));
			words.put("Partenaire", mr.getMessage(locale, "form.employe.relation.partner"));
			words.put("Fr\u00e8re", mr.getMessage(locale, "form.employe.relation.brother"));
			words.put("Soeur", mr.getMessage(locale, "form.employe.relation.sister"));
			words.put("M\u00e8re", mr.getMessage(locale, "form.employe.relation.mother"));
			words.put("P\u00e8re", mr.getMessage(locale, "form.employe.relation.father"));
			words.put("Grand-m\u00e8re", mr.getMessage(locale, "form.employe.relation.grandmother"));
			words.put("Grand-p\u00e8re", mr.getMessage(locale, "form.employe.relation.grandfather"));
			words.put("Cousin(e)", mr.getMessage(locale, "form.employe.relation.cousin"));
			words.put("Membre de famille", mr.getMessage(locale, "form.employe.relation.familymember"));
			words.put("Voisin(e)", mr.getMessage(locale, "form.employe.relation.neighbor"));
			words.put("Ami(e)", mr.getMessage(locale, "form.employe.relation.friend"));
			words.put("Autre", mr.getMessage(locale, "form.employe.relation.other"));

			// The cache key is Locale.toString(), so "fr" and "fr_FR" each get their own table.
			ALL_WORDS_I18N.put(lang, words);
		}
	}

	/**
	 * Turns a localized label back into its stored French word. For example, if the bundle gave
	 * "Other" for "Autre", the input "Other" returns "Autre"; input that matches no label comes
	 * back unchanged.
	 */
	public static String getRelationship(
											final HttpServletRequest request,
											final MessageResources mr,
											final String origRelationship) {
		Locale locale = (Locale) request.getSession().getAttribute("org.apache.struts.action.LOCALE");
		if (locale == null) {
			locale = Locale.FRENCH;
		}

		loadRelationships(locale, mr);

		String relationship = null;
		final Map<String, String> words = ALL_WORDS_I18N.get(locale.toString());
		if ((words != null) && !words.isEmpty()) {
			for (final Iterator<Map.Entry<String, String>> iterator = words.entrySet().iterator(); iterator.hasNext();) {
				final Map.Entry<String, String> entry = iterator.next();
				// The match is exact and case-sensitive. If two words share a label, the first
				// entry in HashMap iteration order wins.
				if (entry.getValue().equals(origRelationship)) {
					relationship = entry.getKey();
					break;
				}
			}
		}
		return relationship == null ? origRelationship : relationship;
	}
}
