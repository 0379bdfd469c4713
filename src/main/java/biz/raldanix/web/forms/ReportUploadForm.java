/*
 * Struts form holding up to five uploaded report layout files in fixed slots, which
 * getReportLayoutFiles gathers into a list. Its validate checks only whether the multipart request
 * exceeded the upload size limit, not the file types or contents.
 */
package biz.raldanix.web.forms;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;

public class ReportUploadForm extends ActionForm {
	protected FormFile reportLayoutFile1 = null;
	protected FormFile reportLayoutFile2 = null;
	protected FormFile reportLayoutFile3 = null;
	protected FormFile reportLayoutFile4 = null;
	protected FormFile reportLayoutFile5 = null;
	/**
	 * @return the reportLayoutFile1
	 */
	public FormFile getReportLayoutFile1() {
		return reportLayoutFile1;
	}
	/**
	 * @param reportLayoutFile1 the reportLayoutFile1 to set
	 */
	public void setReportLayoutFile1(FormFile reportLayoutFile1) {
		this.reportLayoutFile1 = reportLayoutFile1;
	}
	/**
	 * @return the reportLayoutFile2
	 */
	public FormFile getReportLayoutFile2() {
		return reportLayoutFile2;
	}
	/**
	 * @param reportLayoutFile2 the reportLayoutFile2 to set
	 */
	public void setReportLayoutFile2(FormFile reportLayoutFile2) {
		this.reportLayoutFile2 = reportLayoutFile2;
	}
	/**
	 * @return the reportLayoutFile3
	 */
	public FormFile getReportLayoutFile3() {
		return reportLayoutFile3;
	}
	/**
	 * @param reportLayoutFile3 the reportLayoutFile3 to set
	 */
	public void setReportLayoutFile3(FormFile reportLayoutFile3) {
		this.reportLayoutFile3 = reportLayoutFile3;
	}
	/**
	 * @return the reportLayoutFile4
	 */
	public FormFile getReportLayoutFile4() {
		return reportLayoutFile4;
	}
	/**
	 * @param reportLayoutFile4 the reportLayoutFile4 to set
	 */
	public void setReportLayoutFile4(FormFile reportLayoutFile4) {
		this.reportLayoutFile4 = reportLayoutFile4;
	}
	/**
	 * @return the reportLayoutFile5
	 */
	public FormFile getReportLayoutFile5() {
		return reportLayoutFile5;
	}
	/**
	 * @param reportLayoutFile5 the reportLayoutFile5 to set
	 */
	public void setReportLayoutFile5(FormFile reportLayoutFile5) {
		this.reportLayoutFile5 = reportLayoutFile5;
	}


	/**
	 * Returns the filled slots in slot order, skipping nulls; with only slots 1 and 4 set the list
	 * is [reportLayoutFile1, reportLayoutFile4], and with none set it is empty.
	 */
	public List getReportLayoutFiles() {
		List list = new ArrayList();
		if( reportLayoutFile1 != null) {
			list.add(reportLayoutFile1);
		}
		
		if( reportLayoutFile2 != null) {
			list.add(reportLayoutFile2);
		}
		
		if( reportLayoutFile3 != null) {
			list.add(reportLayoutFile3);
		}
		
		if( reportLayoutFile4 != null) {
			list.add(reportLayoutFile4);
		}
		
		if( reportLayoutFile5 != null) {
			list.add(reportLayoutFile5);
		}
		
		return list;
	}
	/**
	 * Takes no arguments, so it is an overload rather than the reset(ActionMapping,
	 * HttpServletRequest) that Struts calls, and it clears no slots.
	 */
	public void reset() {
	}
	public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();		
		// The flag is a request attribute set by the multipart handler; when it is absent, no
		// error is added.
		Boolean maxLengthExceeded = (Boolean) request.getAttribute(MultipartRequestHandler.ATTRIBUTE_MAX_LENGTH_EXCEEDED);
		if (maxLengthExceeded != null && maxLengthExceeded.booleanValue()) {
			errors.add("error.upload.maxLengthExceeded",new ActionMessage("error.upload.maxLengthExceeded"));
		}
		return errors;
	}
}
