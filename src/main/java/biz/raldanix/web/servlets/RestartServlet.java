/*
 * Lets an HTTP GET start, stop or update a Resin web application through JMX. init resolves the
 * MBean server, doGet reads the webapp and action parameters, and findWebApp turns the name into a
 * typed WebAppMBean proxy on which the action is invoked. Replies are plain text, and failures
 * surface as ServletException.
 */
package biz.raldanix.web.servlets;

import com.caucho.server.webapp.mbean.WebAppMBean;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestartServlet extends HttpServlet
{
  private static final Logger log
    = Logger.getLogger(RestartServlet.class.getName());

  private MBeanServer _mbeanServer;

  /**
   * Takes effect only if called before init, which otherwise fetches the server from JNDI.
   */
  public void setMBeanServer(MBeanServer mbeanServer)
  {
    _mbeanServer = mbeanServer;
  }
  
  public void init()
    throws ServletException
  {
    try {
      if (_mbeanServer == null) {
        InitialContext ic = new InitialContext();

        _mbeanServer = (MBeanServer) ic.lookup("java:comp/env/jmx/GlobalMBeanServer");
      }
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
  
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    response.setContentType("text/plain");
    PrintWriter out = response.getWriter();
    try {
      String webAppName = request.getParameter("webapp");
      String action = request.getParameter("action");

      WebAppMBean webApp = findWebApp(webAppName);

      if (webApp == null) {
	// An unknown name yields a text reply rather than an error status.
	out.println("Can't find web-app " + webAppName);
	return;
      }

      if ("start".equals(action)) {
	webApp.start();
	out.println("started " + webAppName);
      } else if ("stop".equals(action)) {
	webApp.stop();
	out.println("stopped " + webAppName);
      } else if ("update".equals(action)) {
	webApp.update();
	out.println("updated " + webAppName);
      } else {
	// Example: action=restart prints 'restart is an unknown action.'; a missing parameter prints
	// 'null is an unknown action.'
	out.println(action + " is an unknown action.");
      }
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }
  
  private WebAppMBean findWebApp(String name)
  {
    try {
      String mbeanName = "resin:Server=default,Host=default,type=WebApp,name=" + name;

      ObjectName objectName = new ObjectName(mbeanName);

      // For an unregistered name the JMX server throws InstanceNotFoundException, which the catch
      // turns into a logged warning and a null result.
      if (_mbeanServer.getObjectInstance(objectName) == null) {
	return null;
      }

      // false means the proxy does not implement NotificationBroadcaster.
      return
	MBeanServerInvocationHandler.newProxyInstance(_mbeanServer,
						      objectName,
						      WebAppMBean.class,
						      false);
    }
    catch (Throwable e) {
      log.log(Level.WARNING, e.toString(), e);

      return null;
    }
  }
}
