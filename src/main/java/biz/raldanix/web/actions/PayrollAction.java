/*
 * Struts dispatch action that runs the payroll batch life cycle: creating a batch of a chosen type
 * (blank or from a template), listing, editing, sealing, reopening, deleting, generating payments
 * and running reports, including accounting journal pages. Most entry points share one preamble:
 * fall back to the session "home" forward when no user is logged in, set up the logging context,
 * then run init and permission checks. The PayrollVB form bean holds the current Payroll and the
 * selected collection that later steps read. Sealing goes through doClose, and payment generation
 * goes through callGeneratePaymentsTask and PayrollTask. Journal reports flow from
 * reportWithJournalTag to one of the memo builders, which reload the selected payrolls, build
 * pages with constructPages, fetch their debit and credit maps with retrieve and fill them with
 * journalize.
 */
package biz.raldanix.web.actions;

import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.AccountTrxGrouping;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.PayrollTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.report.Report;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.util.lang.WordUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.workers.Worker;
import biz.raldanix.web.forms.PayrollVB;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Relies on SuperDispatcher for init, securityCheck, stampBean, fetchReports, updatePartial,
 * delete, incinerate and the token and message helpers. Each public ActionForward method takes the
 * standard Struts action arguments and returns the forward to render.
 */
public class PayrollAction extends SuperDispatcher
{
	protected static Log logger = LogFactory.getLog(PayrollAction.class);
	/**
	 * Maps the batchType request parameter of createEmpty to the type of the new batch. Any value
	 * missing from this map, other than "fromTemplate" (handled before the lookup), makes
	 * createEmpty report a missing type.
	 */
	private final static Map<String, PaymentInfo.Type> batchTypes =
			new HashMap<String, PaymentInfo.Type>();
	/**
	 * Keys under which each page map built by constructPages holds its debit and credit account
	 * totals; retrieve reads them back by the same keys.
	 */
	private static final String DEBIT_KEY = "debit";
	private static final String CREDIT_KEY = "credit";
	/**
	 * Transaction-detail keys whose account numbers journalize splits per department by appending
	 * ":" and the department acronym. matchesAny compares them as case-insensitive whole-string
	 * regular expressions. Matched keys not in this list are totalled across departments.
	 */
	private static String[] TYPES_TO_EXPAND_FOR_JOURNAL;
	/**
	 * Both lookups are filled once, when the class is loaded, and are only read afterwards.
	 */
	static
	{
		batchTypes.put("temporary", PaymentInfo.Type.PayrollTemporary);
		batchTypes.put("overtime", PaymentInfo.Type.PayrollOvertime);
		batchTypes.put("fulltime", PaymentInfo.Type.PayrollFulltime);
		batchTypes.put("allowances", PaymentInfo.Type.PayrollAllowances);
		batchTypes.put("otherallowances", PaymentInfo.Type.PayrollOtherAllowances);
		batchTypes.put("prize", PaymentInfo.Type.PayrollPrize);
		batchTypes.put("bonus", PaymentInfo.Type.PayrollBonus);
		batchTypes.put("bonusconsultant", PaymentInfo.Type.PayrollConsultantBonus);
		batchTypes.put("consultant", PaymentInfo.Type.PayrollConsultant);
		batchTypes.put("contract", PaymentInfo.Type.PayrollContract);
		batchTypes.put("intern", PaymentInfo.Type.PayrollIntern);
		batchTypes.put("vendors", PaymentInfo.Type.Vendor);
		TYPES_TO_EXPAND_FOR_JOURNAL = new String[] {"DEBIT ACCOUNT TRX",
				                                              "Subvention:depense",
				                                              "TMS Employeur:depense",
				                                              "ONA Employeur:depense",
				                                              "OFATMA:depense",
				                                              "Bonus:depense"};	}

