/*
 * Fills a stored JasperReports report and writes it to the response as PDF, HTML, XLS or CSV.
 * execute picks the data: a JNDI database connection when the request has a "key" parameter, or a
 * sorted bean collection from the session whose report comes from a saved report bean. doRun
 * gathers parameters from "rpt"-prefixed session attributes and request parameters, the locale,
 * the title and the user, loads sub-reports, then fills and exports. When a stored compiled layout
 * fails with "local class incompatible", its source is recompiled against WEB-INF/lib jars and
 * filled again. Failures become ActionMessages and forward to "enter".
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.access.User;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.ZipUtil;
import biz.raldanix.web.App;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.forms.Viewbean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.design.JRJavacCompiler;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.RequestUtils;

/**
 *
 * -: accepts as parameter the primary key of the report to invoke.
 * -: if none is specified, a collection of beans is expected to be provided in the session.
 */
public final class JasperReporter extends Action
{
	/**
	 * Suffixes tested by isJasperReportsSource and isJasperReportsBinary; recompileSubreports only
	 * recompiles resources whose filename ends with the source suffix.
	 */
	public static String JASPER_REPORTS_SOURCE_EXTENSION       = ".jrxml";
	public static String JASPER_REPORTS_BINARY_EXTENSION       = ".jasper";
	public static final String CONTENT_TYPE_PDF                = "application/pdf";

	protected static Log logger = LogFactory.getFactory().getInstance(JasperReporter.class);

