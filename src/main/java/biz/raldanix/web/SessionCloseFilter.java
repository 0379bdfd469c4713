package biz.raldanix.web;

import biz.raldanix.dao.hibernate.SessionManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Closes the Hibernate sessions of the request's thread once the request is done, views
 * included, so lazy members stay readable while the page is written and no session outlives
 * its request (the actions that write the response themselves close them earlier).
 */
public class SessionCloseFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} finally {
			SessionManager.closeAll();
		}
	}

	public void destroy() {
	}
}
