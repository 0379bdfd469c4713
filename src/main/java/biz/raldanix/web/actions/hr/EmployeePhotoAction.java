/*
 * Streams employee photos to the browser and configures EmployeeRecordAction for EmployeePhoto
 * records. The overrides give the record class, forward name, read/save/remove privilege labels
 * and removal audit-trail name. showPhoto picks a photo by the request's "key", else the face
 * photo, else the first photo. doShowPhoto uses the employee's own photo. Both write the image
 * bytes through respond with no-cache headers and return a null forward.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.hr.EmployeePhoto;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.forms.hr.EmployeeVB;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EmployeePhotoAction 
	extends EmployeeRecordAction 
{
	protected static Log logger = LogFactory.getLog(EmployeePhotoAction.class);

	/**
	 * These constants are returned by the overridden hooks below, one value per hook.
	 */
	private static Class CLASS = EmployeePhoto.class;
	private static String
		FWD = "photo"
	,	READ  = "photo read"
	,	SAVE  = "photo save"
	,	REMOVE  = "photo remove"
	,	REMOVE_AT_NAME = "audittrail.employee.photo.removed"
	;

	@Override
	protected Class recordClass() { return CLASS; }
	@Override
	protected String fwdName() { return FWD; }
	@Override
	protected String readPrivilegeLabel() { return READ; }
	@Override
	protected String savePrivilegeLabel() { return SAVE; }
	@Override
	protected String removePrivilegeLabel() { return REMOVE; }
	@Override
	protected String trailNameForRemove() { return REMOVE_AT_NAME; }

	//--------------------------------------------------------
	//
	//                 Show Photo
	//
	//--------------------------------------------------------
	public static ActionForward showPhoto(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException 
	{
		LoggerUtils.push(request, "showPhoto");
		LoggerUtils.setupMDC(request, "showPhoto");
		
		logger.debug("entering...");
	
		EmployeeVB vb = (EmployeeVB) form;
		EmployeePhoto photo = null;

		String key = request.getParameter("key");

		// With a "key" parameter the photo is looked up by that key among the records of the
		// form's EmployeePhoto record form. A non-numeric key makes Long.valueOf throw.
		if (!ConvertUtils.isBlank(key)) 
			photo = (EmployeePhoto) ConvertUtils.retrieveDatabean(vb
					.getRecordForm(CLASS).getRecords(),
					Long.valueOf(key));
		else if (vb.getBean().getPhotos() != null && !vb.getBean().getPhotos().isEmpty()) 
		{
			// prefer the face photo, otherwise take the first one
			for (Iterator i = vb.getBean().getPhotos().iterator(); i.hasNext();) {
				photo = (EmployeePhoto) i.next();
				if (photo.getAngle() == EmployeePhoto.Angle.Face)
					break;

				// photo is reset to null after each non-face photo, so it is non-null after the
				// loop only if a face photo was found.
				photo = null;
			}

			if (photo == null)
				photo = (EmployeePhoto) vb.getBean().getPhotos()
						.toArray()[0];
		}

		// When no photo is found nothing is written. The null return tells Struts not to forward,
		// since the response is produced here.
		if (photo != null) {
			logger.debug("---<> photo image size:" + photo.getImage().length
					+ " Format:" + photo.getFormat().toString());

			respond(photo.getImage(), photo.getFormat().toString(), response);

		}

		return null;
	}
	
	public static ActionForward doShowPhoto(Employee employee,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException 
	{
		LoggerUtils.push(request, "showPhoto");
		LoggerUtils.setupMDC(request, "showPhoto");
		
		logger.debug("entering...");

		// No choice is made here: whatever getEmployeePhoto returns is streamed, and null writes
		// nothing.
		EmployeePhoto photo = employee.getEmployeePhoto();
		
		if (photo != null) {
			logger.debug("---<> photo image size:" + photo.getImage().length
					+ " Format:" + photo.getFormat().toString());

			respond(photo.getImage(), photo.getFormat().toString(), response);

		}
	
		return null;
	}

	//--------------------------------------------------------
	//
	//                  R e s p o n d
	//
	//--------------------------------------------------------
	public static void respond(byte[] ba, String format, HttpServletResponse response)
		throws IOException
	{
		// Headers are set before the output stream is written, because they cannot change once the
		// response is committed. SessionManager.closeAll runs only after the bytes are flushed.
		decorateResponse(format, response);
		OutputStream os = response.getOutputStream();
		os.write(ba);
		os.flush();
		SessionManager.closeAll();
	}

	//--------------------------------------------------------
	//
	//                  decorateResponse
	//
	//--------------------------------------------------------
	protected static void decorateResponse(String format, HttpServletResponse response) 
	{
		// contentType returns null for a blank format, so no image type is declared in that case.
		response.setContentType(contentType(format));

		// HTTP 1.1.
	    response.setHeader("Cache-Control", "no-cache");
	    response.addHeader("Cache-Control", "no-store");
	    response.addHeader("Cache-Control", "max-age=0");
	    response.addHeader("Cache-Control", "must-revalidate");
	    response.addHeader("Cache-Control", "proxy-revalidate");

	    // HTTP 1.0.
	    response.setDateHeader("Expires", 1);
	    response.setHeader("Pragma", "No-cache");
	}
	
	protected static String contentType(String format) {

		String result = null;

		if (!ConvertUtils.isBlank(format)) {
			// "jpg" maps to "image/jpeg". Any other non-blank format is appended as is, for
			// example "png" gives "image/png".
			if ("jpg".equals(format))
				result = "image/jpeg";
			else
				result = "image/".concat(format);
		}

		return result;
	}
}
