/*
 * Struts form bean for uploading and editing a PrinterResource, a described file tied to a
 * printer. validate() checks the required text properties and, unless Struts flagged the upload as
 * too large, reads the uploaded file into the baos buffer. populateModel() then copies the
 * properties, the uploaded file name and the buffered bytes into the bean, and destroys the
 * upload. validate() must run before populateModel() for new content to be stored, and reset()
 * drops the buffer between requests.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.base.access.PrinterResource;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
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
import org.apache.struts.util.LabelValueBean;

public class PrinterResourceVB extends Viewbean {
    protected static Log logger = LogFactory.getLog(PrinterResourceVB.class);

    protected FormFile file;
    /**
     * Holds the uploaded bytes between validate() and populateModel(); null means no new content,
     * and the stored data is then left unchanged.
     */
    ByteArrayOutputStream baos;

    public PrinterResourceVB() {
        super("biz.raldanix.base.access.PrinterResource");
        setBrowseQuery("load_all_printer_resources");
    }

    public Map<String, String> getSecurityMap() {
        Map<String, String> securityMap = new HashMap<String, String>();
        securityMap.put("create", "security.access.printerResource.create");
        securityMap.put("read", "security.access.printerResource.read");
        securityMap.put("update", "security.access.printerResource.update");
        securityMap.put("delete", "security.access.printerResource.delete");
        securityMap.put("incinerate", "security.access.printerResource.incinerate");
        return securityMap;
    }

    public PrinterResource getBean() {
        return (PrinterResource) getDatabean();
    }

    public void setBean(PrinterResource bean) {
        setDatabean(bean);
    }

    public FormFile getData() {
        return file;
    }

    public void setData(FormFile file) {
        this.file = file;
    }

    /**
     * Printer choices come from the same list the payment-printing form offers.
     */
    public List<LabelValueBean> getCheckPrinters() {
        return PaymentPrintingVB.getPrinters();
    }

    public Collection<PrinterResource> getAll() {
        return getDAO().getObjects("load_all_printer_resources");
    }

    /**
     * Every DAO handed out by this form has its authenticator enabled.
     */
    public DAOProxy getDAO() {
        DAOProxy dao = super.getDAO();
        dao.enableAuthenticator();
        return dao;
    }

    public void initialize() throws Exception {
        super.initialize();
    }

    /**
     * Does not call super.reset(). 'public' defaults to false because an unchecked checkbox
     * submits nothing.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        resetLocale(request);
        setProperty("public", "false");
        baos = null;
    }

    /**
     * Ignores the bean argument and reads the form's current bean; a null printer id is shown as
     * an empty field.
     */
    public void populateView(Databean bean, HttpServletRequest request) throws Exception {
        PrinterResource resource = getBean();
        setProperty("printerId", resource.getPrinterId() == null ? "" : resource.getPrinterId().toString());
        setProperty("description", resource.getDescription());
        setProperty("filename", resource.getFilename());
        setProperty("type", resource.getType());
        setProperty("public", ConvertUtils.toString(resource.isPublic()));
        setProperty("note", resource.getNote());
    }

    public void populateModel(HttpServletRequest request, ActionMessages httpMessages) throws Exception {
        PrinterResource resource = getBean();
        resource.setPrinterId(ConvertUtils.toInteger(stripBlanks((String) getProperty("printerId"))));
        resource.setDescription(stripBlanks((String) getProperty("description")));
        resource.setType(stripBlanks((String) getProperty("type")));
        resource.setPublic(ConvertUtils.toBoolean(getProperty("public"), false));
        // An empty file-name field means no file was chosen, so the existing filename is kept.
        if (file != null && !isBlank(file.getFileName())) {
            resource.setFilename(file.getFileName());
        }
        if (baos != null) {
            resource.setData(baos.toByteArray());
        }
        // The upload is released whether or not its bytes were buffered.
        if (file != null) {
            file.destroy();
        }
        resource.setNote(stripBlanks((String) getProperty("note")));
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        final ActionErrors errors = new ActionErrors();
        if (isBlank((String) getProperty("printerId"))) {
            errors.add("property(printerId)", new ActionMessage("error.required"));
        }
        if (isBlank((String) getProperty("description"))) {
            errors.add("property(description)", new ActionMessage("error.required"));
        }
        if (isBlank((String) getProperty("type"))) {
            errors.add("property(type)", new ActionMessage("error.required"));
        }

        // Struts sets this request attribute when the multipart request exceeds the configured
        // maximum size; in that case the file is not read.
        Boolean bool = (Boolean) request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
        if (bool != null && bool.booleanValue()) {
            errors.add("error.upload.maxLengthExceeded", new ActionMessage("error.upload.maxLengthExceeded"));
        } else if (file != null && !isBlank(file.getFileName())) {
            // A fresh buffer is made on each validation so bytes from an earlier attempt are never
            // mixed in; retrieveBytes also receives the errors collection.
            baos = new ByteArrayOutputStream();
            ViewUtils.retrieveBytes(file, baos, errors);
        }
        return errors;
    }
}
