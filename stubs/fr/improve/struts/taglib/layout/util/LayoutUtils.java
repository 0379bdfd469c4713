/*
 * Stand-in for Struts-Layout's fr.improve.struts.taglib.layout.util.LayoutUtils (the Struts-Layout
 * tag library is not served by any package registry). Only the member the application calls.
 */
package fr.improve.struts.taglib.layout.util;

import javax.servlet.ServletContext;

public class LayoutUtils {

	private static ServletContext servletContext;

	/**
	 * Keeps the web application's context for the layout helpers.
	 */
	public static void init(ServletContext context) {
		servletContext = context;
	}
}
