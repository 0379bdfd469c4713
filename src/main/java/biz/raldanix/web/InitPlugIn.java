/*
 * Loads application settings and shared data once when the Struts application starts, and releases
 * them at shutdown. Before init runs, the setters store configuration values through App.put. init
 * then resolves file paths against the servlet context and parses the rule enforcer and DAO
 * service XML definitions into App.INIT_PARAMS. It then opens the Hibernate session manager, loads
 * preference sets, users, holidays and airports into App, publishes the parameter map in the
 * servlet context, and starts Quartz. destroy removes that context attribute and shuts the
 * scheduler down.
 */
package biz.raldanix.web;

import biz.raldanix.base.PreferenceSet;
import biz.raldanix.base.access.User;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.ImplServiceDefinitions;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.hr.Holiday;
import biz.raldanix.rule.engine.EnforcerDefinitions;
import biz.raldanix.util.ConvertUtils;

import fr.improve.struts.taglib.layout.util.LayoutUtils;

import ht.airport.runway.Airport;

import java.io.File;
import java.security.Security;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Performs application initialization.
 */
public class InitPlugIn implements PlugIn {
	/**
	 * Shared by the static helpers dbInit, performDBOperations and the Quartz methods.
	 */
	protected static Log logger = LogFactory.getLog(InitPlugIn.class);

	/**
	 * Servlet context attribute under which initApplicationLocales stores the ApplicationLocales
	 * instance.
	 */
	public static final String LOCALES_KEY = "applicationLocales";

	/**
	 * Kept from init so that initApplicationLocales and destroy can reach the servlet context, so
	 * destroy depends on init having run.
	 */
	private ActionServlet servlet;

	/**
	 * Called on Web Application initialization. It reads the rule and dao
	 * service definitions, initializes the database, the application locales
	 * and the Quartz scheduler.
	 * 
	 * @param servlet
	 *            <code>ActionServlet</code>.
	 * @param config
	 *            <code>ModuleConfig</code>.
	 * @throws ServletException
	 *             If anything goes wrong with the initialization.
	 */
	@SuppressWarnings("static-access")
	public void init(ActionServlet servlet, ModuleConfig config)
			throws ServletException {

		// Must be assigned before LayoutUtils.init and initApplicationLocales read this.servlet.
		this.servlet = servlet;

		LayoutUtils.init(this.servlet.getServletContext());

		// now, add some app params; the folder path ends with a separator, as its readers expect.
		App.INIT_PARAMS.put("contextRealPath", servlet.getServletContext()
				.getRealPath("") + File.separator);

		// make the log file path relative to the app context
		App.INIT_PARAMS.put("daoLogFileUrl", servlet.getServletContext()
				.getRealPath((String) App.INIT_PARAMS.get("daoLogFileUrl")));

		logger.debug("reading rule enforcers config xml");

		EnforcerDefinitions enforcerDefinitions = new EnforcerDefinitions();

		// The path comes from the rulesConfigFileUrl parameter stored by setRulesConfigFileUrl.
		enforcerDefinitions.setConfigUrl((String) App.INIT_PARAMS
				.get("rulesConfigFileUrl"));

		// Parses the XML at that URL before the definitions object is stored for later readers.
		enforcerDefinitions.marshallDefinitions();

		App.INIT_PARAMS.put("ruleDefinitions", enforcerDefinitions);

		logger.debug("reading dao services config xml");

		ImplServiceDefinitions implServiceDefinitions = new ImplServiceDefinitions();

		implServiceDefinitions.setConfigUrl((String) App.INIT_PARAMS
				.get("daoServicesConfigFileUrl"));

		implServiceDefinitions.marshallDefinitions();

		App.INIT_PARAMS.put("dao-services", implServiceDefinitions);

		// Runs only after both definition sets are stored under ruleDefinitions and dao-services.
		dbInit();

		// Exposes the parameter map to pages, and destroy removes this attribute.
		servlet.getServletContext().setAttribute("configDynaBean",
				App.INIT_PARAMS);

		// Security.addProvider returns -1 and adds nothing when a provider of that name is already
		// installed, so a repeated init does not register it twice.
		Security.addProvider(new BouncyCastleProvider());

		logger.debug("initilizing application locales");

		initApplicationLocales();

		// Started last, and a SchedulerException here is only logged, so startup still completes.
		initQuartz();
	}

