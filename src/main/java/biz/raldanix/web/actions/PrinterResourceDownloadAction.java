/*
 * Sends a stored printer resource to the browser as a file download. getStreamInfo loads the
 * resource using the key in the form's databean and sets an attachment header from the resource's
 * filename. It then wraps the resource's bytes in a ByteArrayStreamInfo, whose content type and
 * stream Struts' DownloadAction uses to write the response.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.access.PrinterResource;
import biz.raldanix.web.forms.PrinterResourceVB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DownloadAction;

public class PrinterResourceDownloadAction extends DownloadAction {

    protected static Log logger = LogFactory.getFactory().getInstance(PrinterResourceDownloadAction.class);

    protected StreamInfo getStreamInfo(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
            throws Exception {

        PrinterResourceVB vb = (PrinterResourceVB) form;

        PrinterResource resource = (PrinterResource) vb.getDAO()
                .load(vb.getDatabean().getKey());

        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; for example report"1.xls becomes report\"1.xls inside the quoted
        // filename.
        response.setHeader("Content-disposition", "attachment; filename=\"" +
                resource.getFilename().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");

        logger.debug("Downloading:" + resource.getFilename());

        // The content type is the same for every resource, whatever its filename.
        return new ByteArrayStreamInfo("application/x-msexcel", resource.getData());
    }

    public class ByteArrayStreamInfo implements StreamInfo {

        protected String contentType;
        protected byte[] bytes;

        public ByteArrayStreamInfo(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Each call returns a new stream that starts at the first byte of the same array.
         */
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(bytes);
        }
    }
}
