/*
 * Saves uploaded compiled report layouts into the reports directory named by the
 * "reportsDirectory" entry of the servlet-context map "configDynaBean". execute walks the form's
 * file list and hands each non-trivial file to writeFile. writeFile reduces the client file name
 * with baseName, rejects anything that is not a compiled layout, and streams the bytes to disk. It
 * returns null on success or a message set on failure, and execute maps these results to the
 * "success" or "failure" forward.
 */
package biz.raldanix.web.actions;

import biz.raldanix.web.forms.ReportUploadForm;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

public class ReportUploader extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ( form instanceof ReportUploadForm ) {
            ReportUploadForm reportUploadForm = (ReportUploadForm) form;

            // the directory to upload to
            Map<String, String> configDynaBean = (Map<String, String>) super.servlet.getServletContext().getAttribute("configDynaBean");
            String reportsDirectory = configDynaBean.get("reportsDirectory");

            ActionMessages msg = null;

            if ( reportUploadForm.getReportLayoutFiles() != null ) {
                for (FormFile fi : (List<FormFile>) reportUploadForm.getReportLayoutFiles()) {
                    // Files of zero or one byte are skipped without any message.
                    if ( fi.getFileSize() > 1 ) {
                        ActionMessages result = writeFile(fi, reportsDirectory, request);
                        // Only the most recent failing file's messages are kept; a later success
                        // does not clear them because null results are ignored.
                        if ( result != null ) msg = result;
                    }
                }
            }
            if ( msg == null ) {
                // no errors
                return mapping.findForward("success");
            } else if ( !msg.isEmpty() ) {
                saveErrors(request, msg);
                return mapping.findForward("failure");
            }
        }
        // Reached when the form is not a ReportUploadForm, or when msg is non-null but empty; a
        // null forward means Struts performs no forward.
        return null;
    }

    /**
     * Writes a file to the server.
     * 
     * @param file the FormFile to write out
     * @param reportsDirectory the directory to write the file
     * @param request Generic HTTP request
     * @return ActionMessages to display errors or null
     */
    public ActionMessages writeFile(FormFile file, String reportsDirectory, HttpServletRequest request) {
        String fileName = baseName(file.getFileName());
        // reportsDirectory is joined to the name by plain concatenation, so it must end with a
        // separator: "/reports/" and "a.jasper" give "/reports/a.jasper".
        String realpath = request.getRealPath(reportsDirectory.concat(fileName));
        ActionMessages msg = new ActionMessages();
        // only compiled layouts are kept: the report screen lists those of the directory
        if ( !JasperReporter.isJasperReportsBinary(fileName) ) {
            msg.add("formError", new ActionMessage("error.report.file.type"));
            msg.add("error.exists.message", new ActionMessage("error.exists.message"));
            return msg;
        }
        try {
            // An empty name (null input, or a name ending in a separator) and the "." or ".."
            // entries are turned into a FileNotFoundException, which the catch below reports like
            // a missing path.
            if ( fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName) ) {
                throw new FileNotFoundException(fileName);
            }
            InputStream stream = file.getInputStream();
            try {
                OutputStream bos = new FileOutputStream(realpath);
                // The nested finally blocks close the output file first and the upload stream
                // second, even when the copy fails.
                try {
                    int bytesRead = 0;
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = stream.read(buffer, 0, 8192)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                } finally {
                    bos.close();
                }
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException fnfe) {
            msg.add("formError", new ActionMessage("FileNotFoundException"));
            msg.add("error.exists.message", new ActionMessage("error.exists.message"));
        } catch (IOException ioe) {
            msg.add("formError", new ActionMessage("IOException"));
            msg.add("error.exists.message", new ActionMessage("error.exists.message"));
        } finally {
            // Returning from finally hands back the error messages, so the destroy call below runs
            // only after a successful write.
            if ( !msg.isEmpty() ) return msg;
        }

        file.destroy();
        return null;
    }

    /**
     * Returns the last path component of a client supplied file name.
     */
    private static String baseName(String fileName) {
        if ( fileName == null ) return "";
        // Cuts after whichever separator comes last, '/' or '\\'. For example "dir/sub\\r.jasper"
        // gives max(3,7)+1=8 and "r.jasper"; a name with no separator gives max(-1,-1)+1=0 and
        // stays whole.
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

}
