package biz.raldanix.web.actions;

import biz.raldanix.report.Report;
import biz.raldanix.util.ZipUtil;
import biz.raldanix.web.forms.ReportForm;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DownloadAction;

public class ReportDownloadAction extends DownloadAction {


    //---------------------------------------------------------
    // Class/Static Variables
    //---------------------------------------------------------
    protected static Log logger =
            LogFactory.getFactory().getInstance(ReportDownloadAction.class);


    //---------------------------------------------------------
    // Methods
    //---------------------------------------------------------
    protected StreamInfo getStreamInfo(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
            throws Exception {

        ReportForm vb = (ReportForm) form;

        // fetch the report with its resources loaded
        Report report = (Report) vb.getDAO(Report.class).fetch(
                vb.getDatabean().getKey(), new String[]{"resources"});

        StreamInfo stream = null;
        String filename = report.getLayoutSourceFilename();
        String contentType = "application/octet-stream";

        if (report.getResources() == null || report.getResources().isEmpty()) {
            stream = new ByteArrayStreamInfo(
                    contentType, ZipUtil.decompress(report.getLayoutSource()));
        } else {
            try {
                // set up a piped input stream
                PipedInputStream pin = new PipedInputStream();
                PipedOutputStream pout = new PipedOutputStream(pin);
                ZipOutputStream zout = new ZipOutputStream(pout);
                zout.setMethod(ZipOutputStream.DEFLATED);

                // pipe to the pipe input and get
                // ready for data
                pipe(report, zout);
                stream = new InputStreamInfo(contentType, pin);

                if (filename.contains(".")) {
                    filename = filename.substring(0,
                            filename.lastIndexOf("."));
                }
                filename = filename.concat(".zip");

            } catch (IOException ioe) {
                logger.error(ioe);
            }
        }
        response.setHeader("Content-disposition", "attachment; filename=\"" +
                filename.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        return stream;
    }

    private void pipe(final Report rpt, final ZipOutputStream zout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZipPipe.getInstance(rpt).fill(zout);
            }
        }).start();
    }

    public static class ZipPipe {

        // pipe resources
        Report rpt;

        private ZipPipe(Report rpt) {
            this.rpt = rpt;
        }

        public static ZipPipe getInstance(Report r) {
            return new ZipPipe(r);
        }

        /**
         * Pipe the resources for this report.
         *
         * @param zout the zip output stream
         */
        public void fill(ZipOutputStream zout) {

            // holder of data
            byte[] buffer = new byte[18024];
            ZipEntry ze;
            int len;

            try {

                // create a map to hold the resources
                Map resources = new HashMap();

                // add the layout file
                resources.put(rpt.getLayoutSourceFilename(), rpt.getLayoutSource());

                // handle the resources
                if (rpt.getResources() != null) {
                    // place the resources into the map
                    for (Iterator res = rpt.getResources().iterator(); res.hasNext(); ) {
                        Report.Resource resource = (Report.Resource) res.next();
                        resources.put(resource.getFilename(), resource.getSource());
                    } // end of for iterator loop
                } // end of resources if block

                // iterate the resources and place into the zip
                for (Iterator res = resources.entrySet().iterator(); res.hasNext(); ) {

                    // get the map object
                    Map.Entry entry = (Map.Entry) res.next();

                    // create a new input stream base on the resource
                    InputStream in = new ByteArrayInputStream(
                            ZipUtil.decompress((byte[]) entry.getValue()));

                    // set up the zipentry
                    ze = new ZipEntry((String) entry.getKey());
                    zout.putNextEntry(ze);

                    // dump the contents of one input stream to the
                    // zip output stream
                    while ((len = in.read(buffer)) > 0) {
                        zout.write(buffer, 0, len);
                    } // end of writer while block

                    // cleanup
                    zout.closeEntry();
                    in.close();

                    // add info to the log for this resource
                    if (logger.isDebugEnabled()) printInfo(ze);
                } // end of resources iterator loop

                // close the zip
                zout.close();

            } catch (IllegalArgumentException e) {
                logger.error(e);
            } catch (FileNotFoundException e) {
                logger.error(e);
            } catch (IOException e) {
                logger.error(e);
            } catch (Exception e) {
                logger.error(e);
            } finally {
                try {
                    zout.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

        public void printInfo(ZipEntry ze) {
            logger.debug("added " + ze.getName());
            if (ze.getMethod() == ZipEntry.DEFLATED) {
                long size = ze.getSize();
                if (size > 0) {
                    long compressedSize = ze.getCompressedSize();
                    long ratio = ((size - compressedSize) * 100) / size;
                    logger.debug(" (deflated " + ratio + "%)");
                } else {
                    logger.debug(" (deflated 0%)");
                }
            } else {
                logger.debug(" (stored 0%)");
            }
        }

    } // end of static nested class

    public class InputStreamInfo implements StreamInfo {

        protected String contentType;
        protected InputStream in;

        public InputStreamInfo(String contentType, InputStream in) {
            this.contentType = contentType;
            this.in = in;
        } // end of InputStreamInfo constructor

        public String getContentType() {
            return contentType;
        } // end of getContentType method

        public InputStream getInputStream() throws IOException {
            return in;
        } // end of getInputStream method
    } // end of nested class

    public class ByteArrayStreamInfo implements StreamInfo {

        protected String contentType;
        protected byte[] bytes;

        public ByteArrayStreamInfo(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        } // end of ByteArrayStreamInfo constructor

        public String getContentType() {
            return contentType;
        } // end of getContentType method

        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(bytes);
        } // end of getInputStream method
    } // end of nested class
}