	/**
	 * Starts a new batch: resets the form, then either sends the user to the template page or sets
	 * the requested type and moves on to the currency-and-region step. An unknown or missing
	 * batchType, or any exception, sends the user to "enter" with messages. The finally block also
	 * runs for the early returns inside the try (template page, refused type), so the trace is
	 * written for those too, but its assignment to requestedPage does not change what they return.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ActionForward createEmpty(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// The session "home" attribute names the forward for the user's start page. A blank value
		// falls back to "enter", and an unauthenticated request is sent there before any logging
		// or form work.
		String requestedPage = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if( request.getRemoteUser()==null ) return mapping.findForward( requestedPage );
		LoggerUtils.push( request, "createEmpty");
		LoggerUtils.setupMDC(request, "createEmpty");
		PayrollVB bform = (PayrollVB) form;
		// ------------------------------------------------------------
		// do standard things based on the action
		// ------------------------------------------------------------
		ActionForward actionForward = init( mapping, form, request, NOT_VALIDATE_TOKEN );
		// A non-null forward from init ends the request at once. No token is validated because
		// this opens a new form rather than receiving a submitted one.
		if( actionForward!=null ) return actionForward;
		// The generic "create" permission is checked first; the type-specific permission can only
		// be checked once the type is known.
		if( (actionForward = securityCheck( "create" , mapping, request, form ))!=null)
		{
			return actionForward;
		}
		ActionMessages errors = new ActionMessages();
    logger.debug( MessageFormat.format( ">Creating new {0} bean under key {1}", 
    		                                form.getClass().getName(), mapping.getAttribute()) );
    Payroll newBean = null;
    try
    {
			// create a new bean
			bform.initialize();
			// fetch the databean out of the form bean
			newBean = bform.getBean();
			// For example, batchType=overtime selects PayrollOvertime. batchType=fromTemplate
			// skips the type lookup and saves a fresh token, so the template page's next
			// submission passes a token-validating action such as copyTemplate.
			String requestedBatchType = request.getParameter("batchType");
			if("fromTemplate".equals(requestedBatchType))
			{
				saveToken( request );
				return mapping.findForward("template");
			}
			else
			{
				final PaymentInfo.Type type = batchTypes.get(requestedBatchType);
				if(type != null)
				{
					newBean.setType(type);
			    // The type's string form is used as the permission name, so a user allowed to
			    // create batches in general can still be refused one particular type.
			    if ( (actionForward = securityCheck( newBean.getType().toString(), mapping, request, form ))!=null )
			    {
						return actionForward;
			    }
					// The view is populated only after the type has been set and allowed, so the
					// form shows the new batch with its type.
					bform.populateView( newBean, request );
				}
				else
				{
					errors.add("errorMessages", new ActionMessage( "error.isman.payroll.missingType" ));
				}
			}
    }
    catch (Exception e)
    {
	    logger.error(">Exception", e);
    	errors.add( "errorMessages", new ActionMessage("error.isman.performTask") );
    }
    finally
    {
			// Success leads to "currencyAndRegion", the step handled by showBatchEntry. Any
			// message sends the user to "enter", whatever the session home is.
			if( !errors.isEmpty() )
			{
				saveMessages( request, errors );
				requestedPage = "enter";
				Tracer.error(logger);
			}
			else
			{
				requestedPage = "currencyAndRegion";
				Tracer.response(logger);
			}
    }
		logger.debug(">Forwarding to 'success' page");
		saveToken( request );
		return mapping.findForward(requestedPage);
	}

	/**
	 * Second step of batch creation: validates the currency and region entered on the form.
	 * Invalid input returns to "currencyAndRegion" with the field errors and a general
	 * "error.exists.message" entry; valid input opens "edit". Both paths save a fresh token for
	 * the next submission.
	 */
	public ActionForward showBatchEntry(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException
	{
		String requestedPage = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if( request.getRemoteUser()==null ) return mapping.findForward( requestedPage );
		LoggerUtils.push( request, "showBatchEntry");
		LoggerUtils.setupMDC(request, "showBatchEntry");
		PayrollVB bform = (PayrollVB) form;
		Tracer.request(logger, "start payroll entry", bform.getBeanClass());
		// ------------------------------------------------------------
		// do standard things based on the action
		// ------------------------------------------------------------
		ActionForward actionForward = init( mapping, form, request, NOT_VALIDATE_TOKEN );
		if( actionForward!=null ) return actionForward;
		if( (actionForward = securityCheck( "create" , mapping, request, form ))!=null)
		{
			return actionForward;
		}
		logger.debug(">validating action form bean");
		ActionMessages errors = bform.validateCurrencyAndRegion( mapping, request );
		if( !errors.isEmpty() )
		{
			logger.debug(">>>!errors.empty()");
			LoggerUtils.debugMessages( errors, logger);
			// The extra entry under its own key sits beside the field-specific messages in the
			// saved errors.
			errors.add("error.exists.message", new ActionMessage("error.exists.message"));
			saveErrors(request, errors);
			requestedPage = "currencyAndRegion";
			Tracer.error(logger);
		}
		else
		{
			requestedPage = "edit";
		}
		logger.debug(">Forwarding to 'success' page");
		saveToken( request );
		return mapping.findForward( requestedPage );
	}

	/**
	 * Dispatcher method that retrieves the payrolls of the types accessible
	 * to the current user.
	 * 
	 * @param mapping  ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public ActionForward read(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Lists the payrolls of the types the user may access, inside a Worker. Its setup fixes
		// the action name, the "browse" trace activity and the "read" permission, and its validate
		// returns null, adding no checks of its own.
		LoggerUtils.push( request, "read" );
		return new Worker()
		{

			@Override
			protected void setup()
			{
				this.actionName = "read";
				this.tracerActivity = "browse";
				this.permission = "read";
				this.validateToken = NOT_VALIDATE_TOKEN;
			}

			@Override
			protected ActionForward validate(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher)
			{
				return null;
			}

			@Override
			protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher)
			throws Exception
			{
				// Display-tag paging parameters are named like d-<digits>-p. The scan stops at the
				// first such parameter with a non-blank value: a number sets gPage (d-4821-p=3
				// gives 3), and a non-numeric value sets -1, which also stops it. Blank values
				// leave gPage at 0 and the scan continues.
				String pageNrPtrn = "[d][-][0-9]+[-][p]";
				String param = null;
				Enumeration pNames= request.getParameterNames(); 
				int gPage=0, pageSize=0; 
				while (pNames.hasMoreElements() && gPage==0 ) 
				{ 
					param = (String)pNames.nextElement();
					if ( param!=null && param.matches(pageNrPtrn) ){
					   try { 
					 	   String gPageS = request.getParameter(param);
					 	   if( !ConvertUtils.isBlank(gPageS) ) gPage = Integer.parseInt(gPageS);	
					    }catch(NumberFormatException ne){
					 	   logger.error(">read(..): displaytag page param error", ne);
					 	   gPage = -1;
					    } 
					} 
				} 

				logger.debug(">read(): form class - "+form.getClass().getName());
				Viewbean bform = (Viewbean) form;
				// An absent or blank "pagesize" leaves pageSize at 0; a non-numeric one falls back
				// to 50.
				int defaultPageSize = 50;
				try { 
					String pSize = request.getParameter("pagesize");
					if( pSize!=null) if( !ConvertUtils.isBlank(pSize) ) pageSize = Integer.parseInt(pSize);
			    } 
				catch(NumberFormatException ne){
					logger.error(">read(..): displaytag page size param error", ne);
					pageSize = defaultPageSize;
				} 
				
				// On pages after the first, the collection already held by the form is reused, so
				// paging does not query again. Page 1, a parse error (-1), no paging parameter (0)
				// or an empty held collection all lead to a fresh query.
				Collection beans = bform.getCollection();			
				if( gPage>1 && beans!=null && !beans.isEmpty() )  
				{ 
					logger.debug("><><><><><><><><><><><read(): Fetched records size  :"+beans.size());
				}
				else if( gPage<=1 || beans==null || beans.isEmpty() ) 
				{ 
					DAOProxy dao = bform.getDAO(bform.getAttributeType());
					dao.setFetchProps(bform.getLazyMembersForBrowse());
					dao.setPageNumber(1);
					if (bform.getMaxResults() > 0)
					{
						dao.setPageSize(bform.getMaxResults());
					}
					beans = null;
					// The accessible types come back as a list with single quotes. The quotes are
					// stripped, ConvertUtils.split turns the rest into an array, and the array is
					// bound as a string-array to the "types" parameter of the form's browse query.
					// A blank list skips the query and leaves an empty collection.
					String batchTypes = PayrollVB.getAccessiblePayrollTypes(request);
					if( !ConvertUtils.isBlank(batchTypes) )
					{
						DAOProxy daoProxy = bform.getDAO();
						daoProxy.setJbClass(bform.getBeanClass());
						daoProxy.setFetchProps(bform.getLazyMembersForBrowse());
						Object[] types = ConvertUtils.split(batchTypes.replaceAll("'", "")).toArray();
						String[] argTypes = new String[] {"string-array"};
						String[] paramNames = new String[] {"types"};
						Object[] paramValues = new Object[] {types};
						beans = daoProxy.getObjects(bform.getBrowseQuery(), paramNames, paramValues, argTypes);
					}
					// A null result becomes an empty list, so setCollection and the size trace
					// always receive a collection. Non-empty results are sorted with the form's
					// comparator when it has one, otherwise by natural order if the first element
					// is Comparable, otherwise kept in query order.
					if ( beans == null)
					{
						logger.debug(">read(): Null collection");
						beans = new ArrayList();
					}
					else if ( !beans.isEmpty() && bform.getComparator() != null )
					{
						Collections.sort( (List) beans, bform.getComparator());
					}
					else if ( !beans.isEmpty() && beans.toArray()[0] instanceof Comparable )
					{
						Collections.sort( (List) beans);
					}
					// set in view bean
					bform.setCollection( beans );
					// Reports are looked up only when there is something listed.
					if( !beans.isEmpty() )
					{
						// --------------------------------------------------------
						//  do reports
						// --------------------------------------------------------
						logger.debug("read(): loading reports)");
						fetchReports(request, bform, Report.DISPLAY_FROM_LISTING);

					}
				} 
				// No paging parameter (gPage 0) is traced as page 1.
				Tracer.searchResult(logger, bform.getCollection().size(), " page "+ (gPage==0 ? 1 : gPage) );
				// The actionPath parameter is echoed as a request attribute for the browse page.
				String actionPath = request.getParameter("actionPath");
				if( !ConvertUtils.isBlank(actionPath) )
				{
					request.setAttribute("actionPath", actionPath);
				}
				return mapping.findForward("browse");
			}

			@Override
			protected ActionForward postProcessor( ActionMapping mapping, 
					                                   HttpServletRequest request, 
					                                   ActionForward actionForward, 
					                                   SuperDispatcher dispatcher)
			{
				// The forward from workDefinition is returned unchanged; only the end is logged.
				logger.info(">read(): end");
				return actionForward;
			}

		}
		.work(mapping, form, request, response, this);
	}

	/**
	* Dispatcher method that uses the key request parameter to retrieve a
	* specific payroll and populate the form bean used by the action.
	*
	* @param mapping  ActionMapping
	* @param form ActionForm
	* @param request HttpServletRequest
	* @param response HttpServletResponse
	* @return ActionForward
	* @throws IOException
	* @throws ServletException
	*/
	@Override
	public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Loads a payroll by its "key" parameter and opens it for editing. Access is checked three
		// times: the generic "update" permission, the payroll type's own permission, and
		// "province" for payrolls of the province or capital regions. Any message, or an exception
		// turned into messages, forwards to "failure"; success saves a token and opens "edit".
		String requestedPage = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if( request.getRemoteUser()==null ) return mapping.findForward( requestedPage );
		LoggerUtils.push(request, "edit");
		LoggerUtils.setupMDC(request, "edit");
		Long key;
    ActionForward actionForward;
		try
  	{
			// Long.valueOf throws NumberFormatException for a missing parameter as well, so
			// missing and malformed keys both end up null and lead to "failure" after the init and
			// permission checks.
			key = Long.valueOf( request.getParameter("key") );
  	}
  	catch (NumberFormatException e)
  	{
    	logger.error("Exception encountered", e);
			key = null;
  	}
  	PayrollVB bform = (PayrollVB) form;
  	Tracer.request(logger, "select", bform.getBeanClass(), key );
  	// ------------------------------------------------------------
  	// do standard things based on the action
  	// ------------------------------------------------------------
		actionForward = init( mapping, form, request, NOT_VALIDATE_TOKEN );
		if( actionForward!=null ) return actionForward;
		if( (actionForward = securityCheck( "update" , mapping, request, form ))!=null)
		{
			return actionForward;
		}
    if( key!=null )
    {
    	
  		ActionMessages errors = new ActionMessages();
      try
      {
        DAOProxy dao = bform.getDAO(bform.getBeanClass());
        logger.debug("FETCHING databean from database");
      	// The DAO reports problems through hasError and getErrorKey rather than by throwing, so
      	// its error key is turned into a form message here.
      	Payroll databean = (Payroll) dao.fetch( key, bform.getLazyMembers());
      	if(dao.hasError())
      	{
      		errors.add("formError", new ActionMessage(dao.getErrorKey()));
      	}
      	else if (databean == null)
      	{
						ActionMessage msg = new ActionMessage("[inSys]The payroll with key="+key+
								                                  " couldn't be loaded", false );
						errors.add("formError", msg);
      	}
				if ( (actionForward = securityCheck( databean.getType().toString(), mapping, request, form ))!=null )
				{
					return actionForward;
				}
				// String.matches anchors the whole alternation, so the region must equal one of
				// the two constants in full. Those payrolls also need the "province" permission.
				if (databean.getRegion().matches('('+Department.REGION_PROVINCE+")|("+Department.REGION_CAP+')'))
				{
					if ( (actionForward = securityCheck( "province", mapping, request, form ))!=null )
					{
						return actionForward;
					}
				}
        // --------------------------------------------------------
        //  do populateView
        // --------------------------------------------------------
        logger.debug("calling form.populateView()");
        bform.populateView( databean, request);
				// --------------------------------------------------------
				//  do reports
				// --------------------------------------------------------
				logger.debug("loading reports)");
        // An empty report list is stored as null rather than as an empty collection.
        Collection reports = fetchReports(request, bform.getAttributeType(), Report.DISPLAY_FROM_FORM, dao);
				if (reports != null && !reports.isEmpty())
				{
					bform.setReports(reports);
				}
				else
				{
					bform.setReports(null);
				}
      }
      catch( Exception e )
      {
      	logger.error( form.getClass().getName()+" populate", e );
      	// prepare friendly error messages for the user
      	Utils.toActionMessages(e, errors);
      }
      // A token is saved only on success, so a later submission from this edit page passes token
      // validation.
      if( !errors.isEmpty() )
      {
    		requestedPage = "failure";
        Tracer.error(logger);
      }
      else
      {
        saveToken( request );
        requestedPage = "edit";
        Tracer.response(logger, bform.getBeanDescription());
      }
    }
    else
    {
      // a record was requested but the 'key' is missing or invalid
      Tracer.error(logger);
      return mapping.findForward("failure");
    }
    return mapping.findForward(requestedPage);
	}

	/**
	 * Lists the batches the named query "unapproved_paymentbatches" returns for the user's
	 * accessible types. The null-collection handling, sorting and report loading follow read,
	 * without paging or caching. init and the "read" check chain through actionForward, so the
	 * first non-null forward is returned unchanged.
	 */
	public ActionForward readUnapproved(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		String requestedPage = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if( request.getRemoteUser()==null ) return mapping.findForward( requestedPage );
		LoggerUtils.push( request, "readUnapproved");
		LoggerUtils.setupMDC(request, "readUnapproved");
		Viewbean viewBean = (Viewbean) form;
		Tracer.request(logger, "read unapproved payrolls", viewBean.getBeanClass());
		logger.info(">entering");
		// ------------------------------------------------------------
		// do standard things based on the action
		// ------------------------------------------------------------
		ActionForward actionForward = init( mapping, form, request, NOT_VALIDATE_TOKEN );
		if (actionForward == null)
		{
			actionForward = securityCheck( "read", mapping, request, form );
		}
		if (actionForward == null)
		{
			// ------------------------------------------------------------
			//	 retrieve data according to view local bean type
			// ------------------------------------------------------------
			Collection databeans = null;
			String batchTypes = PayrollVB.getAccessiblePayrollTypes(request);
			// daoProxy stays null only when the type list is blank. The collection is then empty
			// and the report lookup below, which takes daoProxy, is skipped.
			DAOProxy daoProxy = null;
			if( !ConvertUtils.isBlank(batchTypes) )
			{
				daoProxy = viewBean.getDAO();
				daoProxy.setJbClass(viewBean.getBeanClass());
				daoProxy.setFetchProps(viewBean.getLazyMembersForBrowse());
				// Quotes are stripped and the list split exactly as in read, and bound as a
				// string-array to the query's "types" parameter.
				Object[] types = ConvertUtils.split(batchTypes.replaceAll("'", "")).toArray();
				String[] argTypes = new String[] {"string-array"};
				String[] paramNames = new String[] {"types"};
				Object[] paramValues = new Object[] {types};
				databeans = daoProxy.getObjects("unapproved_paymentbatches", paramNames,
						paramValues, argTypes);
			}
			if ( databeans == null)
			{
				logger.debug(">Null collection");
				databeans = new ArrayList();
			}
			else if ( !databeans.isEmpty() && viewBean.getComparator() != null )
			{
				Collections.sort( (List) databeans, viewBean.getComparator());
			}
			else if ( !databeans.isEmpty() && databeans.toArray()[0] instanceof Comparable )
			{
				Collections.sort( (List) databeans);
			}
			// set in view bean
			viewBean.setCollection( databeans );
			if( !databeans.isEmpty() )
			{
				// --------------------------------------------------------
				//  do reports
				// --------------------------------------------------------
				logger.debug("loading reports)");
				// Reports are fetched through the same proxy that ran the query; an empty result
				// is stored as null.
				Collection reports = fetchReports(request, viewBean.getAttributeType(), Report.DISPLAY_FROM_LISTING, daoProxy);

				if (reports != null && !reports.isEmpty())
				{
					viewBean.setReports(reports);
				}
				else
				{
					viewBean.setReports(null);
				}
			}
			Tracer.searchResult(logger, databeans.size());
			String actionPath = request.getParameter("actionPath");
			if( !ConvertUtils.isBlank(actionPath) )
			{
				request.setAttribute("actionPath", actionPath);
			}
			actionForward = mapping.findForward("browse");
		}
		logger.debug(">Forwarding to 'success' page");
		return actionForward;
	}

