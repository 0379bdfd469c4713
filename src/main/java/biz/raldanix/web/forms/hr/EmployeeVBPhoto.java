/*
 * Handles employee photos. It selects or creates an EmployeePhoto, offers two angle choices, and
 * checks an uploaded image during validation. During validation it also crops the upload to a
 * centred 4:5 portrait, scales it to 512x640 and keeps the encoded bytes in the image field.
 * populateModel later stores those bytes, the filename and the format on the record, along with
 * the angle and note, and logs an audit entry. validate must therefore run on the same instance
 * before populateModel, because populateModel stores an upload only when image is non-null. The
 * uploaded FormFile is cleared by populateView and destroyed after populateModel.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.hr.EmployeePhoto;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.forms.Viewbean;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

//=========== Viewbean: Employee - Photo section ====================================

public class EmployeeVBPhoto extends EmployeeVBRecord {

	protected static Log logger = LogFactory.getLog(EmployeeVBPhoto.class);

	/**
	 * Filled by crop and read by populateModel. Nothing in this class clears it, so it is stored
	 * again only when an upload file is also present.
	 */
	private byte[] image;

	public EmployeeVBPhoto() {
	}

	public EmployeeVBPhoto(EmployeeVB empForm) {
		this.empForm = empForm;
	}

	public EmployeePhoto getSelectedRecord() {
		return (this.selectedRecord == null) ? new EmployeePhoto() : (EmployeePhoto) this.selectedRecord;
	}

	public String getRecordDescription() {
		EmployeePhoto record = getSelectedRecord();
		return (record == null || record.getEmployee() == null) ? null : record.getText();
	}

	/**
	 * Offers two choices whose labels come from the resources in the form's locale, falling back
	 * to French. Each value is the enum name, so populateModel can read it back with
	 * Angle.valueOf.
	 */
	public List<LabelValueBean> getAngles() {
		List<LabelValueBean> angles = new ArrayList<LabelValueBean>();

		MessageResources resources = empForm.loadResources();
		Locale locale = empForm.getLocale();
		// check for null locale - default locale to French
		if (locale == null)
			locale = Locale.FRENCH;

		angles.add(new LabelValueBean(resources.getMessage(locale, "form.employee.photo.angle.front"),
				EmployeePhoto.Angle.Face.toString()));
		angles.add(new LabelValueBean(resources.getMessage(locale, "form.employee.photo.angle.side"),
				EmployeePhoto.Angle.Profile.toString()));
		return angles;
	}

	/**
	 * Clear old and set fresh markers.
	 * 
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	public void populateView(HttpServletRequest request, Long id) throws Exception {

		// No selection and no id gives an empty record; an id replaces the selection; otherwise
		// the current selection is kept.
		if (this.selectedRecord == null && id == null)
			this.selectedRecord = new EmployeePhoto();
		else if (id != null)
			selectRecord(id);

		EmployeePhoto selectedRecord = (EmployeePhoto) this.selectedRecord;
		empForm.setProperty("photo.angle", selectedRecord.getAngle());
		empForm.setProperty("photo.note", selectedRecord.getNote());
		// clear file form field to avoid processing the upload again
		empForm.setImageFile(null);
	}

	public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
		logger.debug(">populateModel(): begin...");

		EmployeePhoto selectedRecord = (EmployeePhoto) this.selectedRecord;
		// new record, attach it to the employee
		if (!selectedRecord.isPersistent()) {
			empForm.getBean().insert(selectedRecord);
			selectedRecord.setEmployee(empForm.getBean());
			selectedRecord.setParentType(empForm.getBean().getKeyType());
		}

		// collect the changes for the audit trail
		StringBuilder msgString = new StringBuilder(128);

		String oldAngle = selectedRecord.getAngle() == null ? null : selectedRecord.getAngle().toString();
		// Angle.valueOf throws for text that is not an Angle name, while validate checks only that
		// the angle is non-blank.
		selectedRecord.setAngle(EmployeePhoto.Angle.valueOf(ConvertUtils.stripBlanks((String) empForm.getProperty("photo.angle"))));
		String newAngle = selectedRecord.getAngle() == null ? null : selectedRecord.getAngle().toString();
		if (!ConvertUtils.isSame(oldAngle, newAngle)) {
			if (!ConvertUtils.isBlank(oldAngle))
				msgString.append(oldAngle);
			msgString.append("-->").append(newAngle);
		}

		selectedRecord.setNote(ConvertUtils.stripBlanks((String) empForm.getProperty("photo.note")));

		// The upload is stored only when a named file was posted and crop produced bytes for it.
		if (empForm.getImageFile() != null && !ConvertUtils.isBlank(empForm.getImageFile().getFileName())
				&& image != null) {
			selectedRecord.setFilename(empForm.getImageFile().getFileName());
			selectedRecord.setImage(image);

			// Save the photo format
			String oldFormat = selectedRecord.getFormat() == null ? null : selectedRecord.getFormat().toString();
			// The format is the filename extension, e.g. "me.png" gives "png", which is
			// upper-cased to "PNG" for the Format lookup.
			String newFormat = getFileExtension(empForm.getImageFile().getFileName());
			logger.debug(">populateModel(): Format=" + newFormat);
			if (!ConvertUtils.isSame(oldFormat, newFormat)) {
				selectedRecord.setFormat(EmployeePhoto.Format.valueOf(newFormat.toUpperCase()));
				if (!ConvertUtils.isBlank(oldFormat))
					msgString.append(oldFormat);
				msgString.append("-->").append(newFormat);
			}
		}

		// Frees the upload's temporary data and drops the reference so that a later call does not
		// process the same file again.
		if (empForm.getImageFile() != null) {
			empForm.getImageFile().destroy();
			empForm.setImageFile(null);
		}

		// log message to the audit trail
		// NOTE: Use different message to log where the record was
		// added different than when modified.
		if (msgString.length() > 1 && selectedRecord.isPersistent())
			empForm.getBean().insertAuditTrail(request.getRemoteUser(), "audittrail.employee.photo.modified",
					msgString.toString());
		else if (msgString.length() > 1)
			empForm.getBean().insertAuditTrail(request.getRemoteUser(), "audittrail.employee.photo.added",
					selectedRecord.getAngle().toString());

		logger.debug(">populateModel(): done");
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		logger.debug("validate: begin");

		// The angle is always required. Struts sets the MaxLengthExceeded attribute when the
		// request body exceeded the upload limit.
		if (Viewbean.isBlank((String) empForm.getProperty("photo.angle")))
			errors.add("property(photo.angle)", new ActionMessage("error.required"));

		Boolean exceededMaxUpload = (Boolean) request
				.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
		if (exceededMaxUpload != null && exceededMaxUpload.booleanValue()) {
			errors.add("error.upload.maxLengthExceeded", new ActionMessage("error.upload.maxLengthExceeded"));
		}

		if (empForm.getImageFile() != null && !Viewbean.isBlank(empForm.getImageFile().getFileName())) {

			// Validate file upload
			if (isImageFormatValid(empForm.getImageFile().getFileName())) {
				// Cropping runs inside validation, so a file that cannot be decoded or encoded
				// shows up as a form error before populateModel runs.
				crop(request, errors);
			}
			else {
				errors.add("imageFile", new ActionMessage("error.incorrect.file.type", "jpg | png | bmp"));
			}
		}
		else if (!selectedRecord.isPersistent())
			errors.add("imageFile", new ActionMessage("error.required"));

		logger.debug("validate: end");
		return errors;
	}

	/**
	 * Copies the file's stream into destination in 8 KB chunks and closes the stream even on
	 * failure. Null arguments make it do nothing, and I/O errors become status messages instead of
	 * exceptions.
	 */
	protected static void retrieveBytes(FormFile file, ByteArrayOutputStream destination, ActionMessages messages) {
		if (file != null && destination != null) {
			try {
				InputStream inputStream = file.getInputStream();
				try {
					byte[] buffer = new byte[8192];
					int bytesRead = 0;

					while ((bytesRead = inputStream.read(buffer, 0, 8192)) != -1) {
						destination.write(buffer, 0, bytesRead);
					}
				}
				finally {
					inputStream.close();
				}
			}
			catch (FileNotFoundException fnfEx) {
				logger.error("file not found", fnfEx);
				messages.add("statusMessages", new ActionMessage("FileNotFoundException"));
			}
			catch (IOException ioEx) {
				logger.error("io exception", ioEx);
				messages.add("statusMessages", new ActionMessage("IOException"));
			}
		}
	}

	/**
	 * Validates that the picture file name has a jpg, png or bmp extension.
	 * 
	 * @param filename
	 *            Name of the file to be validated
	 * @return true if file has a valid jpg, png, bmp extension, otherwise false
	 */
	public static boolean isImageFormatValid(String filename) {
		// The check is case-insensitive through lowercasing and needs one of the three extensions
		// at the very end, e.g. "a.JPG" passes but "a.jpeg" does not.
		return filename != null && filename.toLowerCase().matches("^.*\\.((jpg)|(png)|(bmp))$");
	}

	public static String getFileExtension(String filename) {
		// Returns the text after the last dot, e.g. "me.photo.png" gives "png"; with no dot,
		// lastIndexOf gives -1 and the whole name comes back.
		return filename.substring(filename.lastIndexOf(".") + 1, filename.length());
	}

	public void crop(HttpServletRequest request, ActionMessages errors) {
		try {

			InputStream imageStream = empForm.getImageFile().getInputStream();
			BufferedImage originalImage;
			try {
				originalImage = ImageIO.read(imageStream);
			}
			finally {
				imageStream.close();
			}

			// check to see if image was successfully read
			if (originalImage == null) {
				// ImageIO.read returns null when no installed reader recognises the data.
				errors.add("formError", new ActionMessage("The picture file could not be loaded", false));
				return;
			}

			int originalWidth = originalImage.getWidth();
			int originalHeight = originalImage.getHeight();
			logger.debug(MessageFormat.format("crop(): original W:{0} H:{1}", originalWidth, originalHeight));

			// Crop the center of the picture to a 32:40 (w:h) ratio
			int w = originalWidth;
			int h = originalHeight;
			float ratio = (float) originalWidth / originalHeight;
			int x = 0;
			int y = 0;
			// 0.8 is width over height for 4:5. A wider image keeps its height and is trimmed to
			// round(0.8*height) wide, centred, e.g. 1000x1000 gives w=800 and x=100. A taller one
			// keeps its width and is trimmed to round(1.25*width) high, e.g. 600x1000 gives h=750
			// and y=125.
			if (ratio > 0.8f) {
				w = Math.round(0.8f * originalHeight);
				x = (originalImage.getWidth() - w) >> 1;
			}
			else if (ratio < 0.8f) {
				h = Math.round(w * 1.25f);
				y = (originalImage.getHeight() - h) >> 1;
			}

			if (w != originalImage.getWidth() || h != originalImage.getHeight())
				originalImage = originalImage.getSubimage(x, y, w, h);

			logger.debug(MessageFormat.format("crop(): cropped to W:{0} H:{1}", w, h));

			// Scale down to a predetermined w / h
			w = 512;
			h = 640;
			BufferedImage resizedImage = resize(originalImage, w, h);
			logger.debug(MessageFormat.format("crop(): resized to  W:{0} H:{1}", w, h));

			// The image is re-encoded in the format named by the upload's extension.
			image = imageToByteArray(resizedImage, getFileExtension(empForm.getImageFile().getFileName()));

			if (image == null)
				errors.add("formError", new ActionMessage("error.image.bytearray.notCreated", empForm.getImageFile()
						.getFileName()));
			else
				logger.debug("crop(): Size:" + String.valueOf(image.length));

		}
		catch (IIOException e) {
			// IIOException extends IOException and must be caught before it. Decoder failures
			// become "error.file.noInput", and any other failure is turned into messages by
			// Utils.toActionMessages.
			logger.debug("crop(): IOException found:", e);
			errors.add("formError", new ActionMessage("error.file.noInput", empForm.getImageFile().getFileName()));
		}
		catch (FileNotFoundException e) {
			logger.error("crop(): FileNotFoundException found:", e);
			Utils.toActionMessages(e, errors);
		}
		catch (IOException e) {
			logger.error("crop(): IOException found:", e);
			Utils.toActionMessages(e, errors);
		}
		catch (Exception e) {
			logger.error("crop(): Exception found:", e);
			Utils.toActionMessages(e, errors);
		}
	}

	public static BufferedImage resize(BufferedImage bufferedImage, int newW, int newH) {
		int w = bufferedImage.getWidth();
		int h = bufferedImage.getHeight();
		// The whole source is stretched onto a new image of the same type with bilinear filtering,
		// so any ratio change distorts it.
		BufferedImage resizedImage = new BufferedImage(newW, newH, bufferedImage.getType());
		Graphics2D graphics = resizedImage.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(bufferedImage, 0, 0, newW, newH, 0, 0, w, h, null);
		graphics.dispose();
		return resizedImage;
	}

	public static byte[] imageToByteArray(BufferedImage img, String formatName) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes into memory, and the resulting array is what populateModel stores on the record.
		ImageIO.write(img, formatName, baos);
		byte[] bytesOut = baos.toByteArray();
		baos.close();
		return bytesOut;
	}

}
