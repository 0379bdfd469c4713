/*
 * Builds the browse listing for the form's bean type. It first reads the display-table page number
 * and page size from the request parameters. A request for a later page is served from the
 * collection already cached on the form. Otherwise the DAO is queried using the form's
 * select-where map, its browse query or a fetch of all objects. The result is then sorted, stored
 * back on the form, and used to load listing reports when it is not empty. The search result is
 * traced with its count and page, a non-blank "actionPath" parameter is copied into a request
 * attribute, and the flow ends on "browse". Setup asks for the "read" permission without token
 * validation, and validate returns null.
 */
package biz.raldanix.web.actions.workers;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class Read {
    protected static Log logger = LogFactory.getLog(Read.class);

    public ActionForward work( ActionMapping mapping, ActionForm form,
                               HttpServletRequest request, HttpServletResponse response,
                               SuperDispatcher dispatcher )
        throws IOException, ServletException {
        Worker worker = new Worker() {
            protected void setup() {
                this.actionName = "read";
                this.tracerActivity = "browse";
                this.permission = "read";
                this.validateToken = SuperDispatcher.NOT_VALIDATE_TOKEN;
            }

            protected ActionForward validate( ActionMapping mapping, ActionForm form,
                                              HttpServletRequest request, SuperDispatcher dispatcher) {
                // Returns null for every request, so this step never produces a forward of its
                // own.
                return null;
            }

            protected ActionForward workDefinition( ActionMapping mapping, ActionForm form,
                                                    HttpServletRequest request, SuperDispatcher dispatcher )
                throws Exception {
                // if present, grab the displaytag pagenumber
                String name;
                // Zero means no page parameter was found. The loop stops at the first parameter
                // that sets a non-zero value, and -1 marks a value that would not parse.
                int page_number= 0;
                Enumeration enumeration= request.getParameterNames();
                while(enumeration.hasMoreElements() && page_number==0) {
                    name= (String)enumeration.nextElement();
                    // The whole name must match, so "d-4271-p" qualifies but "d-p" or "xd-4271-p"
                    // does not. A value of "3" gives page 3, and a blank value leaves 0 so the
                    // search goes on.
                    if(name!=null && name.matches("[d][-][0-9]+[-][p]")) {
                        try {
                            String data= request.getParameter(name);
                            logger.debug(" --------------> " + data);
                            if(!ConvertUtils.isBlank(data)) {
                                page_number= Integer.parseInt(data);
                            }
                        }
                        catch(NumberFormatException e) {
                            logger.error(">read(..): displaytag page param error", e);
                            page_number= -1;
                        }
                    }
                }
                // grab a hold of the form
                logger.debug(">read(): form class - " + form.getClass().getName());
                Viewbean viewbean= (Viewbean)form;
                // check displaytag param for page size
                int page_size= 50;
                try {
                    String data= request.getParameter("pagesize");
                    if(!ConvertUtils.isBlank(data)) {
                        page_size= Integer.parseInt(data);
                    }
                }
                catch(NumberFormatException e) {
                    logger.error(">read(..): displaytag page size param error", e);
                    page_size= 50;
                }
                // getCollection
                Collection bean_collection= viewbean.getCollection();
                // check is displaytag page has been requested and deliver bean from memory if it is store
                if((page_number> 1) && (bean_collection!=null) && !bean_collection.isEmpty()) {
                    logger.debug("><><><><><><><><><><><read(): Fetched records size  :" + bean_collection.size());
                }
                // else get more records from DB
                else if((page_number<1) || (bean_collection==null) || bean_collection.isEmpty()) {
                    // fetch the collection
                    DAOProxy dao= viewbean.getDAO(viewbean.getAttributeType());
                    dao.setFetchProps(viewbean.getLazyMembersForBrowse());
                    // The DAO always starts at page 1, and its page size changes only when the
                    // form's maxResults is positive.
                    dao.setPageNumber(1);
                    if(viewbean.getMaxResults() > 0) {
                        dao.setPageSize(viewbean.getMaxResults());
                    }
                    // The collection is reset so that a map matching neither query shape below
                    // leaves it null, and it becomes an empty list further on.
                    bean_collection= null;
                    Map map= viewbean.getSelectWhereParams();
                    if(map!=null && !map.isEmpty()) {
                        // a simple query that has no rule parameters
                        if(!map.containsKey("values") && map.containsKey("where")) {
                            bean_collection= dao.getObjectsWhere((String)map.get("where"),null,null);
                        }
                        // a query that has rule parameters
                        else if(map.containsKey("values") && map.containsKey("types") && map.containsKey("where")) {
                            bean_collection= dao.getObjectsWhere((String)map.get("where"),(Object[]) map.get("values"),(String[])map.get("types"));
                        }
                    }
                    else if(!ConvertUtils.isBlank(viewbean.getBrowseQuery())) {
                        bean_collection= dao.getObjects(viewbean.getBrowseQuery());
                    }
                    // get all the records
                    else {
                        bean_collection= dao.getObjects();
                    }
                    // null
                    if(bean_collection==null) {
                        logger.debug(">read(): Null collection");
                        // A null result becomes an empty ArrayList, so the size calls and
                        // setCollection below never see null.
                        bean_collection= new ArrayList();
                    }
                    // sort by the viewbean's comparator
                    else if(!bean_collection.isEmpty() && viewbean.getComparator()!=null) {
                        // The form's comparator takes precedence over natural ordering; the cast
                        // requires the DAO to have returned a List.
                        Collections.sort((List)bean_collection,viewbean.getComparator());
                    }
                    // sort by the Comparable interface
                    else if(!bean_collection.isEmpty() && (bean_collection.toArray()[0] instanceof Comparable)) {
                        Collections.sort((List)bean_collection);
                    }
                    // save on viewbean
                    viewbean.setCollection(bean_collection);
                    if(!bean_collection.isEmpty()) {
                        logger.debug("read(): loading reports)");
                        // Listing reports are loaded only for a non-empty result.
                        SuperDispatcher.fetchReports(request,viewbean,Report.DISPLAY_FROM_LISTING);
                    }
                }
                // completed
                if(viewbean.getCollection()!=null) {
                    // The page label shows 1 when no page parameter was given, and otherwise the
                    // number read, including -1 after a parse error.
                    Tracer.searchResult(logger,viewbean.getCollection().size()," page " + ((page_number==0)?1:page_number));
                }
                else {
                    Tracer.searchResult(logger,Long.valueOf(0));
                }
                // check the action path
                String action_path = request.getParameter("actionPath");
                if(!ConvertUtils.isBlank(action_path)) {
                    // A non-blank "actionPath" parameter is passed on to the browse page as a
                    // request attribute of the same name.
                    request.setAttribute("actionPath",action_path);
                }
                // go to the browse page
                return(mapping.findForward("browse"));
            }

            protected ActionForward postProcessor( ActionMapping mapping, HttpServletRequest request,
                                                   ActionForward forward, SuperDispatcher dispatcher) {
                // The forward is passed through unchanged after the end of the read is logged.
                logger.info(">read(): end");
                return(forward);
            }
        };
        return worker.work(mapping, form, request, response, dispatcher);
    }
}
