/*
 * Stand-in for the container's management bean of a web application (Resin registered one per
 * web app, com.caucho.server.webapp.mbean.WebAppMBean, which RestartServlet finds in the MBean
 * server bound at java:comp/env/jmx/GlobalMBeanServer). WEB-INF/jetty-env.xml creates one for the
 * running Jetty web app: it is registered in the platform MBean server under the name
 * RestartServlet builds (name = the context path) and stops, starts or redeploys (stop then
 * start) the web app, from a thread of the server. The web app is reached by reflection, Jetty's
 * classes being hidden from it; the class path that Jetty's Maven plugin gives its web app, and
 * empties when stopping it, is given back before a start.
 */
package container;

import com.caucho.server.webapp.mbean.WebAppMBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class WebAppControl implements WebAppMBean {
	private final Object webApp;
	private Object classes, testClasses, webInfLib;

	public WebAppControl(Object webApp) throws Exception {
		this.webApp = webApp;
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("resin:Server=default,Host=default,type=WebApp,name=" + call("getContextPath"));
		if (server.isRegistered(name))
			server.unregisterMBean(name);
		server.registerMBean(new StandardMBean(this, WebAppMBean.class), name);
	}

	public void start() throws Exception {
		run(false, true);
	}

	public void stop() throws Exception {
		run(true, false);
	}

	public void update() throws Exception {
		run(true, true);
	}

	private Object call(String method) throws Exception {
		return webApp.getClass().getMethod(method).invoke(webApp);
	}

	private void run(final boolean stop, final boolean start) throws Exception {
		final Exception[] failure = new Exception[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					if (stop && !Boolean.TRUE.equals(call("isStopped"))) {
						boolean plugin = webApp.getClass().getName().startsWith("org.eclipse.jetty.maven");
						classes = plugin ? call("getClasses") : null;
						testClasses = plugin ? call("getTestClasses") : null;
						webInfLib = plugin ? new ArrayList<File>((List<File>) call("getWebInfLib")) : null;
						call("stop");
					}
					if (start && !Boolean.TRUE.equals(call("isStarted"))) {
						if (webInfLib != null) {
							webApp.getClass().getMethod("setClasses", File.class).invoke(webApp, classes);
							webApp.getClass().getMethod("setTestClasses", File.class).invoke(webApp, testClasses);
							webApp.getClass().getMethod("setWebInfLib", List.class).invoke(webApp, webInfLib);
						}
						call("start");
					}
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		thread.setContextClassLoader(webApp.getClass().getClassLoader());
		thread.start();
		thread.join();
		if (failure[0] != null)
			throw failure[0];
	}
}
