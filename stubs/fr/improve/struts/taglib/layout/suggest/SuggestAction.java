/*
 * Stand-in for Struts-Layout's fr.improve.struts.taglib.layout.suggest.SuggestAction (the
 * Struts-Layout tag library is not served by any package registry). Only the members the
 * application calls.
 */
package fr.improve.struts.taglib.layout.suggest;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Answers an autocomplete request: the typed word comes in the request parameter "word", the
 * suggestions go back as
 * <code>&lt;suggestions&gt;&lt;suggestion&gt;...&lt;/suggestion&gt;...&lt;/suggestions&gt;</code>
 * (text/xml, UTF-8). The suggestions are written as given, so they must already be XML text.
 */
public abstract class SuggestAction extends Action {

	public static final String WORD_PARAMETER = "word";

	public abstract Collection getSuggestionList(HttpServletRequest request, String word);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String word = request.getParameter(WORD_PARAMETER);
		Collection suggestions = getSuggestionList(request, word);

		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		PrintWriter out = response.getWriter();
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><suggestions>");
		if (suggestions != null) {
			for (Iterator it = suggestions.iterator(); it.hasNext();) {
				out.print("<suggestion>");
				out.print(it.next());
				out.print("</suggestion>");
			}
		}
		out.print("</suggestions>");
		out.flush();
		// the response is complete
		return null;
	}
}
