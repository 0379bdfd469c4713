/*
 * Form-side row for one report resource: it holds the editable parameter name, description and
 * marker plus an optional uploaded source file, and writes them onto a Report.Resource. A row
 * built from a stored resource keeps that resource's hash code, which marks it as existing and is
 * the key sameAs matches on. A row built with the no-argument constructor has hash code 0 and
 * counts as new. validate reads and compiles the uploaded source into in-memory buffers, and fill,
 * called afterwards, copies changed values and those buffers onto the resource.
 */
package biz.raldanix.web.forms;

import biz.raldanix.exceptions.IsManException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.ZipUtil;
import biz.raldanix.web.actions.JasperReporter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

public class ReportResourceBean implements Comparable {
	protected static Log logger = LogFactory.getLog(ReportResourceBean.class);
	/**
	 * Row position used to build error property names such as resourceBeans[3].parameterName.
	 */
	private String index = "";
	private String parameterName = "";
	private String description = "";
	private String marker = "";
	private FormFile sourceFile;
	private String  filename = "";
	/**
	 * Hash code of the resource this row was built from; 0 marks a new row.
	 */
	private int hashCode;
	private boolean deleted;
	/**
	 * Raw and compiled bytes of the uploaded source, filled by validate and then consumed and
	 * closed by fill.
	 */
	private ByteArrayOutputStream sourceBaos;
	private ByteArrayOutputStream baos;
	
	public ReportResourceBean (Report.Resource resource) {
		this.parameterName = resource.getParameterName();
		this.description = resource.getDescription();
		this.marker  = resource.getMarker();
		this.filename = resource.getFilename();
		this.hashCode = resource.hashCode();		
	}
	public ReportResourceBean() {
	}
	/**
	 * @return Returns the parameterName.
	 */
	public String getParameterName() {
		return parameterName;
	}
	/**
	 * @param parameterName The parameterName to set.
	 */
	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return Returns the marker.
	 */
	public String getMarker() {
		return marker;
	}
	/**
	 * @param marker The marker to set.
	 */
	public void setMarker(String marker) {
		this.marker = marker;
	}
	/**
	 * @return Returns the sourceFile.
	 */
	public FormFile getSourceFile() {
		return sourceFile;
	}
	/**
	 * @param sourceFile The sourceFile to set.
	 */
	public void setSourceFile(FormFile sourceFile) {
		this.sourceFile = sourceFile;
	}
	/**
	 * @return Returns the filename.
	 */
	public String getFilename() {
		return filename;
	}
	/**
	 * @param filename The filename to set.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	/**
	 * @return Returns the deleted.
	 */
	public boolean isDeleted() {
		return deleted;
	}
	/**
	 * @param deleted The deleted to set.
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	/**
	 * @return Returns the index.
	 */
	public String getIndex() {
		return index;
	}
	/**
	 * @param index The index to set.
	 */
	public void setIndex(String index) {
		this.index = index;
	}
	/**
	 * @return true when no parameter name is set.
	 */
	public boolean isEmpty() {
		return ConvertUtils.isBlank(parameterName);
	}
	public boolean isNew() {
		return hashCode == 0;
	}
	/**
	 * Only existing rows can match; a new row never does, even against a resource whose hash code
	 * is 0.
	 */
	public boolean sameAs(Report.Resource resource) {
		return !isNew() && hashCode == resource.hashCode();
	}
	public String getErrorPropertyName() {
		return "resourceBeans[".concat(index).concat("]");
	}
	/**
	 * Copies this row onto r and returns true, or returns false without touching r when the row
	 * has no parameter name; an existing row given a resource with a different hash code throws
	 * instead.
	 */
	public boolean fill(Report.Resource r,String currentUser) throws Exception {
		boolean filled = false;
		if (!isNew() && !sameAs(r))
			throw new Exception("Report resource with paramter: ".concat(r.getParameterName())
					.concat(" does not match this resource bean: ").concat(this.parameterName));
		if (!isEmpty()) {
			boolean dirty = false;
			// Each field is written, after stripBlanks, only when it differs from the resource's
			// value, and any write marks the resource dirty.
			if (!ConvertUtils.isSame(r.getParameterName(),this.parameterName)) {
				r.setParameterName(ConvertUtils.stripBlanks(this.parameterName));
				dirty = true;
			}
			if (!ConvertUtils.isSame(r.getDescription(),this.description)) {
				r.setDescription(ConvertUtils.stripBlanks(this.description));
				dirty = true;
			}
			if (!ConvertUtils.isSame(r.getMarker(),this.marker)){
				r.setMarker(ConvertUtils.stripBlanks(this.marker));
				dirty = true;
			}
			if (sourceFile != null && !ConvertUtils.isBlank(sourceFile.getFileName())) {
				r.setSource(ZipUtil.compress(sourceBaos.toByteArray()));
				r.setFilename(sourceFile.getFileName());				
				// Compiled data is stored only when more than 10 bytes were produced; otherwise
				// the resource's existing data stays as it was.
				if (baos != null && baos.size() > 10)
					r.setData(ZipUtil.compress(baos.toByteArray()));
				sourceFile.destroy();
				dirty = true;
			}
			if (baos != null) baos.close();
			if (sourceBaos != null) sourceBaos.close();
			// User and date stamps change only when something was written.
			if (dirty) {
				r.setUserstamp(currentUser);
				r.setDatestamp(Calendar.getInstance().getTime());
			}
			filled = true;
		}
		return filled;		
	}
	/**
	 * Blank rows pass without checks. A name containing a space is rejected; for example "start
	 * date" at index 2 adds error.blanks.notAllowed under resourceBeans[2].parameterName.
	 */
	public ActionErrors validate(ActionErrors errors) {		
		logger.debug("srptBean.validate(): begin...");
		if (isEmpty()) {
			return errors;
		}
		String errorPropertyName = getErrorPropertyName();			
		if (ConvertUtils.isBlank(parameterName)) {
			errors.add(errorPropertyName + ".parameterName",new ActionMessage("error.required"));
		} else if (parameterName.matches(".*[\\ ].*")) {
			errors.add(errorPropertyName + ".parameterName",new ActionMessage("error.blanks.notAllowed"));
		}
		logger.debug("--> Validating and Compiling the resource file");
		if (sourceFile != null && !ConvertUtils.isBlank(sourceFile.getFileName())) {
			sourceBaos = new ByteArrayOutputStream();										
			ViewUtils.retrieveBytes(sourceFile, sourceBaos, errors);
			// The source is read into sourceBaos whatever its extension, but it is compiled into
			// baos only when it has a source extension; a file with another extension adds no
			// error here.
			if (JasperReporter.isJasperReportsSource(sourceFile.getFileName())) {
				try {
					baos = new ByteArrayOutputStream();   
					InputStream inputStream = sourceFile.getInputStream();
					try {
						JasperReporter.compileReport(inputStream,baos);
					} finally {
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
		} else if (isNew()) {
			errors.add(errorPropertyName + ".sourceFile",new ActionMessage("error.required"));
		}
		logger.debug("srptBean.validate(): end");
		return errors;
	}
	/**
	 * Orders rows by parameter name using the French collator; passing any other type throws
	 * ClassCastException.
	 */
	public int compareTo(Object obj) {
		Collator collator = Collator.getInstance(Locale.FRENCH);
		ReportResourceBean srptBean = (ReportResourceBean) obj;
		return collator.compare(parameterName, srptBean.getParameterName());
	}

}