	/**
	 * Lists the batches returned by the named query "latest_batches" for the accessible types,
	 * from three months before now. Sorting, the empty-collection fallback, report loading and the
	 * actionPath echo follow read.
	 */
	public ActionForward readLatest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		Viewbean viewBean;
		Collection databeans;
		String[] argTypes = null;
		String[] paramNames = null;
		
		String requestedPage = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if( request.getRemoteUser()==null ) return mapping.findForward( requestedPage );
		LoggerUtils.push( request, "readLatest");
		LoggerUtils.setupMDC(request, "readLatest");
		viewBean = (Viewbean) form;
		Tracer.request(logger, "read latest", viewBean.getBeanClass());
		logger.info(">entering");
		// ------------------------------------------------------------
		// do standard things based on the action
		// ------------------------------------------------------------
		ActionForward actionForward = init( mapping, form, request, NOT_VALIDATE_TOKEN );
		if (actionForward == null)
		{
			actionForward = securityCheck( "read", mapping, request, form );
		}
		if (actionForward == null)
		{
			String batchTypes = PayrollVB.getAccessiblePayrollTypes(request);
			databeans = null;
			if( !ConvertUtils.isBlank(batchTypes) )
			{
				// ------------------------------------------------------------
				//	 retrieve data according to view local bean type
				// ------------------------------------------------------------
				DAOProxy daoProxy = viewBean.getDAO();
				daoProxy.setJbClass(viewBean.getBeanClass());
		    // Calendar.add moves the month back three and, when the current day does not exist in
		    // the target month, clamps it to that month's last day. The time of day is kept.
		    Calendar cal = Calendar.getInstance();
		    cal.add(Calendar.MONTH, -3);
		    Date since = cal.getTime();
				Object[] types = ConvertUtils.split(batchTypes.replaceAll("'", "")).toArray();
				// Parameter names and type tags line up by position with paramValues: "date" takes
				// the cutoff and "types" the string array.
				argTypes = new String[] {"date", "string-array"};
				paramNames = new String[] {"date", "types"};
				Object[] paramValues = new Object[] {since, types};
				daoProxy.setFetchProps(viewBean.getLazyMembersForBrowse());
				databeans = daoProxy.getObjects("latest_batches", paramNames, paramValues, argTypes);
			}
			if ( databeans == null)
			{
				logger.debug(">Null collection");
				databeans = new ArrayList();
			}
			else if ( !databeans.isEmpty() && viewBean.getComparator() != null )
			{
				Collections.sort( (List) databeans, viewBean.getComparator());
			}
			else if ( !databeans.isEmpty() && databeans.toArray()[0] instanceof Comparable )
			{
				Collections.sort( (List) databeans);
			}
			// set in view bean
			viewBean.setCollection( databeans );
			if( !databeans.isEmpty() )
			{
				// --------------------------------------------------------
				//  do reports
				// --------------------------------------------------------
				logger.debug("loading reports)");
				fetchReports(request, viewBean, Report.DISPLAY_FROM_LISTING);
			}
			Tracer.searchResult(logger, databeans.size());
			String actionPath = request.getParameter("actionPath");
			if( !ConvertUtils.isBlank(actionPath) )
			{
				request.setAttribute("actionPath", actionPath);
			}
			actionForward = mapping.findForward("browse");
		}
		logger.debug(">Forwarding to 'success' page");
		return actionForward;
	}


	/**
	 * Method responsible for causing the execution of a JasperReports report.
	 * 
	 * The name of the report is in the<code>reportKey</code> parameter. It
	 * is the key of the {@link biz.raldanix.report.Report} bean.
	 * 
	 */
	@Override
	public ActionForward runReport(ActionMapping mapping, ActionForm form,
			                           HttpServletRequest request,
			                           HttpServletResponse response)
			throws IOException, ServletException
	{
		// Runs the report named by reportKey. Only the "read" permission is checked, with no init
		// or token validation. Form-display reports reload the current payroll; listing reports
		// build journal pages from the selected payrolls. The data goes to the session under
		// "collections" and the report under "reportBean" before JasperReporter runs.
		String requestedPage = (String) request.getSession()
				.getAttribute("home");
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if (request.getRemoteUser() == null)
		{
			return mapping.findForward(requestedPage);
		}
		LoggerUtils.push(request, "runReport");
		LoggerUtils.setupMDC(request, "runReport");
		ActionForward actionForward;
		PayrollVB viewBean = (PayrollVB) form;
		Tracer.request(logger, "run report", viewBean.getBeanClass());
		ActionMessages errors = new ActionMessages();
		// -------------------------------------------------------------
		// do standard things based on the action
		// -------------------------------------------------------------
		if ((actionForward = securityCheck("read", mapping,
				request, form)) != null) { return actionForward; }
		Collection databeans = null;
		Report reportBean = loadReport(request.getParameter("reportKey"),
				viewBean);
		HttpSession session = request.getSession();
		// For an unknown report key, entries left in the session by an earlier run are removed and
		// the form's collection is set to null before returning to "edit".
		if (reportBean == null)
		{
			if (session.getAttribute("reportBean") != null)
			{
				session.removeAttribute("reportBean");
			}
			if (session.getAttribute("collections") != null)
			{
				session.removeAttribute("collections");
			}
			viewBean.setCollection(databeans);
			Tracer.error(logger);
			return mapping.findForward("edit");
		}
		logger.info(MessageFormat.format("Running report: {0}", reportBean
				.getName()));
		JasperReporter reporter = new JasperReporter();

		session.setAttribute("reportBean", reportBean);
		databeans = new ArrayList();
		if (Report.DISPLAY_FROM_FORM.equals(reportBean.getDisplayFrom()))
		{
			// reload the bean rather than use the one held in the session
			try
			{
				// The payroll is loaded again by the form bean's key instead of using the bean the
				// form holds. Any failure is logged and raised as a ServletException rather than
				// turned into messages.
				DAOProxy proxy = viewBean.getDAO();
				proxy.setJbClass(Payroll.class);
				Databean payroll =
						(Databean) proxy.load(viewBean.getBean().getKey());
				viewBean.populateView(payroll, request);
				databeans.add(payroll);
			}
			catch (Exception e)
			{
				logger.error(
						"Error reloading the bean for the report", e);
				Tracer.error(logger);
				throw new ServletException("Error reloading the bean for the report");
			}
		}
		else
		{
			// Selections mixing months or types come back with messages and return to "browse". A
			// null result without messages adds nothing.
			Collection< Object > journal = reportWithJournalTag(viewBean, request, errors);
			if (!errors.isEmpty())
			{
				LoggerUtils.debugMessages(errors, logger);
				saveErrors(request, errors);
				Tracer.error(logger);
				return mapping.findForward("browse");
			}
			if (journal != null)
			{
				databeans.addAll(journal);
			}
		}
		session.setAttribute("collections", databeans);
		// send the report parameters of the request to the session so
		// that they can be included in the report
		Enumeration<String> names = request.getParameterNames();
		// Parameters named "rpt" followed by at least one character are copied to the session when
		// non-blank. For example, rptJournalPage=12 becomes the session attribute
		// "rptJournalPage"; a bare "rpt" is not copied. Copied values stay in the session until
		// overwritten, because a blank value never replaces them.
		while (names.hasMoreElements())
		{
			String id = names.nextElement();
			if (id.startsWith("rpt") && id.length() > 3)
			{
				String value = request.getParameter(id);
				if (!ConvertUtils.isBlank(value))
				{
					session.setAttribute(id, value);
				}
			}
		}
		// When rendering fails, the user goes back to the page the report was launched from:
		// "edit" for form reports, "browse" for listings.
		try
		{
			actionForward = reporter.execute(mapping, viewBean, request,
					response);
			Tracer.response(logger, reportBean.getTitle());
		}
		catch (Exception e)
		{
			logger.error(">>> exception", e);
			Tracer.error(logger);
			// if reports are accessible from listing format then
			// forward should be browse, otherwise forward to edit.
			if (Report.DISPLAY_FROM_FORM.equals(reportBean
					.getDisplayFrom()))
			{
				actionForward = mapping.findForward("edit");
			}
			else
			{
				actionForward = mapping.findForward("browse");
			}
		}
		return actionForward;
	}



	/**
	* Creates a new payroll from a template.
	*
	* @param mapping  ActionMapping
	* @param form ActionForm
	* @param request HttpServletRequest
	* @param response HttpServletResponse
	* @return ActionForward
	* @throws IOException
	* @throws ServletException
	*/
	public ActionForward copyTemplate(ActionMapping mapping, ActionForm form,
			                               HttpServletRequest request,
			                               HttpServletResponse response)
			throws IOException, ServletException
	{
		// Creates a batch from the template chosen on the template page, with token validation.
		// The type permission is checked on the batch built by batchFromTemplate before the view
		// is populated with it. Copy errors or any exception return to "template"; success saves a
		// token and opens "edit".
		String requestedPage =
				(String) request.getSession().getAttribute( "home" );
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if (request.getRemoteUser() == null) { return mapping
				.findForward(requestedPage); }
		LoggerUtils.push(request, "copyTemplate");
		LoggerUtils.setupMDC(request, "copyTemplate");
		ActionForward actionForward;
		PayrollVB bform = (PayrollVB) form;
		Tracer.request(logger, "copy template", bform.getBeanClass());
		// ------------------------------------------------------------
		// do standard things based on the action
		// ------------------------------------------------------------
		actionForward = init(mapping, form, request, VALIDATE_TOKEN);
		if (actionForward != null) { return actionForward; }
		if ((actionForward = securityCheck("create", mapping,
				request, form)) != null) { return actionForward; }
		try
		{
			ActionMessages errors = bform.batchFromTemplate();
			actionForward = securityCheck(bform.getBean().getType().toString(), mapping, request, form);
			if (actionForward != null) { return actionForward; }
			bform.populateView(bform.getDatabean(), request);
			if (errors != null && !errors.isEmpty())
			{
				saveErrors(request, errors);
				saveToken(request);
				Tracer.error(logger);
				return mapping.findForward("template");
			}
		}
		catch (Exception e)
		{
			logger.error("copyTemplate():", e);
			Tracer.error(logger);
			return mapping.findForward("template");
		}
		logger.debug(">Forwarding to 'success' page");
		saveToken(request);
		Tracer.response(logger);
		return mapping.findForward("edit");
	}

	/**
	 * Seals the batch under the "close" permission with the same checks as close, then hands over
	 * to doClose. The checks form an else-if chain, so only the first problem found is reported: a
	 * partial batch, then a period not activated, then a closed period. A payroll without a time
	 * period passes both period checks.
	 */
	public ActionForward transferDebit(ActionMapping mapping, ActionForm form,
			                                HttpServletRequest request,
			                                HttpServletResponse response)
			throws IOException, ServletException
	{
		String requestedPage =
				(String) request.getSession().getAttribute( "home" );
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if (request.getRemoteUser() == null) 
		{ 
			return mapping.findForward(requestedPage); 
		}
		LoggerUtils.push(request, "transferDebit");
		LoggerUtils.setupMDC(request, "transferDebit");
		ActionForward actionForward;
		PayrollVB bform = (PayrollVB) form;
		Tracer.request(logger, "transfer debit", bform);
		if ((actionForward = securityCheck("close",
				                               mapping, request, form)) != null) { return actionForward; }
		logger.debug(">0 ");
		Payroll payroll = ((PayrollVB) form).getBean();
		ActionMessages errors = new ActionMessages();
		logger.debug(">1 ");
		if (payroll.isPartial())
		{
			ActionMessage msg = new ActionMessage("error.isman.payroll.partial");
			errors.add("statusMessages", msg);
		}
		else if (payroll.getTimePeriod() != null
						&& !payroll.getTimePeriod().isActivated())
		{
			ActionMessage msg = new ActionMessage(
					                                  "error.timePeriod.notActivated");
			errors.add("statusMessages", msg);
		}
		else if (payroll.getTimePeriod() != null && payroll.getTimePeriod().isClosed())
		{
			ActionMessage msg = new ActionMessage("error.timePeriod.closed");
			errors.add("statusMessages", msg);
		}
		// Refusals return to "edit" with a fresh token, so the user can resubmit from there.
		if (!errors.isEmpty())
		{
			saveErrors(request, errors);
			Tracer.error(logger);
			saveToken(request);
			return mapping.findForward("edit");
		}
		logger.debug(">2 ");
		actionForward = doClose(mapping, form, request, response, this);
		logger.debug(">Forwarding to 'success' page");
		return actionForward;
	}

	/**
	 * Action used to close (seal) payrolls.
	 * 
	 * @param mapping
	 *            ActionMapping
	 * @param form
	 *            ActionForm
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward close(ActionMapping mapping, ActionForm form,
			                       HttpServletRequest request,
			                       HttpServletResponse response)
			throws IOException, ServletException
	{
		// Seals the batch held by the form. No init call is made here; token validation happens in
		// doClose's Worker, set up with VALIDATE_TOKEN. Refusals follow the same else-if order as
		// transferDebit: partial, then period not activated, then period closed.
		String requestedPage =
				(String) request.getSession().getAttribute( "home" );
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if (request.getRemoteUser() == null) 
		{ 
			return mapping.findForward(requestedPage); 
		}
		LoggerUtils.push( request, "close");
		LoggerUtils.setupMDC(request, "close");
		ActionForward actionForward;
		logger.info(">entering ");
		if ( (actionForward = securityCheck( "close" , mapping, request, form ))!=null )
		{
			return actionForward;
		}
		logger.debug(">0 ");
		Payroll payroll = ((PayrollVB) form).getBean();
		ActionMessages errors = new ActionMessages();
		logger.debug(">1 ");
		if (payroll.isPartial())
		{
			ActionMessage msg = new ActionMessage("error.isman.payroll.partial");
			errors.add("statusMessages", msg);
		}
		else if (payroll.getTimePeriod() != null
						&& !payroll.getTimePeriod().isActivated())
		{
			ActionMessage msg = new ActionMessage("error.timePeriod.notActivated");
			errors.add("statusMessages", msg);
		}
		else if (payroll.getTimePeriod() != null && payroll.getTimePeriod().isClosed())
		{
			ActionMessage msg = new ActionMessage("error.timePeriod.closed");
			errors.add("statusMessages", msg);
		}
		if (!errors.isEmpty())
		{
			saveErrors(request, errors);
			Tracer.error(logger);
			saveToken(request);
			return mapping.findForward("edit");
		}
		logger.debug(">2 ");
		actionForward = doClose(mapping, form, request, response, this);
		logger.debug(">Forwarding to 'success' page");
		return actionForward;
	}

	/**
	 * Method that reopen a payroll that has been sealed. This action should only
	 * be performed by an authorized user.
	 * 
	 * @param mapping
	 *            ActionMapping
	 * @param form
	 *            ActionForm
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward reopen(ActionMapping mapping, ActionForm form,
			                        HttpServletRequest request,
			                        HttpServletResponse response)
			throws IOException, ServletException
	{
		// Reopens a sealed batch through updatePartial under the "reopen" permission. The time
		// period is loaded again from the database by key, so its activation and closing status
		// are current rather than those of the form's copy. Partially approved batches are refused
		// as well.
		String requestedPage =
				(String) request.getSession().getAttribute( "home" );
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if (request.getRemoteUser() == null) 
		{ 
			return mapping.findForward(requestedPage); 
		}
		LoggerUtils.push( request, "reopen");
		LoggerUtils.setupMDC(request, "reopen");
		ActionForward actionForward;
		PayrollVB bform = (PayrollVB) form;
		Tracer.request(logger, "reopen", bform);
		if ((actionForward = securityCheck("reopen",
				                               mapping, request, form)) != null) { return actionForward; }
		Payroll payroll = bform.getBean();

    ActionMessages errors = new ActionMessages();
    // payroll.getTimePeriod() is dereferenced directly here, so a reopened batch must have a time
    // period.
    DAOProxy daoProxy = bform.getDAO(TimePeriod.class);
		TimePeriod timePeriod = (TimePeriod) daoProxy.load(payroll.getTimePeriod().getKey());
		if (timePeriod == null)
		{
			ActionMessage msg = new ActionMessage("The time period could not be LOADED", false);
			errors.add("statusMessages", msg);
		}
		else if (!timePeriod.isActivated())
		{
			ActionMessage msg = new ActionMessage("error.timePeriod.notActivated");
			errors.add("statusMessages", msg);
		}
		else if (timePeriod.isClosed())
		{
			ActionMessage msg = new ActionMessage("error.timePeriod.closed");
			errors.add("statusMessages", msg);
		}
		else if(payroll.isPartiallyApproved())
		{
			errors.add("statusMessages", new ActionMessage( "error.payroll.partiallyApproved" ));
		}
		if(! errors.isEmpty() )
		{
			saveErrors(request, errors);
			Tracer.error(logger);
			saveToken( request );
			return mapping.findForward( "edit" );
		}
		// The reOpening flag is set just for the duration of updatePartial and cleared right after
		// it.
		bform.setReOpening(true);
		// MessageFormat groups digits in the count, so 1200 payments read "(1,200 chèques):"
		// followed by the total in an English locale.
		payroll.insertAuditTrail( request.getRemoteUser(), "audittrail.unsealed",
				                      MessageFormat.format("({0} chèques):{1}",
				                      		                 payroll.getSize(),
				                      		                 payroll.getPayrollTotal().toString()));
		// The "update" value is placed in the request for the trace written during updatePartial.
		request.setAttribute( "TRACER_ACTIVITY", "update");
		actionForward = updatePartial(mapping, form, request, response);
		// The "reopen" logging label is pushed again after updatePartial before the response trace
		// is written.
		LoggerUtils.push(request, "reopen");
		// The #,### pattern prints the count with grouping, for example 1200 as "1,200 chèque(s):"
		// followed by the total.
		Tracer.response(logger, "{0,number,#,###} chèque(s):{1}",
				                payroll.getSize(), payroll.getPayrollTotal().toString());
		bform.setReOpening(false);
		logger.debug(">end");
		saveToken( request );
		return actionForward;
	}
	
  public ActionForward reopenApprovedBatch(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
		// Reopens an approved batch under the "reopenApproved" permission. Like reopen, it loads
		// the time period again and refuses when the period is missing, not activated or closed.
		// It has no partial-approval check and writes no audit trail, and it uses the
		// reOpeningApproved flag around updatePartial.
		String requestedPage = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if( request.getRemoteUser()==null ) return mapping.findForward( requestedPage );
		LoggerUtils.push( request, "reopenApprovedBatch");
		LoggerUtils.setupMDC(request, "reopenApprovedBatch");
		ActionForward actionForward;
  	PayrollVB viewBean = (PayrollVB) form;
		Tracer.request(logger, "reopen approved payroll", viewBean);
    if( (actionForward = securityCheck( "reopenApproved" , mapping, request, form ))!=null)
    {
			return actionForward;
    }
		Payroll payroll = viewBean.getBean();

    ActionMessages errors = new ActionMessages();
    TimePeriod timePeriod;
    DAOProxy daoProxy = viewBean.getDAO(TimePeriod.class);
		timePeriod = (TimePeriod) daoProxy.load(payroll.getTimePeriod().getKey());
		if (timePeriod == null)
		{
			ActionMessage msg = new ActionMessage("The time period could not be LOADED", false);
			errors.add("statusMessages", msg);
		}
		else if (!timePeriod.isActivated())
		{
			ActionMessage msg = new ActionMessage("error.timePeriod.notActivated");
			errors.add("statusMessages", msg);
		}
		else if (timePeriod.isClosed())
		{
			ActionMessage msg = new ActionMessage("error.timePeriod.closed");
			errors.add("statusMessages", msg);
		}
		if(! errors.isEmpty() )
		{
			saveErrors(request, errors);
			Tracer.error(logger);
			saveToken( request );
			return mapping.findForward( "edit" );
		}
		// The flag is set only while updatePartial runs and is cleared right after it.
		viewBean.setReOpeningApproved(true);
		// set trace parameter
    request.setAttribute( "TRACER_ACTIVITY", "update");
  	actionForward = updatePartial(mapping, form, request, response);
  	LoggerUtils.push( request, "reopenApprovedBatch");
  	Tracer.response(logger, viewBean.getBeanDescription());
		viewBean.setReOpeningApproved(false);
    logger.debug(">end");
	  saveToken( request );
  	return actionForward;
  }

	/**
	 * Deletes the payroll held by the form, unless it is partially approved,
	 * already has payments, or its time period does not allow it.
	 *  
	 */
	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form,
			                        HttpServletRequest request,
			                        HttpServletResponse response)
			throws IOException, ServletException
	{
		// Checks the payroll and hands the deletion to SuperDispatcher.delete with trace activity
		// "delete". A partially approved batch, existing payments and a period not activated form
		// an else-if chain. The closed-period check stands apart, so it can be reported together
		// with one of them, for example a period both not activated and closed.
		String requestedPage =
				(String) request.getSession().getAttribute( "home" );
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if (request.getRemoteUser() == null) { return mapping
				.findForward(requestedPage); }
		LoggerUtils.push( request, "delete");
		LoggerUtils.setupMDC(request, "delete");
		Viewbean bform = (Viewbean) form;
		Tracer.request(logger, "delete", bform);
		Payroll payroll = (Payroll) bform.getDatabean();
		ActionMessages errors = new ActionMessages();
		if (payroll.isPartiallyApproved())
		{
			ActionMessage msg =
					new ActionMessage("error.payroll.partiallyApproved");
			errors.add("statusMessages", msg);
		}
		else if (payroll.getPayments() != null && !payroll.getPayments()
				.isEmpty())
		{
			ActionMessage msg =
					new ActionMessage("error.isman.payroll.payments.exist");
			errors.add("statusMessages", msg);
		}
		else if (payroll.getTimePeriod() != null
						&& !payroll.getTimePeriod().isActivated())
		{
			ActionMessage msg =
					new ActionMessage("error.timePeriod.notActivated");
			errors.add("statusMessages", msg);
		}
		if (payroll.getTimePeriod() != null && payroll.getTimePeriod().isClosed())
		{
			ActionMessage msg =
					new ActionMessage("error.timePeriod.closed");
			errors.add("statusMessages", msg);
		}
		// Any refusal returns to "edit" with a fresh token and deletes nothing.
		if (!errors.isEmpty())
		{
			logger.debug(">>> errors PRESENT");
			saveErrors(request, errors);
			saveToken(request);
			Tracer.error(logger);
			return mapping.findForward("edit");
		}
		// set trace parameter
		request.setAttribute("TRACER_ACTIVITY", "delete");
		return super.delete(mapping, form, request, response);
	}

	/**
	 * Incinerates the payroll held by the form, under the same conditions
	 * as {@link #delete(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)}.
	 * 
	 */
	@Override
	public ActionForward incinerate(ActionMapping mapping, ActionForm form,
			                            HttpServletRequest request,
			                            HttpServletResponse response)
			throws IOException, ServletException
	{
		// Applies the same refusal rules as delete, in the same order, before
		// SuperDispatcher.incinerate, but writes no Tracer.error on refusal.
		String requestedPage =
				(String) request.getSession().getAttribute( "home" );
		if (ConvertUtils.isBlank(requestedPage))
		{
			requestedPage = "enter";
		}
		if (request.getRemoteUser() == null) 
		{ 
			return mapping.findForward(requestedPage); 
		}
		LoggerUtils.push( request, "incinerate");
		LoggerUtils.setupMDC(request, "incinerate");
		Viewbean bform = (Viewbean) form;
		Tracer.request(logger, "incinerate", bform);
		Payroll payroll = (Payroll) bform.getDatabean();
		ActionMessages errors = new ActionMessages();
		if (payroll.isPartiallyApproved())
		{
			ActionMessage msg =
					new ActionMessage("error.payroll.partiallyApproved");
			errors.add("statusMessages", msg);
		}
		else if (payroll.getPayments() != null && !payroll.getPayments()
				.isEmpty())
		{
			ActionMessage msg =
					new ActionMessage("error.isman.payroll.payments.exist");
			errors.add("statusMessages", msg);
		}
		else if (payroll.getTimePeriod() != null
						&& !payroll.getTimePeriod().isActivated())
		{
			ActionMessage msg =
					new ActionMessage("error.timePeriod.notActivated");
			errors.add("statusMessages", msg);
		}
		// Checked separately from the chain above, so a closed period is reported even when an
		// earlier rule already refused.
		if (payroll.getTimePeriod() != null && payroll.getTimePeriod().isClosed())
		{
			ActionMessage msg = new ActionMessage("error.timePeriod.closed");
			errors.add("statusMessages", msg);
		}
		if (!errors.isEmpty())
		{
			logger.debug(">>> errors PRESENT");
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("edit");
		}
		// set trace parameter
		request.setAttribute("TRACER_ACTIVITY", "incinerate");
		return super.incinerate(mapping, form, request, response);
	}

	/**
	* Called to generate all payments for a specific payroll batch. The
	* generation is performed by the {@link PayrollTask}.
	*
	* @param mapping  ActionMapping
	* @param form ActionForm
	* @param request HttpServletRequest
	* @param response HttpServletResponse
	* @return ActionForward
	* @throws IOException
	* @throws ServletException
	*/
	public ActionForward generatePayments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
  	// Generates the payments of the form's batch through PayrollTask after token validation and
  	// the "generate" permission. The time period is loaded again by key. Closed and not activated
  	// are checked separately, so both messages can appear together. On success the form shows the
  	// payroll the task returned, a token is saved and "edit" opens.
  	String requestedPage = (String) request.getSession().getAttribute( "home" );
  	if (ConvertUtils.isBlank(requestedPage))
  	{
  		requestedPage = "enter";
  	}
  	if( request.getRemoteUser()==null) { return mapping.findForward( requestedPage ); }
  	LoggerUtils.push( request, "generatePayments");
  	LoggerUtils.setupMDC(request, "generatePayments");
  	ActionForward actionForward;
  	PayrollVB bform = (PayrollVB) form;
  	Payroll payroll = bform.getBean();
		Tracer.request( logger, "generate payment", bform);
  	// ------------------------------------------------------------
  	// do standard things based on the action
  	// ------------------------------------------------------------
	  actionForward = init( mapping, form, request, VALIDATE_TOKEN );
	  if( actionForward!=null ) return actionForward;
	  if ((actionForward = securityCheck( "generate",
	      mapping, request, form)) != null) { return actionForward; }

		DAOProxy proxy = bform.getDAO(TimePeriod.class);
		TimePeriod timePeriod = (TimePeriod) proxy.load(payroll.getTimePeriod().getKey());
	  ActionMessages errors =  new ActionMessages();
	  try
	  {
			if (timePeriod.isClosed())
			{
				ActionMessage msg = new ActionMessage("error.timePeriod.closed");
				errors.add("statusMessages", msg);
			}
			if (!timePeriod.isActivated())
			{
				ActionMessage msg = new ActionMessage("error.timePeriod.notActivated");
				errors.add("statusMessages", msg);
			}
	  	if(errors.isEmpty())
	  	{
	      // The freshly loaded period is attached to the payroll before stamping and before the
	      // task runs, so the bean sent to the task carries the period as currently stored.
	      payroll.setTimePeriod(timePeriod);
	  		stampBean( payroll, request );
	  		proxy.setJbClass(bform.getBeanClass());
	  		proxy.setFetchProps(bform.getLazyMembers());
	  		// The map holds the resulting payroll under "object" and messages under "errors".
	  		// Either key may be absent.
	  		Map results = callGeneratePaymentsTask(payroll, proxy, request);
	  		Object result = results.get("object");
	  		ActionMessages error = (ActionMessages) results.get("errors");
	  		if((error != null) && (!error.isEmpty()))
	  		{
	  			errors.add(error);
	  			logger.debug("-----: Errors");
	  			LoggerUtils.debugMessages(errors, logger);
	  		}
	  		else
	  		{
	  			// When the task produced neither a payroll nor messages, the map is empty and
	  			// Assure.positive receives false here.
	  			Assure.positive(result != null, "The payroll object returned is not supposed to be empty");
	  			payroll = (Payroll) result;
	  			// re-populate the form bean with the returned instance
	  			bform.populateView( payroll, request );
	  			saveToken( request );
	  			// The choice pattern picks the wording from the count: 0 gives "0 chèque", 1 gives
	  			// "1 chèque", 7 gives "7 chèques", followed by the payroll total.
	  			Tracer.response(logger,
	  					            "{0,choice,0#0 chèque|1#1 chèque|1<{0} chèques} pour {1}",
	  					            payroll.getPayments().size(), payroll.getTotal());
	  			return  mapping.findForward("edit");
	  		}
	  	}
	  }
  	catch( IsManException e )
  	{
	  	logger.debug(">>> isman Exception", e);
	  	// prepare friendly error messages for the user
	  	Utils.toActionMessages(e, errors);
		}
  	catch (Exception e)
  	{
    	logger.debug(">>> problems while trying to update", e);
    	errors.add( "statusMessages", new ActionMessage("error.errors.encountered") );
    }
  	// On errors, the form is refilled from the database copy fetched by key with the lazy members,
  	// together with the report list. The view then shows the stored batch rather than the
  	// in-memory one, and "edit" opens with the messages and a fresh token.
  	if (!errors.isEmpty())
  	{
	    // re-populate the form from the databean fetched from the database
	    try 
	    {
	    	logger.debug("FETCHING databean from database");
	      proxy.setJbClass(bform.getBeanClass());
	      Databean bean = (Databean) proxy.fetch( payroll.getKey(), bform.getLazyMembers());
	      logger.debug( (bean!=null) ? "bean FOUND" : "bean IS NULL");
          // ------------------------------------------------------------
          //  do reports: fetch list of reports for given databean
          // ------------------------------------------------------------
				logger.debug("loading reports)");
	      Collection reports = fetchReports(request, bform.getAttributeType(), Report.DISPLAY_FROM_FORM, proxy);
				if (reports != null && !reports.isEmpty())
				{
					bform.setReports(reports);
				}
				else
				{
					bform.setReports(null);
				}
	      bform.populateView( bean, request );
	    }
	    catch (Exception e)
	    {
	    	logger.error(">>> Error re-populating the bean", e);
	      Utils.toActionMessages(e, errors);
			}
	    requestedPage = "edit";
	  	logger.debug(">>> errors PRESENT");
		  saveErrors( request, errors );
		  saveToken( request );
		  Tracer.error(logger);
		}
		else
		{
			logger.debug(">>> apparently update was successful");
			// 	  Move back to Browse page on Success
		  requestedPage = "browseAction";
		}
		return mapping.findForward( requestedPage );
	}

	/**
	 * Runs the payment generation of the {@link PayrollTask} on the given bean.
	 * 
	 * @param bean
	 *            Databean
	 * @param proxy
	 *            DAOProxy
	 * @param request
	 *            HttpServletRequest
	 * @return Map holding the resulting payroll under "object" and any
	 *         messages under "errors"
	 */
	private static Map callGeneratePaymentsTask(Databean bean, DAOProxy proxy, HttpServletRequest request)
	{
		// Runs PayrollTask's "generatePayments" task through the DAO proxy and reduces its outcome
		// to a map. Only a result collection of exactly one element is read: ActionMessages become
		// the errors, anything else becomes the result. An empty, null or larger result leaves
		// both unset, and the method returns an empty map.
		LoggerUtils.push( request, "callGeneratePaymentsTask");
		LoggerUtils.setupMDC( request, "callGeneratePaymentsTask" );
	  ActionMessages errors =  new ActionMessages();
		logger.debug( "entering...");
		// The task receives its name, the current user and the client's remote host as
		// "progressID".
		Map parameters = new HashMap();
		parameters.put( "task", "generatePayments" );
		parameters.put( "currentUser", request.getRemoteUser() );
		parameters.put( "progressID",  request.getRemoteHost() );
		logger.debug( "calling the PayrollTask: generatePayments");
		// The proxy is pointed at the bean's runtime class before the task runs.
		proxy.setJbClass(bean.getClass());
		Object result = null;
		try
		{
			Collection< ? > results = proxy.performTask( bean, PayrollTask.class, parameters);
  		// the single result is either the payroll or the list of messages
			if (results != null && results.size() == 1)
			{
				Object object = results.toArray()[0];
  			if (object instanceof ActionMessages)
  			{
  				errors = (ActionMessages) object;
  			}
  			else
  			{
  				result = object;
  			}
			}
		}
		catch (IsManException e)
		{
			// The exception's error key is logged and its messages collected; result is cleared so
			// no payroll is returned alongside them.
			logger.debug("Exception encountered in the PayrollTask: " + e.getErrorKey());
    	// prepare friendly error messages for the user
    	Utils.toActionMessages(e, errors);
    	result = null;
		}
		// Keys are added only when there is a value, so callers must handle a missing "object" or
		// "errors".
		Map map = new HashMap();
		if(result != null)
		{
			map.put("object", result);
		}
		if (!errors.isEmpty() )
		{
  		map.put("errors", errors);
  		logger.debug("-----: Errors - callGeneratePaymentsTask");
  		LoggerUtils.debugMessages(errors, logger);
		}
		return map;
	}

	/**
	 * Seals the form's payroll inside a Worker. setup validates the token and asks the Worker to
	 * populate the model and view, load reports, and send view-population errors to "edit". Its
	 * permission is empty; the callers close and transferDebit check "close" themselves. Employees
	 * who must not be paid are removed first, then the close flags are set, the bean is stamped,
	 * business rules run, the approval status is updated and the DAO saves the bean.
	 */
	private ActionForward doClose(ActionMapping mapping, ActionForm form,
			                          HttpServletRequest request,
			                          HttpServletResponse response,
			                          SuperDispatcher dispatcher)
			throws IOException, ServletException
	{
		return new Worker()
		{

			@Override
			protected void setup()
			{
				actionName = "doClose";
				permission = "";
				tracerActivity = "seal";
				validateToken = VALIDATE_TOKEN;
				populateModel = true;
				populateView = true;
				populateViewErrorForward = "edit";
				loadReports = true;
			}

			@Override
			protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher)
			throws Exception
			{
				logger.debug(">>>doClose(): workDefinition begin");
  			ActionMessages errors = new ActionMessages();
  			PayrollVB formBean = (PayrollVB) form;

				// Warnings from removing unpaid absentees and employees on unpaid leave are merged
				// and saved as request messages. Each message under "statusMessages" is also
				// written to the trail by its key.
				ActionMessages warnings = formBean.removeUnpaidAbsentees();
				warnings.add(formBean.removeEmployeesOnUnpaidLeave());
				if (!warnings.isEmpty())
				{
					PayrollAction.this.saveMessages(request, warnings);
					Iterator i = warnings.properties();
					while (i.hasNext())
					{
						String property = (String) i.next();
						if ("statusMessages".equals(property))
						{
							Iterator j = warnings.get(property);
							while (j.hasNext())
							{
								ActionMessage m = (ActionMessage) j.next();
								Tracer.trail(logger, m.getKey());
							}
						}
					}
				}
  			if (errors.isEmpty())
  			{
  				ActionForward actionForward = null;
  				// setCloseFlags returns a forward only when it recorded errors. Sealing then stops
  				// before the bean is stamped, checked by the business rules or saved.
  				if ((actionForward = setCloseFlags(errors, mapping, form, request)) != null) { return actionForward; }
  				// stamp record with pertinent audit information
  		  		stampBean( formBean.getBean(), request );
  		  		// - apply business rules to key level
  		  		actionForward = dispatcher.enforceBusinessRules(mapping, request, formBean);
  		  		// A forward from the business rules ends the work before anything is saved.
  		  		if (actionForward != null)
  		  		{
  		  			return actionForward;
  		  		}
  		  		// sealed, the batch's status follows its approvals, as (re)built by the rules
  		  		formBean.getBean().updateApprovalStatus();

  				// update bean
  				DAOProxy proxy = formBean.getDAO(formBean.getBeanClass());
  				proxy.setFetchProps(formBean.getLazyMembers());
  				Databean bean = null;
  				try {
  					logger.debug("doClose(): Calling dao update");
  					bean = (Databean) proxy.update(formBean.getBean(), true);
  				}
  				catch( IsManException e )
  				{
  					// prepare friendly error messages for the user
  					Utils.toActionMessages(e, errors);
  				}

  				// The DAO's error key is turned into a message only when no exception message was
  				// collected, so the exception's messages are kept in preference.
  				String errorKey = proxy.getErrorKey();
  				if (errorKey != null || !errors.isEmpty())
  				{
  					if (errors.isEmpty())
  					{
  						logger.debug("doClose(): errors found in DAO (" + errorKey + ')');
  						ActionMessage msg = new ActionMessage(errorKey);
  						errors.add("formError", msg);
  					}
  					formBean.getDAO( (Class< ? >) null);
  					try
  					{
  						logger.debug(">>>doClose(): error found in DAO, calling populateView");
  						// After a failed update the view is rebuilt from the form's own bean,
  						// since no saved bean was returned.
  						formBean.populateView(formBean.getBean(), request);
  					}
  					catch (Exception e)
  					{
  						logger.debug(">>>doClose(): error found in DAO, and error in populateView", e);
		      	// prepare friendly error messages for the user
		      	Utils.toActionMessages(e, errors);
  					}
  					PayrollAction.this.saveErrors(request, errors);
  					PayrollAction.this.saveToken(request);
  					Tracer.error(logger);
  					return mapping.findForward("edit");
  				}
  				else
  				{
  					// try to populateView, else do nothing
  					try
  					{
  						logger.debug(">>>doClose(): calling populateView");
  						// On success the view shows the bean the DAO returned.
  						formBean.populateView(bean, request);
  					}
  					catch (Exception e)
  					{
  						logger.debug(">>>doClose(): error in populateView", e);
		      	// prepare friendly error messages for the user
		      	Utils.toActionMessages(e, errors);
  					}
  				}
  			}
  			// Errors raised while populating the view still end on "edit", saved with a fresh
  			// token.
  			if (!errors.isEmpty())
  			{
  				PayrollAction.this.saveErrors(request, errors);
  				PayrollAction.this.saveToken(request);
  				Tracer.error(logger);
  			}
  			else
  			{
  				Tracer.response(logger);
  			}
  			logger.debug(">>>doClose(): no errors found during the update process");
  			successful = true;
  			return mapping.findForward("edit");
			}

			@Override
			protected ActionForward postProcessor(ActionMapping mapping,
					HttpServletRequest request, ActionForward forward,
					SuperDispatcher dispatcher)
			{
				// A token is saved once more after the Worker finishes, whatever the forward.
				PayrollAction.this.saveToken(request);
				return forward;
			}

			// Marks the payroll sealed by the current user at the current time, computes its total
			// with calculateTotal(true, warnings) and adds a "sealed" audit entry. If any of these
			// steps throws IsManException, all four fields are reset to open, null, null and null.
			// Struts getMessages returns the messages already saved on the request, including the
			// removal warnings, so new warnings are added to them and saved back. Returns "edit"
			// when errors exist, otherwise null.
			private ActionForward setCloseFlags(ActionMessages errors,
					ActionMapping mapping, ActionForm form,
					HttpServletRequest request)
			{
				if (errors.isEmpty())
				{
		  		PayrollVB formBean = (PayrollVB) form;
		  		Payroll payroll = formBean.getBean();
		  		ActionMessages warnings = PayrollAction.this.getMessages(request);
		  		try
		  		{
		  			payroll.setClosed(true); // sealed => payment generation stops
		  			payroll.setClosedBy( request.getRemoteUser() );
		  			payroll.setClosedDate( Calendar.getInstance().getTime() );
			  		payroll.setPayrollTotal( formBean.calculateTotal(true, warnings ));
		  			payroll.insertAuditTrail( request.getRemoteUser(), "audittrail.sealed",
		  					                      MessageFormat.format("({0} chèques):{1}",
		  					                      		                 payroll.getSize(), 
		  					                      		                 payroll.getPayrollTotal().toString()));
		  		}
		  		catch (IsManException e)
		  		{
			    	logger.debug(">4 ");
			    	// prepare friendly error messages for the user
			    	Utils.toActionMessages(e, errors);
		  			payroll.setClosed(false);
		  			payroll.setClosedBy( null );
		  			payroll.setClosedDate( null );
		  			payroll.setPayrollTotal( null );
		  		}
		  		if( !warnings.isEmpty() )
		  		{
			      PayrollAction.this.saveMessages( request, warnings );
		  		}
				}
				ActionForward forward = null;
				if (!errors.isEmpty())
				{
		  		// Report any errors
		  		PayrollAction.this.saveErrors( request, errors );
		  		forward = mapping.findForward("edit");
					return forward;
				}
				return forward;
			}

		}.work(mapping, form, request, response, dispatcher);
	}

	/**
	 * Generates the journal pages for the selected payrolls, which must all
	 * belong to the same month and be of the same type. The first page number
	 * is taken from the <code>rptJournalPage</code> request parameter.
	 * 
	 * @param bform
	 *            PayrollVB
	 * @param request
	 *            HttpServletRequest
	 * @param errors
	 *            ActionMessages
	 * @return the journal pages, or null if errors were found
	 * @throws ServletException
	 */
	private static Collection< Object > reportWithJournalTag(PayrollVB bform,
			                                                     HttpServletRequest request,
			                                                     ActionMessages errors) 
	throws IOException, ServletException
	{		
		// Checks that the selected payrolls share one month and one type, then picks the journal
		// builder and memo suffix for that type. The month is the French month name and year of
		// the period's begin date, with its first letter capitalised. The first mismatch stops the
		// scan with a message worded after the first type seen, and null is returned. Types
		// without a case, such as Vendor, give an empty collection.
		Collection< Object > databeans = new ArrayList< Object >();
		PaymentInfo.Type type = null;
		String monthYear = null;
		Payroll payroll = null;
		for( Databean bean:  bform.getCollection() )
		{
			payroll = (Payroll) bean;
			String currentMonth = WordUtils.capitalizeFirst(ConvertUtils.dateToString(payroll.getTimePeriod().getBeginDate(), "MMMM yyyy", Locale.FRENCH));
			if( monthYear==null ) monthYear = currentMonth;
			else if( !monthYear.equals(currentMonth) )
			{
				errors.add("formError", new ActionMessage("Les payrolls choisis doivent avoir lieu le même mois", false) );
				break;
			}
			// Enum constants are compared by identity; the first payroll sets the expected type.
			if(type==null || type == payroll.getType()) type = payroll.getType();
			else
			{
				if (type.isPayrollFulltime())
				{
					errors.add("formError", new ActionMessage("Toutes les entrées doivent être pour le payroll regulier", false) );
				}
				else if(type.isPayrollPrize())
				{
					errors.add("formError", new ActionMessage("Toutes les entrées doivent être pour le payroll Prime d'Ecolage", false) );
				}
				else
				{
					errors.add("formError", new ActionMessage("Tous les payrolls sélectionné doivent être du même type", false) );		
				}
				break;
			}
		}
		
		if( !errors.isEmpty() ) return null;
		
		// rptJournalPage gives the first journal page number; constructPages treats a blank value
		// as 0.
		String journalPage = request.getParameter("rptJournalPage");
		switch (type)
		{
			case PayrollFulltime:
				databeans.addAll( memoFulltime( bform, journalPage, monthYear ) );
				break;
			case PayrollPrize:
				databeans.addAll( memoWithBonus( bform, journalPage, monthYear, "Prime d'Écolage" ) );
				break;
			case PayrollTemporary:
				databeans.addAll( memoWithOutBonus( bform, journalPage, monthYear, "Temporaire" ) );
				break;
			case PayrollConsultant:
				databeans.addAll( memoWithBonus( bform, journalPage, monthYear, "Consultants" ) );
				break;
			case PayrollConsultantBonus:
				databeans.addAll( memoWithOutBonus( bform, journalPage, monthYear, "Bonus Consultants" ) );
				break;
			case PayrollContract:
				databeans.addAll( memoWithOutBonus( bform, journalPage, monthYear, "Contractuelles") );
				break;
			case PayrollIntern:
				databeans.addAll( memoWithOutBonus( bform, journalPage, monthYear, "Stagiaires" ) );
				break;
			case PayrollBonus:
				databeans.addAll( memoWithBonusAndIRI( bform, journalPage, monthYear, "Bonus" ) );
				break;
			case PayrollOvertime:
				databeans.addAll( memoWithBonus( bform, journalPage, monthYear, "Heures supplémentaires" ) );
				break;
			case PayrollAllowances:
				databeans.addAll( memoWithBonus( bform, journalPage, monthYear, "Frais de représentation" ) );
				break;
			case PayrollOtherAllowances:
				databeans.addAll( memoWithBonus( bform, journalPage, monthYear, "Autre frais" ) );
				break;
			default:
				break;
		}
		return databeans;
	}

	private static Collection< Map< String, Object >> memoWithOutBonus( Viewbean bform, 
			                                                                String journalPage, 
			                                                                String monthYear, 
			                                                                String memopostfix)
	throws ServletException
	{
		// Builds a single journal page. Debits come from keys equal to "DEBIT ACCOUNT TRX", split
		// per department because that key is in the expand list; credits come from "CREDIT ACCOUNT
		// TRX", totalled across departments. Payrolls without payments are skipped. An
		// IsManException from the transaction details or journalize stops the report as a
		// ServletException.
		Collection< Payroll > payrolls = reload( bform );
		
		final List< Map< String, Object > > journal = new LinkedList< Map< String, Object > >();
		final Map< PaymentInfo.Type, List< Map< String, Object >>> pagesByType = new EnumMap< PaymentInfo.Type, List< Map< String, Object > > >(
				PaymentInfo.Type.class);
		final String[][] expressions = new String[][] { 
				{"DEBIT ACCOUNT TRX"},
		    {"CREDIT ACCOUNT TRX"}
		};
		final String[] memos = new String[] { "Répartition payroll (" + memopostfix + ")"  };
		String grouping = null;
		for (final Payroll payroll : payrolls)
		{
			final Collection payments = payroll.getPayments();
			if( payments==null || payments.isEmpty() ) continue;
			logger.debug( MessageFormat.format("---> grouping payroll : {0}[{1}]",
					                               payroll.getDescription(), payroll.getKey()) );
			// Pages are built only for the first payroll with payments. Later payrolls of the same
			// type reuse them and add to the same totals, so each page covers the whole selection.
			constructPages( journal, pagesByType, memos, payroll, journalPage, monthYear );
			final Map< String, AccountTrxGrouping > debit = retrieve( pagesByType, payroll, 0, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > credit = retrieve( pagesByType, payroll, 0, CREDIT_KEY);
			for (final Iterator it = payments.iterator(); it.hasNext();)
			{
				final Payment payment = (Payment) it.next();
				try
				{
					final Map< String, AccountTrx > trxDetails = payment.getTrxDetails();
					// The department acronym is the grouping that journalize appends to expanded
					// account numbers.
					grouping = payment.getDepartment().getAcronym();
					journalize( expressions[0], debit, trxDetails, grouping );
					journalize( expressions[1], credit, trxDetails, grouping );
				}
				catch (IsManException e)
				{
					logger.error("Errors found:", e);
					throw new ServletException(e);
				}
			}
		}
		return journal;
	}

	private static Collection< Map< String, Object >> memoWithBonus(Viewbean bform,
			                                                            String journalPage,
			                                                            String monthYear,
			                                                            String memopostfix)
	throws ServletException
	{
		// Builds two pages. Page 0 debits "DEBIT ACCOUNT TRX" and any key starting with
		// "Ajustement" in any case, and credits "CREDIT ACCOUNT TRX". Page 1, memo "BONI à payer",
		// debits "Bonus:depense" per department and credits "Bonus" as one total per account. The
		// retrieve indexes 0 and 1 follow the order of memos.
		Collection< Payroll > payrolls = reload( bform );
		
		final List< Map< String, Object > > journal = new LinkedList< Map< String, Object > >();
		final Map< PaymentInfo.Type, List< Map< String, Object >>> pagesByType = new EnumMap< PaymentInfo.Type, List< Map< String, Object > > >(
				PaymentInfo.Type.class);
		final String[][] expressions = new String[][] {
				                                      {"DEBIT ACCOUNT TRX", "Ajustement.*"},
			                                          {"CREDIT ACCOUNT TRX"}
		                                          };
		final String[][] expensexpressions = new String[][] {
			                                                   {"Bonus:depense"},
		                                                     {"Bonus"}
		                                                  };
		final String[] memos = new String[] { "Répartition payroll (" + memopostfix + ")", "BONI à payer" };
		String grouping = null;
		for (final Payroll payroll : payrolls)
		{
			final Collection payments = payroll.getPayments();
			if( payments==null || payments.isEmpty() ) continue;
			logger.debug( MessageFormat.format("---> grouping payroll : {0}[{1}]",
					                               payroll.getDescription(), payroll.getKey()) );
			constructPages( journal, pagesByType, memos, payroll, journalPage, monthYear );
			final Map< String, AccountTrxGrouping > debit = retrieve( pagesByType, payroll, 0, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > credit = retrieve( pagesByType, payroll, 0, CREDIT_KEY );
			final Map< String, AccountTrxGrouping > debit2 = retrieve( pagesByType, payroll, 1, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > credit2 = retrieve( pagesByType, payroll, 1, CREDIT_KEY);
			for (final Iterator it = payments.iterator(); it.hasNext();)
			{
				final Payment payment = (Payment) it.next();
				try
				{
					final Map< String, AccountTrx > trxDetails = payment.getTrxDetails();
					grouping = payment.getDepartment().getAcronym();
					journalize( expressions[0], debit, trxDetails, grouping );
					journalize( expressions[1], credit, trxDetails, grouping );
					journalize( expensexpressions[0], debit2, trxDetails, grouping );
					journalize( expensexpressions[1], credit2, trxDetails, grouping );
				}
				catch (IsManException e)
				{
					logger.error("Errors found:", e);
					throw new ServletException(e);
				}
			}
		}
		return journal;
	}
		
	private static Collection< Map< String, Object > > memoWithBonusAndIRI( Viewbean bform, 
			                                                                    String journalPage, 
			                                                                    String monthYear,
			                                                                    String memopostfix )
	throws ServletException
	{
		// Same two pages as memoWithBonus, except that page 0 also credits keys equal to "IRI".
		// Its credits stay totalled across departments, since "IRI" is not in the expand list.
		Collection< Payroll > payrolls = reload( bform );
		
		final List< Map< String, Object > > journal = new LinkedList< Map< String, Object > >();
		final Map< PaymentInfo.Type, List< Map< String, Object >>> pagesByType = new EnumMap< PaymentInfo.Type, List< Map< String, Object > > >(
				PaymentInfo.Type.class);
		final String[][] expressions = new String[][] {
				                                           {"DEBIT ACCOUNT TRX", "Ajustement.*"}, 
			                                             {"CREDIT ACCOUNT TRX", "IRI"}};
		final String[][] expensexpressions = new String[][] {
			                                                   {"Bonus:depense"},
			                                                   {"Bonus"}
		                                                  };
		final String[] memos = new String[] { 
				                                  "Répartition payroll (" + memopostfix + ")",
				                                  "BONI à payer" };
		String grouping = null;
		for (final Payroll payroll : payrolls)
		{
			final Collection payments = payroll.getPayments();
			if( payments==null || payments.isEmpty() ) continue;
			logger.debug( MessageFormat.format("---> grouping payroll : {0}[{1}]",
					                               payroll.getDescription(), payroll.getKey()) );
			constructPages( journal, pagesByType, memos, payroll, journalPage, monthYear );
			final Map< String, AccountTrxGrouping > debit = retrieve( pagesByType, payroll, 0, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > credit = retrieve( pagesByType, payroll, 0, CREDIT_KEY );
			final Map< String, AccountTrxGrouping > debit2 = retrieve( pagesByType, payroll, 1, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > credit2 = retrieve( pagesByType, payroll, 1, CREDIT_KEY);
			for (final Iterator it = payments.iterator(); it.hasNext();)
			{
				final Payment payment = (Payment) it.next();
				try
				{
					final Map< String, AccountTrx > trxDetails = payment.getTrxDetails();
					grouping = payment.getDepartment().getAcronym();
					journalize( expressions[0], debit, trxDetails, grouping );
					journalize( expressions[1], credit, trxDetails, grouping );
					journalize( expensexpressions[0], debit2, trxDetails, grouping );
					journalize( expensexpressions[1], credit2, trxDetails, grouping );
				}
				catch (IsManException e)
				{
					logger.error("Errors found:", e);
					throw new ServletException(e);
				}
			}
		}
		return journal;
	}
	
	private static List< Map< String, Object >> memoFulltime( Viewbean bform, 
			                                                      String journalPage, 
			                                                      String monthYear ) 
	throws ServletException
	{
		// Builds five pages whose indexes follow the memo order: 0 salaries, subsidies and
		// adjustments, 1 TMS, 2 ONA, 3 OFATMA, 4 bonus. Every index passed to retrieve must stay
		// below the number of memos and match this order. Each payment is journalized into all ten
		// debit and credit maps.
		Collection< Payroll > payrolls = reload( bform );
		
		final List< Map< String, Object > > journal = new LinkedList< Map< String, Object > >();
		final Map< PaymentInfo.Type, List< Map< String, Object >>> pagesByType = new EnumMap< PaymentInfo.Type, List< Map< String, Object > > >(
				PaymentInfo.Type.class);
		// Matching is anchored and case-insensitive. The credit entry "ONA" therefore catches only
		// a key equal to "ONA", not "ONA Employeur", which goes to page 2. "Avance.*" and "Pret
		// externe.*" catch any key starting with those words, and "Adj-" only the exact key.
		final String[][] expressions = new String[][] {
				                                           {"DEBIT ACCOUNT TRX", "Subvention:depense", "Adj-", "Ajustement.*"},
				                                           {"CREDIT ACCOUNT TRX",  "Avance.*", "", 
			                                             "Pret externe.*", "IRI", "ONA", "CFGDCT", "CAS", "Assurance" }
		                                           };
		// For each employer contribution, the ":depense" debit key is in the expand list and is
		// split per department, while the credit key is totalled across departments.
		final String[][] tmsexpressions = new String[][] { {"TMS Employeur:depense"}, {"TMS Employeur"}};
		final String[][] onaexpressions = new String[][] { {"ONA Employeur:depense"}, {"ONA Employeur"}};
		final String[][] ofatmaexpressions = new String[][] { {"OFATMA:depense"}, {"OFATMA"}};
		final String[][] expensexpressions = new String[][] {
            {"Bonus:depense"},
            {"Bonus"}
        };
		
		final String[] memos = new String[] {
				"Répartition payroll (Salaires, Subventions, et Ajustements)", "TMS à payer", "ONA à payer", "OFATMA à payer", "BONI à payer" };
		String grouping = null;
		for (final Payroll payroll : payrolls)
		{
			final Collection payments = payroll.getPayments();
			if( payments==null || payments.isEmpty() ) continue;
			logger.debug( MessageFormat.format("---> grouping payroll : {0}[{1}]",
					                               payroll.getDescription(), payroll.getKey()) );
			constructPages( journal, pagesByType, memos, payroll, journalPage, monthYear );
			final Map< String, AccountTrxGrouping > debit = retrieve( pagesByType, payroll, 0, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > credit = retrieve( pagesByType, payroll, 0, CREDIT_KEY );
			final Map< String, AccountTrxGrouping > tmsdebit = retrieve( pagesByType, payroll, 1, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > tmscredit = retrieve( pagesByType, payroll, 1, CREDIT_KEY);
			final Map< String, AccountTrxGrouping > onadebit = retrieve( pagesByType, payroll, 2, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > onacredit = retrieve( pagesByType, payroll, 2, CREDIT_KEY);
			final Map< String, AccountTrxGrouping > ofatmadebit = retrieve( pagesByType, payroll, 3, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > ofatmacredit = retrieve( pagesByType, payroll, 3, CREDIT_KEY);
			final Map< String, AccountTrxGrouping > bonusdebit = retrieve( pagesByType, payroll, 4, DEBIT_KEY );
			final Map< String, AccountTrxGrouping > bonuscredit = retrieve( pagesByType, payroll, 4, CREDIT_KEY);

			for (final Iterator it = payments.iterator(); it.hasNext();)
			{
				final Payment payment = (Payment) it.next();
				try
				{
					final Map< String, AccountTrx > trxDetails = payment.getTrxDetails();
					grouping = payment.getDepartment().getAcronym();
					journalize( expressions[0], debit, trxDetails, grouping );
					journalize( expressions[1], credit, trxDetails, grouping );
					journalize( tmsexpressions[0], tmsdebit, trxDetails, grouping );
					journalize( tmsexpressions[1], tmscredit, trxDetails, grouping );
					journalize( onaexpressions[0], onadebit, trxDetails, grouping );
					journalize( onaexpressions[1], onacredit, trxDetails, grouping );
					journalize( ofatmaexpressions[0], ofatmadebit, trxDetails, grouping );
					journalize( ofatmaexpressions[1], ofatmacredit, trxDetails, grouping );
					journalize( expensexpressions[0], bonusdebit, trxDetails, grouping );
					journalize( expensexpressions[1], bonuscredit, trxDetails, grouping );
				}
				catch (IsManException e)
				{
					logger.error("Errors found:", e);
					throw new ServletException(e);
				}
			}
		}
		return journal;
	}

	/**
	 * Adds one journal page per memo for the payroll's type, unless the
	 * pages for that type already exist.
	 * 
	 * @param journal
	 *            List
	 * @param pagesByType
	 *            Map
	 * @param memos
	 *            String[]
	 * @param payroll
	 *            Payroll
	 * @param journalPage
	 *            String
	 * @param monthYear
	 *            String
	 */
	private static void constructPages( final List< Map< String, Object >> journal,
			                                final Map< PaymentInfo.Type, List< Map< String, Object >>> pagesByType, final String[] memos,
			                                final Payroll payroll, final String journalPage, final String monthYear)
	{
		// Pages are created once per payroll type, and the journal list itself is stored under
		// that type, so retrieve indexes into the whole journal. reportWithJournalTag allows one
		// type per run and each builder starts with an empty journal, so index i is the page for
		// memos[i].
		if (!pagesByType.containsKey(payroll.getType()))
		{
			int startPage = 0;
			if ( !ConvertUtils.isBlank(journalPage) )
			{
				// A non-numeric journalPage throws NumberFormatException out of the report.
				startPage = Integer.parseInt(journalPage);
			}
			String year;
			// capture only last two digits of year.
	    if (payroll.getTimePeriod().isFiscal())
	    {
	      year =
	          String.valueOf(payroll.getTimePeriod().getFiscalYear())
	              .substring(2);
	    }
	    else
	    {
	      year =
	          String
	              .valueOf(
	                  payroll.getTimePeriod().getFiscalPeriod()
	                      .getFiscalYear()).substring(2);
	    }

			for (int i = 0; i < memos.length; i++)
			{
				// same account may get used more than once hence we use a TreeMap
				Map< String, AccountTrxGrouping > debit = new TreeMap< String, AccountTrxGrouping >();
				// Both maps sort accounts by their number string, so a page lists, for example,
				// "410000:X" before "410000:Y".
				Map< String, AccountTrxGrouping > credit = new TreeMap< String, AccountTrxGrouping >();
				Map< String, Object > journalContent = new HashMap< String, Object >();
				journalContent.put( DEBIT_KEY, debit);
				journalContent.put( CREDIT_KEY, credit);
				journalContent.put("memo", memos[i]); // different memos
				// With startPage 12 and five memos, the pages are 12 to 16, numbered "J-E-12-" to
				// "J-E-16-" followed by the year digits. MessageFormat groups the integer by
				// locale, so page 1234 appears as "J-E-1,234-" in an English locale.
				journalContent.put("page", startPage + i); // increments consecutively
				journalContent.put("number", MessageFormat.format("J-E-{0}-{1}",
						                                              (startPage+i), year ) );
				// The page date is the month label checked by reportWithJournalTag, not a full
				// date.
				journalContent.put("date", monthYear); 
				journal.add(journalContent);
			}
			pagesByType.put(payroll.getType(), journal);
		}
	}

	/**
	 * Returns the debit or credit totals of the given page for the payroll's type.
	 * 
	 * @param pagesByType
	 *            Map
	 * @param payroll
	 *            Payroll
	 * @param index
	 *            int
	 * @param key
	 *            String
	 * @return Map
	 */
	private static Map< String, AccountTrxGrouping > retrieve( Map< PaymentInfo.Type, 
			                                                            List< Map< String, Object >>> pagesByType,
			                                                       Payroll payroll, 
			                                                       int index, 
			                                                       String key)
	{
		// index must be below the number of memos the pages were built with. constructPages must
		// already have run for this payroll's type, or pagesByType.get returns null.
		return (Map< String, AccountTrxGrouping >) (pagesByType.get(payroll.getType())
				.get(index).get(key));
	}

	/**
	 * Method used to match and update the account totals contained in the map
	 * passed in.
	 * 
	 * @param regexp
	 *            String[]
	 * @param totals
	 *            Map
	 * @param trxDetails
	 *            Map
	 * @param filter
	 *            String
	 * @throws IsManException
	 */
	public static void journalize( final String[] regexp,
			                           final Map< String, AccountTrxGrouping > totals,
			                           final Map< String, AccountTrx > trxDetails,
			                           final String filter)
	throws IsManException
	{
		// Null maps are refused with an IsManException, which the memo builders turn into a
		// ServletException.
		if (totals == null) throw new IsManException("[inSys]Totals map cannot be null");
		if (trxDetails == null) throw new IsManException("[inSys]Payment details log cannot be null");

		final Iterator< Map.Entry< String, AccountTrx >> it = trxDetails.entrySet().iterator();
		while (it.hasNext())
		{
			final Map.Entry< String, AccountTrx > entry = it.next();
			// Only detail entries whose key matches one of the given patterns are added to these
			// totals.
			if (matchesAny(regexp, entry.getKey()))
			{
				final AccountTrx trx = entry.getValue();
				String number = trx.getAccount().getNumber();
				// "-USD" is tested before "-HTG", every occurrence is removed and "00" appended:
				// "5210-USD" becomes "521000". A number without either suffix is used as is.
				if( number.contains("-USD")) number = number.replaceAll("-USD", "").concat("00");
				else if (number.contains("-HTG")) number = number.replaceAll("-HTG", "").concat("00");
				// using the filter to break accounts up into distinct accounts based on the filter
				if ( !ConvertUtils.isBlank(filter) && matchesAny(TYPES_TO_EXPAND_FOR_JOURNAL, entry.getKey()) )
				{
					// For example "521000" with filter "X" becomes "521000:X", so each department
					// keeps a separate line for that account.
					number = number.concat(":").concat(filter);
				}
				// Transactions for the same account number add to one grouping. The first creates
				// it, and the map stores the grouping that add returns.
				if ( totals.containsKey(number) )
				{
					totals.get(number).add(trx);
				}
				else
				{
					totals.put(number, AccountTrxGrouping.getInstance(number).add(trx)); // init
				}
			}
		}
	}

	/**
	 * Compares each pattern with the key after lowercasing both, anchored to the whole key, and
	 * stops at the first match. An empty pattern array returns false. Patterns keep their
	 * regular-expression meaning, so "Ajustement.*" matches "ajustement salaire" and "." matches
	 * any character.
	 */
	public static boolean matchesAny( final String[] regexp,
			                              final String key)
	{
		boolean found = false;
		for (int j = 0; j < regexp.length && !found; j++)
		{
			found = key.toLowerCase().matches("^"+regexp[j].toLowerCase()+"$");
		}
		return found;
	}

	/**
	 * Reloads the form's selected payrolls in one call, using their keys in the collection's
	 * iteration order and the fetch properties PayrollVB gives for payment reports. The memo
	 * builders treat the result as a collection of Payroll.
	 */
	private static Collection reload(final Viewbean bform)
	{
		// reload the selected payrolls with the members needed by the payment reports
		Long[] keys = new Long[bform.getCollection().size()];
		int i = 0;
		for (Iterator it = bform.getCollection().iterator(); it.hasNext();)
		{
			keys[i] = ((Databean) it.next()).getKey();
			i++;
		}
		DAOProxy proxy = bform.getDAO(bform.getBeanClass());
		proxy.setFetchProps(PayrollVB.getPaymentReportsLazyMembers());
		return proxy.load(keys);
	}

}
