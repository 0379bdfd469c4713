/*
 * Stand-in for Struts-Layout's fr.improve.struts.taglib.layout.formatter.DispatchFormatter (the
 * Struts-Layout tag library is not served by any package registry). Only the member the
 * application relies on.
 */
package fr.improve.struts.taglib.layout.formatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.jsp.PageContext;

/**
 * Formats a value with the subclass's method named by the format type: <code>String
 * type(Object value, PageContext pageContext)</code>, static or not.
 */
public abstract class DispatchFormatter {

	public String format(Object value, String type, PageContext pageContext) {
		try {
			Method method = getClass().getMethod(type, new Class[] { Object.class, PageContext.class });
			return (String) method.invoke(this, new Object[] { value, pageContext });
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("No format " + type + " in " + getClass().getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Format " + type + " is not accessible", e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Format " + type + " failed", e.getCause());
		}
	}
}