	private static void dbInit() {
		// Stays null when the parameter is blank, and SessionManager.init then receives null.
		String[] s = null;
		String confUrls = (String) App.INIT_PARAMS.get("hibernateConfigFileUrls");

		logger.info("==========>> " + confUrls + "<<");

		if (!ConvertUtils.isBlank(confUrls)) {
			// Splits on each semicolon, comma or space, so "a.cfg.xml, b.cfg.xml" yields
			// "a.cfg.xml", "" and "b.cfg.xml".
			s = confUrls.split("[;, ]");
		}

		SessionManager.init(s);

		// Queries depend on SessionManager.init having run just before.
		performDBOperations();
	}

	@SuppressWarnings("unchecked")
	private static void performDBOperations() {
		logger.debug("loading preference sets from database");

		// One proxy is reused for all four queries, retargeted through setJbClass before each
		// named query.
		DAOProxy proxy = DAOProxy.getInstance(PreferenceSet.class);

		App.addAll(proxy.getObjects("load_all_prefsets"));

		logger.debug("loading all registered users from the database");
		
		// The proxy returned by setJbClass is kept so that the next named query runs against User.
		proxy = proxy.setJbClass(User.class);

		App.addRegisteredUsers(proxy.getObjects("load_all_users"));
		
		proxy = proxy.setJbClass(Holiday.class);

		App.addHolidays(proxy.getObjects("load_all_active_holidays"));
		
		proxy = proxy.setJbClass(Airport.class);
		
		App.addHomeAirports(proxy.getObjects("load_all_active_haiti_airports"));
	}

	private static void initQuartz() {
		try {
			// getDefaultScheduler hands back the scheduler that destroyQuartz later shuts down.
			StdSchedulerFactory.getDefaultScheduler().start();
		} catch (SchedulerException se) {
			logger.error("[inSys]Quartz scheduler exception", se);
		}
	}

	private static void destroyQuartz() {
		try {
			Scheduler sched = StdSchedulerFactory.getDefaultScheduler();

			// True makes shutdown wait for running jobs to finish.
			boolean jobCompletion = true;

			// Shutting down the scheduler
			if (sched != null && sched.isStarted()) {
				sched.shutdown(jobCompletion);
			}
		} catch (SchedulerException se) {
			logger.error(
					"[inSys]Error shutting down the Quartz scheduler gracefully:",
					se);
		}
	}

	protected void initApplicationLocales() {
		ApplicationLocales appLocales = new ApplicationLocales(this.servlet);

		this.servlet.getServletContext().setAttribute(LOCALES_KEY, appLocales);
	}

	public void destroy() {
		this.servlet.getServletContext().removeAttribute("configDynaBean");
		
		destroyQuartz();
	}

	/**
	 * Struts calls these setters from the plug-in's configured properties before init reads the
	 * values back.
	 */
	public void setDaoImplementorClassName(String daoImplementorClassName) {
		App.put("daoImplementorClassName", daoImplementorClassName);
	}

	public void setDaoLogFileUrl(String daoLogFileUrl) {
		App.put("daoLogFileUrl", daoLogFileUrl);
	}

	public void setHibernateConfigFileUrls(String hibernateConfigFileUrls) {
		App.put("hibernateConfigFileUrls", hibernateConfigFileUrls);
	}

	public void setDebugLevel(String debugLevel) {
		try {
			// A non-numeric value such as "high" is logged and the debugLevel key is not stored.
			App.put("debugLevel", Integer.valueOf(debugLevel));
		} catch (NumberFormatException ex) {
			logger.error("NumberFormatException on debugLevel", ex);
		}
	}

	public void setReportDatasourceName(String reportDatasourceName) {
		App.put("reportDatasourceName", reportDatasourceName);
	}

	public void setRulesConfigFileUrl(String rulesConfigFileUrl) {
		App.put("rulesConfigFileUrl", rulesConfigFileUrl);
	}

	public void setDaoServicesConfigFileUrl(String daoServicesConfigFileUrl) {
		App.put("daoServicesConfigFileUrl", daoServicesConfigFileUrl);
	}

	public void setReportsDirectory(String reportsDirectory) {
		App.put("reportsDirectory", reportsDirectory);
	}

	public void setReportsLayoutFileExtension(String reportsLayoutFileExtension) {
		App.put("reportsLayoutFileExtension", reportsLayoutFileExtension);
	}
}