	/**
	 * Returns null after writing the report into the response, so Struts sends nothing further;
	 * any failure returns the "enter" forward with the messages saved on the request.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Session "home" names the forward used for anonymous requests, defaulting to "enter" when
		// blank.
		String home =  (String) request.getSession().getAttribute("home");
		if(ConvertUtils.isBlank(home))
			home = "enter";

		// Only authenticated users get reports; the remote user name is also passed to the report
		// and used to look up the User bean.
		if (request.getRemoteUser() == null)
			return mapping.findForward(home);
		LoggerUtils.push(request, "JasperReporter" );
		LoggerUtils.setupMDC(request, "JasperReporter" );

		logger.info(">entering");
		ActionMessages messages = new ActionMessages();

		// One proxy serves the whole request: reports are loaded here, then doRun switches it to
		// User for the current-user lookup. The "resources" fetch property is set before any load,
		// and putSubReports and recompileSubreports read the report's resources.
		DAOProxy daoProxy = DAOProxy.getInstance(Report.class);
		daoProxy.setFetchProps(new String[] { "resources" } );

		Report rpt                    = null;
		Collection collection         = null;
		byte[] reportData             = null;
		ActionForward forward           = null;

		// A "key" parameter wins over a session collection; with a key the report is filled from
		// the database connection and collection stays null.
		if(request.getParameter("key") != null) {
			rpt = loadReport(request.getParameter("key"), daoProxy);
		} else if(request.getSession().getAttribute("collections") != null) {
			collection = (Collection)request.getSession().getAttribute("collections");
			// An empty collection is left in the session and rpt stays null, so the request ends
			// in the not-found error below.
			if(!collection.isEmpty()) {
				// The attributes are removed as soon as they are read, so a later request does not
				// reuse the same beans or report.
				request.getSession().removeAttribute("collections");
				Object firstObject = collection.toArray()[0];

				// The saved bean is only used for its key; the report itself is reloaded through
				// the proxy.
				Object savedReport = request.getSession().getAttribute("reportBean");
				if(savedReport != null) {
					rpt = loadReport( ((Report)savedReport).getKey().toString(), daoProxy );
					request.getSession().removeAttribute("reportBean");
				}

				// With no saved report bean rpt is null, sortBeans leaves the beans unsorted and
				// returns null, and the check below reports the report as not found.
				forward = sortBeans(rpt, collection, mapping, request, messages, firstObject);
			}
		}

		// Each stage runs only while forward is still null, so the first failure decides the error
		// message and the later stages are skipped.
		if (rpt == null && forward == null)
		{
			logger.error("--: The report object could not be loaded from the database");
			forward = errorResponse(mapping, request, messages, "error.isman.report.notFound");
		}

		if (forward == null) {
			reportData = doRun( collection, rpt, daoProxy, messages, form, request );
			// doRun reports failures through messages rather than exceptions; any message, even
			// one added after a successful fill such as a connection close error, sends the user
			// to the error page and the data is discarded.
			if (!messages.isEmpty())
				forward = errorResponse(mapping, request, messages);
		}

		// Null data without messages means the fill produced no JasperPrint, or an incompatible
		// layout had no source to recompile.
		if (reportData == null && forward == null) {
			logger.error("--: The report could not be published to a pdf file");
			forward = errorResponse(mapping, request, messages, "error.isman.report.pdf");
		}

		if (forward == null) {
			logger.debug("Generating report name: " + rpt.getName() + ", for: " + request.getRemoteUser());
			// The format is read again from the request here, so export and the Content-Type
			// header use the same value.
			setupResponse( reportData, mimeType(request), response );
		}

		logger.debug("DONE");
		return forward;
	}



	/**
	 * Builds the parameter map, loads sub-reports, then fills from the database when beans is null
	 * or from the beans otherwise. Returns the exported bytes, or null with the reason added to
	 * messages; IsManException messages are used directly as message keys.
	 */
	private static byte[] doRun( Collection beans,
					Report report,
					DAOProxy daoProxy,
					ActionMessages messages,
					ActionForm form,
					HttpServletRequest request) throws Exception
	{
		Map<String, Object> hashMap = new HashMap<String, Object>();
		URL url = RequestUtils.requestURL(request);

		// The root URL is built from the request host, the fixed port 8080 and the context path,
		// whatever port the request actually used.
		String rootpath = MessageFormat.format("http://{0}:{1}{2}", url.getHost(), "8080", request.getContextPath());

		hashMap.put("RootPath", rootpath);

		// The locale comes from the form when it is a Viewbean with a locale; a null form or
		// locale falls back to French.
		Locale locale = null;
		Viewbean viewbean = (Viewbean) form;
		if(viewbean != null)
			locale = viewbean.getLocale();
		if (locale == null) {
			locale = Locale.FRENCH;
		}
		hashMap.put(net.sf.jasperreports.engine.JRParameter.REPORT_LOCALE, locale);

		// Labels in the report resolve against resources.GUIResources in that locale; a missing
		// bundle makes getBundle throw, and the exception escapes doRun to execute.
		hashMap.put(net.sf.jasperreports.engine.JRParameter.REPORT_RESOURCE_BUNDLE,
				ResourceBundle.getBundle("resources.GUIResources", locale));

		// Runs after the fixed entries, so a "rpt"-prefixed name can replace RootPath or the
		// locale; e.g. session attribute "rptFromDate" becomes parameter "FromDate".
		putSessionParameters(hashMap, request);

		// A title passed from the session or request is kept unless it is blank; a missing or
		// blank one falls back to the report's stored title.
		if (!hashMap.containsKey("ReportTitle"))
			hashMap.put("ReportTitle", report.getTitle());
		else if (ConvertUtils.isBlank((String)hashMap.get("ReportTitle")))
			hashMap.put("ReportTitle", report.getTitle());

		// userName and user are put after the session parameters, so they win over same-named
		// entries.
		String remoteUser   = request.getRemoteUser();
		hashMap.put("userName", remoteUser);

		logger.debug("-----:1");
		// The authenticator is switched on only around this query; the proxy keeps the User class
		// afterwards, and the later report saves use a new DAOProxy.
		daoProxy.setJbClass(User.class);
		daoProxy.enableAuthenticator();
		Collection currentUserCollection = daoProxy.getObjectsWhere("name", remoteUser);
		daoProxy.disableAuthenticator();
		// When several users share the name the first one returned is passed; with none the "user"
		// parameter is simply absent.
		if(currentUserCollection != null && !currentUserCollection.isEmpty())
			hashMap.put("user", currentUserCollection.toArray()[0]);

		// Sub-reports go into the same map under their parameter names after the user entries, so
		// they override any parameter of the same name.
		putSubReports(report, hashMap, false);

		InputStream reportInputStream = null;
		// The stored layout is a compressed, serialized compiled report; this stream is consumed
		// by the first fill attempt only, and recompilation reads the updated layout data instead.
		reportInputStream = new ByteArrayInputStream(ZipUtil.decompress(report.getLayoutData()));

		byte[] reportData              = null;
		if (beans == null) {
	        java.sql.Connection connection = null;
			try {
				// Both failures add the same message, which skips the fill because the next step
				// checks messages.
				connection = getConnection();
			} catch (ClassNotFoundException ex) {
				logger.error("Errors found:", ex);
				messages.add("errorMessages", new ActionMessage("error.isman.db.connection"));
			} catch (Exception ex) {
				logger.error("Error getting a connection from the database", ex);
				messages.add("errorMessages", new ActionMessage("error.isman.db.connection"));
			}

			if (messages.isEmpty()) {
				try {
					// A successful fill returns from inside the try, but the finally block still
					// closes the connection and the layout stream.
					return fillReport(reportInputStream, hashMap, connection, report, mimeType(request));
				} catch (IsManException e) {
					messages.add("errorMessages", new ActionMessage(e.getMessage()));
				} catch(Exception ex) {
					logger.error("-----:Fill Report EXCEPTION ", ex);
					// Database permission failures are recognized by "permission denied" in the
					// exception's or its cause's message and shown as an access error; every other
					// failure gets the generic difficulties message.
					if((ex.getMessage() != null && ex.getMessage().indexOf("permission denied") >= 0)
							|| (ex.getCause() != null
									&& ex.getCause().getMessage() != null
									&& ex.getCause().getMessage().indexOf("permission denied") >= 0)) {
						messages.add("errorMessages", new ActionMessage("access.not.granted"));
					} else {
						messages.add("errorMessages", new ActionMessage("error.difficulties.message"));
					}
				} finally {
					if (connection != null) {
						try {
							connection.close();
						} catch (SQLException se) {
							logger.error("ERROR Closing the Connection", se);
							messages.add("errorMessages", new ActionMessage("error.difficulties.message"));
						}
					}
					if(reportInputStream != null)
						reportInputStream.close();
				}
			}
		} else {
			try {
				// No database connection is opened on this path; the beans are the data source
				// given to the fill.
				return fillReportFromCollection(reportInputStream, hashMap, beans, report, mimeType(request));
			} catch (IsManException e) {
				messages.add("errorMessages", new ActionMessage(e.getMessage()));
			} catch(Exception ex) {
				logger.error("Error filling the report from a collection of beans", ex);
				messages.add("errorMessages", new ActionMessage("error.difficulties.message"));
			} finally {
				if(reportInputStream != null)
					reportInputStream.close();
			}
		}
		// Reached only after an error was added to messages, so the result here is null.
		return reportData;
	}



