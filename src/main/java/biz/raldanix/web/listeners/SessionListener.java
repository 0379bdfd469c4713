/*
 * Hooks into servlet context and session lifecycle events to trace application start and stop and
 * to log out a user whose session ends. The servlet container calls these methods; only context
 * initialization, context destruction and session destruction do any work.
 */
package biz.raldanix.web.listeners;

import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.LogOutAction;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SessionListener implements ServletContextListener, HttpSessionAttributeListener, HttpSessionListener {

	protected static Log logger = LogFactory.getLog(SessionListener.class);
	
	private ServletContext context = null;

	public void attributeAdded(HttpSessionBindingEvent sbe) {
	}

	public void attributeRemoved(HttpSessionBindingEvent sbe) {
	}

	public void attributeReplaced(HttpSessionBindingEvent sbe) {
	}

	public void contextDestroyed(ServletContextEvent sce) {
		// Tracing has to happen first because LoggerUtils.destroy tears logging down.
		Tracer.request(logger, "exit", SessionListener.class);
		//once logger destroyed, cannot log
		LoggerUtils.destroy();

		this.context = null;
	}

	public void contextInitialized(ServletContextEvent sce) {
		// Kept so the context is available until contextDestroyed clears it.
		this.context = sce.getServletContext();
		Tracer.request(logger, "start", SessionListener.class);
	}

	public void sessionCreated(HttpSessionEvent se) {
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		//logout user, if any
		String user = (String)se.getSession().getAttribute("remoteUser");
		
		if (user != null && !"".equals(user.trim())) {
			LogOutAction.cleanUp(se.getSession(), user);
			logger.info("---sessionDestroyed: Disconnected " + user);
		}
		
		log("sessionDestroyed('" + se.getSession().getId() + "')");
	}

	private void log(String message) {
	}
	
	private void log(String message, Throwable throwable) {
	}
}
