/*
 * Stand-in for the container's management bean of a web application (Resin registered one per
 * web app, com.caucho.server.webapp.mbean.WebAppMBean, which RestartServlet finds in the MBean
 * server bound at java:comp/env/jmx/GlobalMBeanServer). WEB-INF/jetty-env.xml creates one for the
 * running Jetty web app: it is registered in the platform MBean server under the name
 * RestartServlet builds (name = the context path) and stops, starts or redeploys (stop then
 * start) the web app. The web app is reached by reflection, Jetty's classes being hidden from it.
 */
package container;

import com.caucho.server.webapp.mbean.WebAppMBean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class WebAppControl implements WebAppMBean {
	private final Object webApp;

	public WebAppControl(Object webApp) throws Exception {
		this.webApp = webApp;
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("resin:Server=default,Host=default,type=WebApp,name="
				+ webApp.getClass().getMethod("getContextPath").invoke(webApp));
		if (server.isRegistered(name))
			server.unregisterMBean(name);
		server.registerMBean(new StandardMBean(this, WebAppMBean.class), name);
	}

	public void start() throws Exception {
		webApp.getClass().getMethod("start").invoke(webApp);
	}

	public void stop() throws Exception {
		webApp.getClass().getMethod("stop").invoke(webApp);
	}

	public void update() throws Exception {
		stop();
		start();
	}
}
