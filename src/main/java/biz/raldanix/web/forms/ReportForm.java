/*
 * Struts form for creating and editing a report definition together with its compiled layout, its
 * layout source and its attached resource files. Within a request, reset clears the checkbox
 * values and the compiled-layout buffer. validate then checks the required fields and reads
 * uploaded files into in-memory buffers, compiling a source-only upload. populateModel copies form
 * properties and those buffers onto the Report held as the databean. Resource rows are mirrored as
 * ReportResourceBean objects built by initialize or populateView, checked by validateResources and
 * written back by populateResources, so validate must run before populateModel.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.ZipUtil;
import biz.raldanix.web.actions.JasperReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;
import org.apache.struts.util.LabelValueBean;

public class ReportForm extends Viewbean {
	protected static Log logger = LogFactory.getLog(ReportForm.class);
	protected FormFile file;
	protected FormFile sourcefile;
	/**
	 * Compiled layout bytes, filled by validate either from an uploaded binary or by compiling an
	 * uploaded source; reset sets it to null, and populateModel stores layout data only when it is
	 * non-null.
	 */
	ByteArrayOutputStream baos;
	/**
	 * Raw layout source bytes filled by validate; populateModel compresses and stores them when a
	 * source file name was uploaded.
	 */
	ByteArrayOutputStream sourcebaos;
	/**
	 * One row per stored resource plus two blank rows for additions, rebuilt by initialize and
	 * populateView.
	 */
	private List<ReportResourceBean> resourceBeans;
	/**
	 * Username that populateResources stamps onto changed resources; it must be set before
	 * populateModel runs.
	 */
	private String currentUser;

	public ReportForm() {
		super(Report.class.getName());
		setBrowseQuery("load_all_reports");
	}
	/**
	 * Maps each of the seven operation names to the message key of the permission it requires.
	 */
	@Override
	public Map<String, String> getSecurityMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("create", "security.report.create");
		map.put("read", "security.report.read");
		map.put("update", "security.report.update");
		map.put("delete", "security.report.delete");
		map.put("incinerate", "security.report.incinerate");
		map.put("run", "security.report.run");
		map.put("compile", "security.report.compile");
		return map;
	}
	public Report getBean() {
		return (Report) getDatabean();
	}
	public void setBean(Report report) {
		setDatabean(report);
	}
	public String getBeanDescription() {
		return getBean() == null ? null : getBean().getTitle();
	}
	public FormFile getLayoutFileData() {
		return file;
	}
	public void setLayoutFileData(FormFile file) {
		this.file = file;
	}
	public FormFile getLayoutFileSource() {
		return sourcefile;
	}
	public void setLayoutFileSource(FormFile sourcefile) {
		this.sourcefile = sourcefile;
	}
	public List<ReportResourceBean> getResourceBeans() {
		return resourceBeans;
	}
	public void setResourceBeans(List<ReportResourceBean> resourceBeans) {
		this.resourceBeans = resourceBeans;
	}
	public String getCurrentUser() {
		return currentUser;
	}
	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}
	/**
	 * Builds the four display-location choices, with labels looked up through i18n for the current
	 * locale and values that are the Report display constants as strings; loadResources is called
	 * before the label lookups.
	 */
	public List<LabelValueBean> getDisplayTypes() {
		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		loadResources();
		list.add(new LabelValueBean(i18n.getMessage(getLocale(),"form.report.displayFrom.form"),String.valueOf(Report.DISPLAY_FROM_FORM)));
		list.add(new LabelValueBean(i18n.getMessage(getLocale(),"form.report.displayFrom.listing"),String.valueOf(Report.DISPLAY_FROM_LISTING)));
		list.add(new LabelValueBean(i18n.getMessage(getLocale(),"form.report.displayFrom.search"),String.valueOf(Report.DISPLAY_FROM_SEARCH)));
		list.add(new LabelValueBean(i18n.getMessage(getLocale(),"form.report.displayFrom.all"),String.valueOf(Report.DISPLAY_FROM_ALL)));

		return list;
	}
	/**
	 * Returns each stored resource's parameter name as both label and value, or an empty list when
	 * the report has no resource collection.
	 */
	public List<LabelValueBean> getResourcesNames() {
		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		if (getBean().getResources()!= null) 
			for (Report.Resource resource:getBean().getResources()) {
				list.add(new LabelValueBean(resource.getParameterName(),resource.getParameterName()));
			}
		return list;
	}
	@Override
	public void initialize() throws Exception {
		super.initialize();
		// Two blank rows give the page empty slots for adding resources to a new report.
		resourceBeans = new ArrayList<ReportResourceBean>();
		for (int i=0;i<2;i++) 
			resourceBeans.add(new ReportResourceBean());
	}
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		resetLocale(request);
		setProperty("displayFrom","");
		// an unticked checkbox posts nothing
		setProperty("active","false");
		setProperty("public","false");
		baos = null;
	}
	/**
	 * Lists the files in the configured reports directory whose names end with the configured
	 * layout extension; the directory is the configDynaBean reportsDirectory entry resolved to a
	 * real path. A null path makes new File throw, which is caught and yields an empty list, as
	 * does list() returning null for a missing or unreadable directory.
	 */
	public List<LabelValueBean> getLayoutFilenames() {
		Map<String,Object> cfg = (Map) servlet.getServletContext().getAttribute("configDynaBean");		
		String realPath = servlet.getServletContext().getRealPath((String) cfg.get("reportsDirectory"));
		String layoutExt  = (String) cfg.get("reportsLayoutFileExtension");
		File layoutDirectory = null;
		try {
			layoutDirectory = new File(realPath);				
		}catch(Throwable t) {
			t.printStackTrace();
		}
		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		String[] filenames = layoutDirectory == null ? null : layoutDirectory.list();
		if (filenames != null)  {						
			for (String filename : filenames ) {
				if (filename.endsWith(layoutExt)) {					
					list.add(new LabelValueBean(filename,filename));
				}
			}
		}
		return list;
	}
	@Override
	public void populateView(Databean databean,HttpServletRequest request) throws Exception {
		super.populateView(databean, request);
		Report report = getBean();
		// Each stored resource becomes a row carrying that resource's hash code, which
		// populateResources later uses to match it back; two blank rows follow for new entries.
		resourceBeans = new ArrayList<ReportResourceBean>();
		if (report.getResources() != null && !report.getResources().isEmpty()) {
			for (Report.Resource resource : report.getResources()) {
				resourceBeans.add(new ReportResourceBean(resource));
			}
		}
		for (int i=0;i<2;i++) 
			resourceBeans.add(new ReportResourceBean());

	}
	@Override
	public void populateModel(HttpServletRequest request,ActionMessages messages) throws Exception {
		Report report = (Report) getDatabean();

        // Text properties pass through stripBlanks before being set on the report.
        report.setName(stripBlanks((String) getProperty("name")));
		report.setDescription(stripBlanks((String)getProperty("description")));
		report.setLayoutFilename(stripBlanks((String)getProperty("layoutFilename")));
		report.setFileFormat(stripBlanks((String)getProperty("fileFormat")));
		report.setNote(stripBlanks((String)getProperty("note")));
		report.setActive(ConvertUtils.toBoolean((getProperty("active"))));
		report.setTitle(stripBlanks((String)getProperty("title")));	
		report.setHeader(stripBlanks((String)getProperty("header")));
		report.setFooter(stripBlanks((String)getProperty("footer")));		
		report.setPageHeader(stripBlanks((String)getProperty("pageHeader")));
		report.setPageFooter(stripBlanks((String)getProperty("pageFooter")));		
		report.setSqlStatement(stripBlanks((String)getProperty("sqlStatement")));		
		report.setOwner(stripBlanks((String)getProperty("owner")));
		report.setRoles(stripBlanks((String)getProperty("roles")));
		report.setUsers(stripBlanks((String)getProperty("users")));
		report.setAdminRoles(stripBlanks((String)getProperty("adminRoles")));
		report.setAdminUsers(stripBlanks((String)getProperty("adminUsers")));
		report.setDatasourceObjectClass(stripBlanks((String)getProperty("datasourceObjectClass")));
		report.setComparatorClass(stripBlanks((String)getProperty("comparatorClass")));
		report.setDisplayFrom(stripBlanks((String)getProperty("displayFrom")));
		report.setReportMarker(stripBlanks((String)getProperty("reportMarker")));
		
		// false is passed as the default; reset sets the property to "false", so an unticked box
		// saves as false.
		report.setPublic(ConvertUtils.toBoolean(getProperty("public"), false));
		// Relies on validate having filled sourcebaos for this upload.
		if (sourcefile != null && !isBlank(sourcefile.getFileName())) {
			report.setLayoutSource(ZipUtil.compress(sourcebaos.toByteArray()));
			report.setLayoutSourceFilename(sourcefile.getFileName());
		}
		// The uploaded temporary file is destroyed once its bytes are copied, or when it carried
		// no file name.
		if (sourcefile !=null) sourcefile.destroy();
		// An uploaded binary's file name overrides the layoutFilename property set above.
		if (file != null && !isBlank(file.getFileName())) {
			report.setLayoutFilename(file.getFileName());
		}
		// baos holds either the uploaded binary or the layout compiled from a source-only upload;
		// when neither was uploaded it stays null from reset, and the existing layout data is
		// kept.
		if (baos != null) 
			report.setLayoutData(ZipUtil.compress(baos.toByteArray()));
		if (file != null) file.destroy();
		// Resource rows are written last and stamped with currentUser.
		populateResources(currentUser);
	}
	@Override
	public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		
		// These required-field errors are added before validateResources, which stops at the first
		// error, so a missing name, description or title skips resource validation and
		// compilation.
		if (isBlank((String)getProperty("name"))) {
			errors.add("property(name)",new ActionMessage("error.required"));
		}
		if (isBlank((String)getProperty("description"))) {
			errors.add("property(description)",new ActionMessage("error.required"));
		}
		if (isBlank((String) getProperty("title"))) {
			errors.add("property(title)",new ActionMessage("error.required"));
		}																			
		
		validateResources(errors);						
		// Struts' multipart handler sets this attribute when the request body exceeded the
		// configured maximum.
		Boolean maxLengthExceeded = (Boolean) request
    			.getAttribute(MultipartRequestHandler.ATTRIBUTE_MAX_LENGTH_EXCEEDED);
		if (maxLengthExceeded != null && maxLengthExceeded.booleanValue()) {
			errors.add("error.upload.maxLengthExceeded",new ActionMessage("error.upload.maxLengthExceeded"));
		}
		//*************************************************************
		// Validate both the compiled binary and source formats...
		//*************************************************************
		if (file != null && !isBlank(file.getFileName())) {
			// A binary upload must have a binary extension and come with a source file that has a
			// source extension; only when all checks pass are both files read into baos and
			// sourcebaos.
			if (!JasperReporter.isJasperReportsBinary((file.getFileName()))) {
				errors.add("layoutFileData",
				                new ActionMessage("error.report.file.type"));
			}else
				if (sourcefile == null || isBlank(sourcefile.getFileName())) {
					errors.add("layoutFileSource",new ActionMessage("error.required"));
				}else 
					if (!JasperReporter.isJasperReportsSource((sourcefile.getFileName()))) {
						errors.add("layoutFileSource",
				                new ActionMessage("error.report.file.type"));
					} else {
						baos = new ByteArrayOutputStream();
						ViewUtils.retrieveBytes(file, baos, errors);
						sourcebaos = new ByteArrayOutputStream();
						ViewUtils.retrieveBytes(sourcefile,sourcebaos,errors);
					}
		} else {//the user is uploading/editing a source file only
			logger.debug("--> A Pre-compiled Layout File is not specified");
			// With no binary, a source upload is kept raw in sourcebaos and also compiled from a
			// fresh input stream into baos, so populateModel saves both.
			if (sourcefile != null && !isBlank(sourcefile.getFileName())) {					
				if (!JasperReporter.isJasperReportsSource(sourcefile.getFileName())) {
					errors.add("layoutFileSource",new ActionMessage("error.report.file.type"));
				} else {
					sourcebaos = new ByteArrayOutputStream();
					ViewUtils.retrieveBytes(sourcefile,sourcebaos,errors);
					// Compilation failures become statusMessages errors: an IsManException's
					// message is used as the message key, and other failures are logged and mapped
					// to fixed keys.
					try {
						baos = new ByteArrayOutputStream();
						InputStream inputStream = sourcefile.getInputStream();
						try {
							JasperReporter.compileReport(inputStream, baos);
						} finally {
							// The stream is closed even when compilation throws.
							inputStream.close();
						}
						
					} catch (IsManException ex) {
						errors.add("statusMessages", new ActionMessage(ex.getMessage()));
					} catch (FileNotFoundException ex) {
						logger.error("file not found",ex);
						errors.add("statusMessages", new ActionMessage("FileNotFoundException"));
					} catch (IOException ex) {
						logger.error("io exception",ex);
						errors.add("statusMessages", new ActionMessage("IOException"));
					} catch (Exception ex) {
						logger.error("exception",ex);
						errors.add("statusMessages", new ActionMessage("error.errors.encountered"));
					}												
				}
			}
		}
		return errors;
	}
	/**
	 * Validates rows in order and stops as soon as errors holds anything, including errors added
	 * before this call, so only rows up to the first failing one are checked and have their source
	 * files read.
	 */
	public void validateResources(ActionErrors errors) {
		if (resourceBeans != null) 
			for (Iterator iter = resourceBeans.iterator();iter.hasNext() && errors.isEmpty();) {
				ReportResourceBean srptBean = (ReportResourceBean) iter.next();
				srptBean.validate(errors);				
			}
	}
	/**
	 * Writes rows back onto the report. Blank rows are skipped; new rows (no captured hash code)
	 * become new resources, inserted only when fill accepts them; existing rows are matched to a
	 * stored resource by the hash code captured in populateView.
	 */
	public void populateResources (String userstamp) throws Exception {
		logger.debug("populateResources(): begin...");
		Report report = getBean();
		for (ReportResourceBean srptBean : resourceBeans) {
			if (!srptBean.isEmpty()) {
				if (srptBean.isNew()) {
					Report.Resource r = new Report.Resource();
					if (srptBean.fill(r, userstamp)) {
						logger.debug(MessageFormat.format("populateResources(): adding {0}",srptBean.getParameterName()));
						report.insert(r);
					}
				} else {
					boolean found = false;
					for ( Iterator iter = report.getResources().iterator();!found && iter.hasNext();) {
						Report.Resource r = (Report.Resource) iter.next();
						// The loop stops on the first match, so at most one resource is touched; a
						// row whose resource is not found changes nothing.
						found = srptBean.sameAs(r);
						if (found) {
							if (srptBean.isDeleted()) {
								logger.debug(MessageFormat.format("populateResources(): removing {0}",r.getParameterName()));
								// Removal goes through the iterator so the collection can change
								// without breaking the loop.
								iter.remove();
							} else {
								srptBean.fill(r, userstamp);								
								logger.debug(MessageFormat.format("populateResources(): editting {0}",r.getParameterName()));
							}
						}
					}
				}
			}
		}
		logger.debug("populateResources(): end");
	}
}