	/**
	 * reset discards anything already buffered, including headers; it needs an uncommitted
	 * response, and execute writes nothing before this call.
	 */
	private static void setupResponse( byte[] reportData, String mimeType,
										HttpServletResponse response ) throws Exception
	{
		response.reset();
		response.setContentType(mimeType);
		response.setContentLength(reportData.length);
		// The whole report is in memory, so the declared length equals the array length, and the
		// stream is closed after flushing.
		response.getOutputStream().write(reportData, 0, reportData.length);
		response.getOutputStream().flush();
		response.getOutputStream().close();
	}



	/**
	 * The format asked for (request attribute or parameter "report-mime-type", as set by the
	 * searchTo* methods), PDF when none.
	 */
	private static String mimeType(HttpServletRequest request)
	{
		// A request attribute wins over a request parameter of the same name; e.g. no attribute
		// and parameter "text/csv" gives CSV, and neither gives PDF.
		Object mimeType = request.getAttribute("report-mime-type") != null ? request.getAttribute("report-mime-type") : request.getParameter("report-mime-type");
		return mimeType == null ? CONTENT_TYPE_PDF : (String) mimeType;
	}

	/**
	 * Writes the filled report as HTML, XLS or CSV after the MIME type, as PDF otherwise.
	 */
	private static byte[] export(JasperPrint jasperPrint, String mimeType) throws JRException
	{
		// PDF is the default exporter, so any type other than the three exact strings below,
		// compared case-sensitively, is exported as PDF.
		JRExporter exporter = new JRPdfExporter();
		if ("text/html".equals(mimeType)) {
			exporter = new JRHtmlExporter();
			// Without alignment images the HTML needs no separate image files, so the single byte
			// array is the whole output.
			exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
		} else if ("application/xls".equals(mimeType)) {
			exporter = new JRXlsExporter();
		} else if ("text/csv".equals(mimeType)) {
			exporter = new JRCsvExporter();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		exporter.exportReport();
		// Every exporter writes into the same in-memory stream, whose bytes become the response
		// body.
		return out.toByteArray();
	}



	private static void putSessionParameters(Map<String, Object> reportParameters, HttpServletRequest request)
	{//Passes the "rpt"-prefixed session attributes and request parameters to the report, without the prefix

//First the session attributes
		HttpSession session = request.getSession();
		// Matching names are collected first and removed after the loop, so the session is not
		// changed while its attribute names are being enumerated.
		Enumeration attribEnum  = session.getAttributeNames();
		if(attribEnum != null) {
			String attribName = null;
			List<String> attribToRemove = new ArrayList<String>();
			while(attribEnum.hasMoreElements()) {
				attribName = (String)attribEnum.nextElement();
				// Names must be longer than three characters, so a bare "rpt" is ignored and never
				// produces an empty key; e.g. "rptReportTitle" becomes the ReportTitle entry read
				// by doRun.
				if(attribName != null  &&  (attribName.length() > 3) && (attribName.startsWith("rpt"))) {
					attribToRemove.add(attribName);
					reportParameters.put(attribName.substring(3), session.getAttribute(attribName) );
				}
			}

			if(!attribToRemove.isEmpty()) {
				for (String remove: attribToRemove) {
					session.removeAttribute(remove);
				}
			}
		}
//Then the request parameters
		Enumeration requestParametersNames = request.getParameterNames();
		if(requestParametersNames != null) {
			String paramName = null;
			List<String> attribToRemove = new ArrayList<String>();
			while(requestParametersNames.hasMoreElements()) {
				paramName = (String)requestParametersNames.nextElement();
				// Request parameters are read after the session attributes, so a parameter
				// replaces a session value with the same stripped name; only the first value of a
				// multi-valued parameter is passed.
				if(paramName != null  &&  (paramName.length() > 3) && (paramName.startsWith("rpt"))) {
					attribToRemove.add(paramName);
					reportParameters.put(paramName.substring(3), request.getParameter(paramName) );
				}
			}
			if(!attribToRemove.isEmpty()) {
				for (String remove: attribToRemove) {
					session.removeAttribute(remove);
				}
			}
		}

		// A "reportParams" map is applied last, so its entries override both prefixed sources, and
		// it is removed so that it serves a single report.
		if(session.getAttribute("reportParams") != null) {
			Map<String, Object> collection= (Map<String, Object>) request.getSession().getAttribute("reportParams");
			if(collection != null && !collection.isEmpty())
				reportParameters.putAll(collection);
			request.getSession().removeAttribute("reportParams");
		}
	}



	/**
	 * Sorts the beans with the report's comparator class, or by their natural order
	 * when no comparator is set and the beans are comparable.
	 */
	private ActionForward sortBeans(Report rpt, Collection collection, ActionMapping mapping, HttpServletRequest request,
			ActionMessages messages, Object firstObject)
	{
		// Returns null when sorting worked or was not needed, or an error forward when the
		// comparator class cannot be loaded or instantiated; the collection is sorted in place.
		boolean sorted    = false;
		ActionForward forward = null;

		if (rpt != null && !ConvertUtils.isBlank(rpt.getComparatorClass())) {
			try {
				Class comparatorClass = Class.forName(rpt.getComparatorClass());
				// The collection must be a List for this cast, and the comparator class needs an
				// accessible no-argument constructor for newInstance.
				Collections.sort((List)collection, (Comparator)comparatorClass.newInstance());
				sorted = true;
			} catch (ClassNotFoundException e) {
				logger.error("comparatorClass not found",e);
				forward = errorResponse(mapping, request, messages, "error.difficulties.message");
			} catch (InstantiationException e) {
				logger.error("comparatorClass instantiation error",e);
				forward = errorResponse(mapping, request, messages, "error.difficulties.message");
			} catch (IllegalAccessException e) {
				logger.error("comparatorClass illegal access error",e);
				forward = errorResponse(mapping, request, messages, "error.difficulties.message");
			}
		}

		if (forward == null) {
			// Natural ordering is tried only for a known report and only when the first bean is
			// Comparable; the other beans are not checked.
			if(!sorted && rpt != null) {
				if (firstObject instanceof Comparable)
					Collections.sort((List)collection);
			}
		}

		return forward;
	}


	/**
	 * Adds the message key under "errorMessages", the same property doRun uses, then saves the
	 * messages and forwards.
	 */
	private ActionForward errorResponse(ActionMapping mapping, HttpServletRequest request, ActionMessages messages, String message)
	{
		messages.add("errorMessages", new ActionMessage(message));
		return errorResponse(mapping, request, messages);
	}

	private ActionForward errorResponse(ActionMapping mapping, HttpServletRequest request, ActionMessages messages)
	{
		saveMessages(request, messages);

		// Errors always forward to "enter", unlike the session "home" used for anonymous requests.
		return mapping.findForward("enter");
	}


	/**
	 * Loads the sub-reports into the parameter map; on class incompatibilities the
	 * sub-reports are recompiled and loaded once more.
	 */
	private static void putSubReports(Report report, Map<String, Object> hashMap, boolean retry) throws IOException, IsManException
	{
		// Reports without resources leave the map unchanged.
		if(report.getResources() != null && !report.getResources().isEmpty())
		{
			InputStream recompiledInput = null;
			boolean recompilationAsked = false;;

			// Each resource supplies either compressed compiled data, preferred when present, or
			// compressed source that is compiled here on the fly; the loaded JasperReport object
			// is put under the resource's parameter name.
			Iterator subIt = report.getResources().iterator();
			Report.Resource sub = null;
			while(subIt.hasNext())
			{
				sub = (Report.Resource)subIt.next();
				try {
					if(sub.getData() != null)
						recompiledInput = new ByteArrayInputStream(ZipUtil.decompress(sub.getData()));
					else if(sub.getSource() != null) {
						ByteArrayOutputStream compiledSub = new ByteArrayOutputStream();
						compileReport(new ByteArrayInputStream(ZipUtil.decompress(sub.getSource())), compiledSub);
						recompiledInput = new ByteArrayInputStream(compiledSub.toByteArray());
					}
					// The map may already hold the name from a session parameter or an earlier
					// pass, and the sub-report replaces it.
					if(hashMap.containsKey(sub.getParameterName()))
						hashMap.remove(sub.getParameterName());
					hashMap.put(sub.getParameterName(), JRLoader.loadObject(recompiledInput));
				} catch (JRException e) {
					// "local class incompatible" is the message Java serialization gives when
					// stored data was written with a different version of a class; the loop stops
					// at the first such sub-report and the retry below reloads them all.
					if((e.getMessage() != null && e.getMessage().toLowerCase().contains("local class incompatible"))
							|| (e.getCause() != null
									&& e.getCause().getMessage() != null
									&& e.getCause().getMessage().toLowerCase().contains("local class incompatible")))
					{
						logger.debug("fillReportFromCollection():request recompilation");
						recompilationAsked = true;
						break;
					} else {
						logger.error("putSubReports() JRException found:", e);
					}
				} catch (Exception e) {
					// Any other failure only skips that sub-report; the fill then runs without it.
					logger.error("putSubReports() Exception found:", e);
				} finally {
					if(recompiledInput != null) {
						try {
							recompiledInput.close();
						} catch (IOException e) {
							logger.error("putSubReports() IOException found:", e);
						}
						// Cleared so that a later resource with neither data nor source does not
						// reuse this closed stream.
						recompiledInput = null;
					}
				}
			}

			// retry limits recompilation to one round: the nested call passes true, so a second
			// incompatibility leaves the remaining sub-reports unloaded.
			if(recompilationAsked) {
				if(!retry) {
					recompileSubreports(report);
					putSubReports(report, hashMap, true);
				}
			}
		}
	}


	/**
	 * Fills the report from the database connection; on class incompatibilities the
	 * report is recompiled from its source, saved and filled again.
	 */
	private static byte[] fillReport(InputStream reportInputStream, Map<String, Object> hashMap, Connection connection, Report report, String mimeType)
			throws IsManException, Exception
	{
		// Returns the exported bytes, or null when no JasperPrint was produced or an incompatible
		// layout has no source to recompile; other JRExceptions are rethrown for doRun to map to a
		// message.
		byte[] reportData         = null;
		boolean recompileMainReport = false;

		try {
			JasperPrint jasperPrint  = JasperFillManager.fillReport((JasperReport)JRLoader.loadObject(reportInputStream), hashMap, connection);

			if (jasperPrint == null) {
				logger.debug("fillReport(): JasperFillManager did not create the JasperPrint object");
			} else {
				reportData = export(jasperPrint, mimeType);
			}
		} catch (JRException e) {
			if((e.getMessage() != null && e.getMessage().toLowerCase().contains("local class incompatible"))
					|| (e.getCause() != null
							&& e.getCause().getMessage() != null
							&& e.getCause().getMessage().toLowerCase().contains("local class incompatible")))
			{
				recompileMainReport = true;
			} else {
				logger.debug("fillReport():[recompile]: ", e);
				if (e.getCause() != null)
					logger.debug("fillReport():[recompile] cause: ", e.getCause());
				throw e;
			}
		}

		// Recompilation needs the stored layout source; without it the flag is ignored and null is
		// returned, which execute reports as a failed publication.
		if(recompileMainReport
				&& report != null
				&& report.getLayoutSource() != null) {

			final ByteArrayOutputStream recompiledOut  = new ByteArrayOutputStream();
			final InputStream reportSource = new ByteArrayInputStream(ZipUtil.decompress(report.getLayoutSource()));

			// compileReport closes recompiledOut through its ObjectOutputStream; toByteArray still
			// works on a closed ByteArrayOutputStream.
			JasperReporter.compileReport(reportSource, recompiledOut);
			// All .jrxml sub-reports are recompiled too, so the main report and its sub-reports
			// are rebuilt in the same request.
			recompileMainReport = recompileSubreports(report);

			// Output of ten bytes or fewer counts as a failed compilation and throws
			// IsManException with key "error.report.compilation.needed".
			if(recompiledOut != null && recompiledOut.size() > 10) {
				report.setLayoutData(ZipUtil.compress(recompiledOut.toByteArray()));
				recompileMainReport = true;
				logger.debug("fillReport(): report recompiled successfully ->" + report.getLayoutSourceFilename());
			} else {
				logger.debug("fillReport():[recompile] OutputStream is null");
				throw new IsManException("error.report.compilation.needed");
			}

			// Reaching this point means the compile branch above set the flag to true, so the
			// updated report with its new layout data is always saved.
			if(recompileMainReport) {
				DAOProxy dao = new DAOProxy(Report.class);
				dao.update(report, false);
				logger.debug("fillReport():[recompile] Updated database with modified report");
			}

			if(recompiledOut != null) {
				recompiledOut.flush();
				recompiledOut.close();
			}
			if(reportSource != null) {
				reportSource.close();
			}

			InputStream reportInputStream2 = null;
			try {
				// Sub-reports are reloaded from the freshly recompiled data, with a new retry
				// allowance.
				putSubReports(report, hashMap, false);

				reportInputStream2 = new ByteArrayInputStream(ZipUtil.decompress(report.getLayoutData()));
				// This overload reads the serialized report from the stream itself, unlike the
				// first attempt, which loads and casts it first.
				JasperPrint jasperPrint  = JasperFillManager.fillReport(reportInputStream2, hashMap, connection);

				if (jasperPrint == null) {
					logger.debug("fillReport():[recompile] JasperFillManager did not create the JasperPrint object");
				} else {
					reportData = export(jasperPrint, mimeType);
				}
			} catch (JRException e) {
				if(e.getMessage().toLowerCase().contains("local class incompatible")
						|| (e.getCause() != null
								&& e.getCause().getMessage().toLowerCase().contains("local class incompatible")))
				{
					logger.debug("fillReport():[recompile 2]class incompatibilities: ", e);
					if (e.getCause() != null)
						logger.debug("fillReport():[recompile 2]class incompatibilities cause: ", e.getCause());
					// A second incompatibility after recompiling becomes the compilation-needed
					// key, which doRun turns into a user message.
					throw new IsManException("error.report.compilation.needed");
				} else {
					logger.debug("fillReport():[recompile 2]: ", e);
					if (e.getCause() != null)
						logger.debug("fillReport():[recompile 2] cause: ", e.getCause());
					throw e;
				}
			} finally {
				if(reportInputStream2!=null)
					reportInputStream2.close();
			}
		}
		return reportData;
	}



	/**
	 * Compiles the sub-reports of the report parameter whose files are JasperReports sources
	 *
	 * @return true if at least one sub-report was recompiled
	 */
	private static boolean recompileSubreports(Report report) throws IOException, IsManException
	{
		// Recompiles in memory only: the new data is stored on each resource and nothing is saved
		// here.
		boolean recompiled = false;

		if(report.getResources() != null && !report.getResources().isEmpty())
		{
			InputStream reportInputStream2;
			ByteArrayOutputStream recompiledOutSub;

			for (Report.Resource res: report.getResources() )
			{
				// Only resources whose filename ends in ".jrxml" are recompiled, and their source
				// is expected to be present; others keep their stored data.
				if( isJasperReportsSource( res.getFilename() )) {
					recompiledOutSub = new ByteArrayOutputStream();
					reportInputStream2 = new ByteArrayInputStream(ZipUtil.decompress(res.getSource()));
					JasperReporter.compileReport(reportInputStream2, recompiledOutSub);
					// Same ten-byte threshold as the main report; one failed sub-report aborts the
					// loop with IsManException, leaving earlier sub-reports already updated in
					// memory.
					if(recompiledOutSub != null
							&& recompiledOutSub.size() > 10) {
						res.setData(ZipUtil.compress(recompiledOutSub.toByteArray()));
						recompiled = true;
						logger.debug("recompileSubreports(): sub-report re-compiled successfully ->" + res.getFilename());
					} else {
						logger.debug("recompileSubreports():[recompile] OutputStream is null");
						throw new IsManException("error.report.compilation.needed");
					}

					if(recompiledOutSub != null) {
						recompiledOutSub.flush();
						recompiledOutSub.close();
					}
					if(reportInputStream2 != null) {
						reportInputStream2.close();
					}
				}
			}
		}
		// True when at least one sub-report was recompiled; false when there are no resources or
		// no source files.
		return recompiled;
	}



	/**
	 * Fills the report from a collection of beans; on class incompatibilities the
	 * report is recompiled from its source, saved and filled again.
	 */
	private static byte[] fillReportFromCollection(InputStream reportInputStream, Map<String, Object> hashMap, Collection collection, Report rpt, String mimeType)
	throws Exception, IsManException
	{
		// Same flow as fillReport, but the data comes from the beans through
		// JRBeanCollectionDataSource, sub-reports are not recompiled up front, and the report is
		// saved before the second fill.
		byte[] reportData           = null;
		boolean recompileMainReport  = false;

	    try {
	        JasperPrint jasperPrint  = JasperFillManager.fillReport((JasperReport)JRLoader.loadObject(reportInputStream), hashMap, new JRBeanCollectionDataSource(collection));

			if (jasperPrint == null) {
				logger.debug("fillReportFromCollection(): JasperFillManager did not create the JasperPrint object");
			} else {
				reportData = export(jasperPrint, mimeType);
			}
	    } catch (JRException e) {
			if((e.getMessage() != null && e.getMessage().toLowerCase().contains("local class incompatible"))
					|| (e.getCause() != null
							&& e.getCause().getMessage() != null
							&& e.getCause().getMessage().toLowerCase().contains("local class incompatible")))
			{
				logger.debug("fillReportFromCollection():request recompilation");
				recompileMainReport = true;
			} else {
				throw e;
			}
	    }

		// Without a layout source an incompatible report yields null, which execute reports as a
		// failed publication.
		if(recompileMainReport && rpt != null && rpt.getLayoutSource() != null)
		{
			final ByteArrayOutputStream recompiledOut  = new ByteArrayOutputStream();
			final InputStream reportSource = new ByteArrayInputStream(ZipUtil.decompress(rpt.getLayoutSource()));

			JasperReporter.compileReport(reportSource, recompiledOut);
			if(recompiledOut != null
					&& recompiledOut.size() > 10) {
				rpt.setLayoutData(ZipUtil.compress(recompiledOut.toByteArray()));
				DAOProxy dao = new DAOProxy(Report.class);
				// The recompiled layout is saved at once, so the next request loads a compatible
				// compiled report without recompiling.
				dao.update(rpt, false);
				recompileMainReport = true;
				logger.debug("fillReport(): report recompiled successfully ->" + rpt.getLayoutSourceFilename());
			} else {
				logger.debug("fillReport():[recompile] OutputStream is null");
				throw new IsManException("error.report.compilation.needed");
			}

			if(reportSource != null) {
				reportSource.close();
			}
			if(recompiledOut != null) {
				recompiledOut.flush();
				recompiledOut.close();
			}

			InputStream reportInputStream2 = null;
			try {
				// If the sub-reports' stored data is also incompatible, putSubReports recompiles
				// them in memory and retries once.
				putSubReports(rpt, hashMap, false);

				reportInputStream2 = new ByteArrayInputStream(ZipUtil.decompress(rpt.getLayoutData()));
				JasperPrint jasperPrint  = JasperFillManager.fillReport(reportInputStream2, hashMap, new JRBeanCollectionDataSource(collection));

				if (jasperPrint == null) {
					logger.debug("fillReportFromCollection(): JasperFillManager did not create the JasperPrint object");
				} else {
					reportData = export(jasperPrint, mimeType);
				}
			} catch (JRException e) {
				if((e.getMessage() != null && e.getMessage().toLowerCase().contains("local class incompatible"))
						|| (e.getCause() != null
								&& e.getCause().getMessage() != null
								&& e.getCause().getMessage().toLowerCase().contains("local class incompatible")))
				{
					// A second incompatibility turns into the compilation-needed key that doRun
					// shows as a message.
					throw new IsManException("error.report.compilation.needed");
				} else {
					throw e;
				}
			} finally {
				if(reportInputStream2!=null)
					reportInputStream2.close();
			}
		}

		// Null when the fill produced no JasperPrint or no recompilation was possible.
		return reportData;
	}


	/**
	 * Loads the report whose primary key is given as a string.
	 *
	 * @return the Report, or null if the key is not a number
	 */
	private static Report loadReport(Object reportKey, DAOProxy daoProxy)
	{
		Long lkey = null;
		try
		{
			// The key must be a decimal long in string form; e.g. "42" loads report 42 through the
			// proxy, while "abc" is logged and gives null.
			lkey = Long.valueOf((String)reportKey);
		}
		catch(NumberFormatException nfe)
		{
			logger.error(">execute(): Exception encountered", nfe);
			lkey = null;
		}

		if(lkey == null) {
			logger.error("--: Invalid key for the requested report");
			return null;
		}

		// What load returns for an unknown key depends on DAOProxy; execute treats null as not
		// found.
		return (Report) daoProxy.load(lkey);
	}


	/**
	 * Returns the first report whose datasourceObjectClass equals the given value, or null when
	 * there is none; the proxy must already target Report.
	 */
	private static Report fetchReportFromClass(String reportKeyVal, DAOProxy daoProxy)
	{
		Report rpt = null;

		Collection collection = daoProxy.getObjectsWhere("datasourceObjectClass", reportKeyVal);

		if(collection != null && !collection.isEmpty()) {
			rpt = (Report)collection.toArray()[0];
		} else {
			logger.debug("--: No report found for class: " + reportKeyVal);
		}

		return rpt;
	}

	/**
	 * Compiles a JasperReports XML source and writes the serialized report to the output stream.
	 */
	public static void compileReport(InputStream reportSource, OutputStream outputStream)
	throws IsManException
	{
		// JRException and IOException become IsManException with a message key; the output stream
		// receives the serialized JasperReport that JRLoader.loadObject later reads.
		try {
			logger.info("Jasperreports compiling ");

			// The compiler classpath is a global JasperReports property, reset on every compile
			// from the jars currently in WEB-INF/lib.
			JRProperties.setProperty("net.sf.jasperreports.compiler.classpath", getCompilerClassPath());
			final JRCompiler compiler = new JRJavacCompiler();

			// The source is parsed as JRXML and compiled with javac, so a Java compiler must be
			// available at runtime.
			JasperDesign jasperDesign = JRXmlLoader.load(reportSource);
			final JasperReport jasperReport = compiler.compileReport(jasperDesign);

			if(jasperReport == null)
				throw new JRException("null report");

			// Closing the ObjectOutputStream also closes the caller's stream, so callers only read
			// their ByteArrayOutputStream afterwards.
			final ObjectOutputStream oos = new ObjectOutputStream(outputStream);
			oos.writeObject(jasperReport);
			oos.close();
			logger.info("Jasperreports compiling SUCCESSFUL");
		} catch (JRException e) {
			logger.error("compileReport error", e);
			throw new IsManException("error.report.compilation");
		} catch (IOException e) {
			logger.error("compileReport io error", e);
			throw new IsManException("IOException");
		}
		logger.debug("compileReport end.");
	}


	/**
	 * Builds the report compiler classpath from the matching jars of WEB-INF/lib.
	 */
	public static String getCompilerClassPath() throws IsManException
	{
		// The context path stored in App is expected to end with a separator, since "WEB-INF/lib"
		// is appended without one.
		String libPath = ((String)App.get("contextRealPath")).concat("WEB-INF/lib");
		String separator = System.getProperty("path.separator");

		File dir;
		try {
			dir = new File(libPath);
		} catch (Throwable t) {
			logger.error(" Could not load the class path dir",t);
			throw new IsManException(t.getMessage());
		}

		// Each file name, not the full path, is tested against the pattern, and matches are joined
		// with the platform path separator; e.g. with "x.jar" and "commons-digester.jar" only the
		// second is added, giving libPath + "/commons-digester.jar".
		String[] files = dir.list();
		StringBuilder path = new StringBuilder(256);
		// jars needed on the report compiler classpath
		String regex  = "^.*(beanutils|jasperreports|digester|collections|jfreechart|log4j|aan).*jar$";
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].matches(regex))
			{
				// The separator goes only before the second and later entries, so the result has
				// no leading or trailing separator and is empty when nothing matches.
				path.append(path.length() == 0 ? "" : separator);
				path.append(libPath).append('/').append(files[i]);
			}
		}

		return path.toString();
	}


	/**
	 * Looks up the data source named by the App setting "reportDatasourceName" under java:comp/env
	 * and returns an open connection that the caller must close.
	 */
	private static java.sql.Connection getConnection() throws ClassNotFoundException, Exception
	{
        java.sql.Connection connection = null;

		String datasourceName = (String)App.get("reportDatasourceName");

		Context ctx = null;
		DataSource ds = null;
		try {
			//Initialize the context
			ctx = new InitialContext();
			ds = (DataSource) ctx.lookup("java:comp/env/".concat(datasourceName));
			connection = ds.getConnection();
		} finally {
			// Closing the naming context does not close the connection already obtained.
			if(ctx != null) {
				ctx.close();
			}
		}
		if (connection != null) {
			logger.debug("--:Got a connection to the database successfully");
		}

		return connection;
	}


	/**
	 * Null names are not sources; the test is a case-sensitive suffix match, so "a.JRXML" is not
	 * one.
	 */
	public static boolean isJasperReportsSource(String fileName) {
		return (fileName != null && fileName.endsWith(JASPER_REPORTS_SOURCE_EXTENSION));
	}

	/**
	 * Same suffix test for compiled ".jasper" files.
	 */
	public static boolean isJasperReportsBinary(String fileName) {
		return (fileName != null && fileName.endsWith(JASPER_REPORTS_BINARY_EXTENSION));
	}



}
