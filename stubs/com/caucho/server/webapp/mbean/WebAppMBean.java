/*
 * Stand-in for Resin 3.1's com.caucho.server.webapp.mbean.WebAppMBean, the management interface
 * of a web application (Resin 3.1 is not served by any package registry; 3.0.9's interface of
 * the same name has no update()). Only the members the application calls. This source file
 * replaces the 3.0.9 class of the same name wherever both are compiled together.
 */
package com.caucho.server.webapp.mbean;

public interface WebAppMBean {

	/**
	 * Starts the web application.
	 */
	public void start() throws Exception;

	/**
	 * Stops the web application.
	 */
	public void stop() throws Exception;

	/**
	 * Redeploys the web application if its files changed.
	 */
	public void update() throws Exception;
}
