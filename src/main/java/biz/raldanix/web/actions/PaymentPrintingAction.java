package biz.raldanix.web.actions;

import biz.raldanix.account.Payment;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.PaymentConfirmTask;
import biz.raldanix.dao.tasks.hibernate.PaymentPrintTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.NumberToWordFrench;
import biz.raldanix.util.PCL;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.PaymentApprovalBean;
import biz.raldanix.web.forms.PaymentPrintingVB;
import biz.raldanix.web.forms.ValidatorHelper;
import biz.raldanix.web.forms.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;

/**
 * Payment printing action
 */
public class PaymentPrintingAction extends SuperDispatcher {

    /**
     * Protected declaration of this class's Log
     */
    protected static Log logger = LogFactory.getLog(PaymentPrintingAction.class);


    /**
     * Displays the main print page
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request
     * @param request The HTTP Request we are processing
     * @return The forward to the printing page
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward displayPrintPage (
            ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response)
    throws IOException, ServletException {

        // get the application home from the session
        String apphome = (String)request.getSession().getAttribute("home");
        // Without a home page in the session, a request with no remote user is sent to the "enter"
        // forward.
        if (ConvertUtils.isBlank(apphome)) apphome = "enter";

        // check if auth has been bypassed
        if (request.getRemoteUser() == null)
            return mapping.findForward(apphome);

        // initialize the logger
        LoggerUtils.push(request,"displayPrintPage");
        LoggerUtils.setupMDC(request,"displayPrintPage");

		PaymentPrintingVB printingVB =  (PaymentPrintingVB)form;
		Tracer.request(logger,"display print page",printingVB.getBeanClass());

        //execute initialization, forward if no token
        ActionForward initForward = this.init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (initForward != null) return initForward;

        ActionForward securityForward = this.securityCheck("print", mapping,request,form);
        if (securityForward != null) return securityForward;

        ActionMessages errors = new ActionMessages();

        try {
			printingVB.resetChecks();  //reset the collections by forcing a call to the get's
			printingVB.countPayments(request);   //refresh the payment count

        } catch (Exception ex) {
            logger.error("> exception encountered:", ex);
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
        }

		//check if the request encountered an error
		if (!errors.isEmpty()) {
			//copy action errors to the request
			saveErrors(request, errors);
            Tracer.error(logger);
        } else {
            Tracer.response(logger,printingVB.getResultHeaderTrace());
        }

        ActionForward forward = mapping.findForward("printingPage");

        //generate the token for the next request/response exchange
        saveToken(request);
        logger.info("end.");
        return forward;


    }



    /**
     * Loads the existing checks to be printed
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request
     * @param request The HTTP Request we are processing
     * @return The forward to the printing page
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward loadChecksToPrint (
            ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response)
    throws IOException, ServletException {

        // get the application home from the session
        String apphome = (String)request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(apphome)) apphome = "enter";

        // check if auth has been bypassed
        if (request.getRemoteUser() == null)
            return mapping.findForward(apphome);

        // initialize the logger
        LoggerUtils.push(request,"loadChecksToPrint");
        LoggerUtils.setupMDC(request,"loadChecksToPrint");

		PaymentPrintingVB printingVB =  (PaymentPrintingVB)form;
		Tracer.request(logger,"load checks to print",printingVB.getBeanClass());

        //execute initialization, forward if no token
        ActionForward initForward = this.init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (initForward != null) return initForward;

        ActionForward securityForward = this.securityCheck("print", mapping,request,form);
        if (securityForward != null) return securityForward;

        ActionMessages errors = new ActionMessages();

        try {
			printingVB.resetChecks();  //reset the collections by forcing a call to the get's
			printingVB.setActionTask("loadChecksToPrint");
			//load the payment beans from db
			printingVB.loadUnprintedChecks(request,errors);
            // Each load action refreshes the counts of the two lists it does not load.
            printingVB.countJammedChecks(request);   //refresh the payment count
            printingVB.countUnconfirmedChecks(request);   //refresh the payment count

        } catch (Exception ex) {
            logger.error("> exception encountered:", ex);
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
        }


        ActionForward forward = mapping.findForward("printingPage");

		//check if the request encountered an error
		if (!errors.isEmpty()) {
			//copy action errors to the request
			saveErrors(request, errors);
            Tracer.error(logger);
        } else {
            Tracer.response(logger,printingVB.getResultHeaderTrace());
        }
        //generate the token for the next request/response exchange
        saveToken(request);
        return forward;


    }


    /**
     * Loads the existing checks to be confirmed
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request
     * @param request The HTTP Request we are processing
     * @return The forward to the printing page
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward loadUnconfirmedChecks (
            ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response)
    throws IOException, ServletException {

        // get the application home from the session
        String apphome = (String)request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(apphome)) apphome = "enter";

        // check if auth has been bypassed
        if (request.getRemoteUser() == null)
            return mapping.findForward(apphome);

        // initialize the logger
        LoggerUtils.push(request,"loadUnconfirmedChecks");
        LoggerUtils.setupMDC(request,"loadUnconfirmedChecks");

		PaymentPrintingVB printingVB =  (PaymentPrintingVB)form;
		Tracer.request(logger,"load unconfirmed checks",printingVB.getBeanClass());

        //execute initialization, forward if no token
        ActionForward initForward = this.init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (initForward != null) return initForward;

        ActionForward securityForward = this.securityCheck("print", mapping,request,form);
        if (securityForward != null) return securityForward;

        ActionMessages errors = new ActionMessages();

        try {
			printingVB.resetChecks();  //reset the collections by forcing a call to the get's
			printingVB.setActionTask("loadUnconfirmedChecks");
			//load the payment beans from db
			printingVB.loadUnconfirmedChecks(request,errors);
            printingVB.countJammedChecks(request);   //refresh the payment count
            printingVB.countChecksReadyToPrint(request);   //refresh the payment count

        } catch (Exception ex) {
            logger.error("> exception encountered:", ex);
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
        }

        ActionForward forward = mapping.findForward("printingPage");

		//check if the request encountered an error
		if (!errors.isEmpty()) {
			//copy action errors to the request
			saveErrors(request, errors);
            Tracer.error(logger);
        } else {
            Tracer.response(logger,printingVB.getResultHeaderTrace());
        }
        //generate the token for the next request/response exchange
        saveToken(request);
        return forward;

    }


    /**
     * Loads the existing jammed checks
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request
     * @param request The HTTP Request we are processing
     * @return The forward to the printing page
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward loadJammedChecks (
            ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response)
    throws IOException, ServletException {

        // get the application home from the session
        String apphome = (String)request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(apphome)) apphome = "enter";

        // check if auth has been bypassed
        if (request.getRemoteUser() == null)
            return mapping.findForward(apphome);

        // initialize the logger
        LoggerUtils.push(request,"loadJammedChecks");
        LoggerUtils.setupMDC(request,"loadJammedChecks");

		PaymentPrintingVB printingVB =  (PaymentPrintingVB)form;
		Tracer.request(logger,"load jammed checks",printingVB.getBeanClass());

        //execute initialization, forward if no token
        ActionForward initForward = this.init(mapping, form, request, NOT_VALIDATE_TOKEN);
        if (initForward != null) return initForward;

        ActionForward securityForward = this.securityCheck("print", mapping,request,form);
        if (securityForward != null) return securityForward;

        ActionMessages errors = new ActionMessages();

        try {
			printingVB.resetChecks();  //reset the collections by forcing a call to the get's
			printingVB.setActionTask("loadJammedChecks");
			//load the payment beans from db
            printingVB.loadJammedChecks(request,errors);
            printingVB.countChecksReadyToPrint(request);   //refresh the payment count
            printingVB.countUnconfirmedChecks(request);   //refresh the payment count

        } catch (Exception ex) {
            logger.error("> exception encountered:", ex);
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
        }


        ActionForward forward = mapping.findForward("printingPage");

		//check if the request encountered an error
		if (!errors.isEmpty()) {
			//copy action errors to the request
			saveErrors(request, errors);
            Tracer.error(logger);
        } else {
            Tracer.response(logger,printingVB.getResultHeaderTrace());
        }
        //generate the token for the next request/response exchange
        saveToken(request);
        return forward;

    }


    /**
     * Confirms the payments selected on the form and, when items are left
     * to print, forwards to the print dialog.
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request
     * @param request The HTTP Request we are processing
     * @return The forward to the print dialog or to the printing page
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward processUnprintedPayments (
            ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response)
    throws IOException, ServletException {

        // get the application home from the session
        String apphome = (String)request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(apphome)) apphome = "enter";

        // check if auth has been bypassed
        if (request.getRemoteUser() == null)
            return mapping.findForward(apphome);

        // initialize the logger
        LoggerUtils.push(request,"processUnprintedPayments");
        LoggerUtils.setupMDC(request,"processUnprintedPayments");

		PaymentPrintingVB printingVB =  (PaymentPrintingVB)form;
		Tracer.request(logger,"process unprinted payments",printingVB.getBeanClass());

        //execute initialization, forward if no token
        ActionForward initForward = this.init(mapping, form, request, VALIDATE_TOKEN);
        // Unlike the load actions, this action validates the token. When the token check fails,
        // init returns its own forward before any payment is confirmed.
        if (initForward != null) return initForward;

        //check current page
        ActionForward forward = this.securityCheck("print", mapping,request,form);
        if (forward != null) return forward;

        //hold the errors found here
        ActionMessages errors = new ActionMessages();

        //hold the errors found while refreshing db
        ActionMessages reloadErrors = new ActionMessages();
        try {

			//get the beans from the form on the request
            Collection beans = printingVB.getBeansToConfirm(errors, request.getRemoteUser());
            MessageResources resources = printingVB.loadResources();
            //if we had errors, add the generic error message
            if (!errors.isEmpty()) {
                // The generic message is added on top of the specific messages from
                // getBeansToConfirm.
                errors.add("error.exists.message", new ActionMessage("error.exists.message"));
                LoggerUtils.debugMessages(errors,logger);
            } else {


                //we have the beans where black box was checked
                if (beans != null && !beans.isEmpty()) {
                    ActionMessages messages = new ActionMessages();

                    //if we had no errors, call the update command
                    if (errors.isEmpty()) {
                        boolean confirmed = performConfirmPaymentsTask(beans, printingVB.getDAO(), errors, request);
                        if (confirmed) {
                            // performConfirmPaymentsTask replaced the logging context, so this
                            // method's context is restored in both branches.
                            LoggerUtils.push(request,"processUnprintedPayments");
                            LoggerUtils.setupMDC(request,"processUnprintedPayments");
                            logger.debug("Confirm payments were printed successfully");
                            messages.add("statusMessages", new ActionMessage("form.checkPrinting.confirmation.success", Integer.valueOf(beans.size())));
                            saveMessages(request,messages);
                            // The trace uses the French message text whatever the request locale
                            // is.
                            Tracer.response(logger,resources.getMessage(Locale.FRANCE,"form.checkPrinting.confirmation.success", Integer.valueOf(beans.size())), checkNumbers(beans));
                        } else {
                            LoggerUtils.push(request,"processUnprintedPayments");
                            LoggerUtils.setupMDC(request,"processUnprintedPayments");
                            LoggerUtils.debugMessages(errors,logger);
                            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
                        }

                        //if we have any errors from reloading the form
                        if (!reloadErrors.isEmpty()) {
                            logger.debug("Errors found while reloading");
                            LoggerUtils.debugMessages(reloadErrors,logger);
                            errors.add(reloadErrors);
                        }
                    }
                }

                //if there were no errors, check whether there is anything to print
                if (errors.isEmpty()) {
                	// The count is taken after confirming, so it covers what the confirmation left
                	// to print.
                	int paymentsCount = printingVB.countItemsToPrint();
                	//do we have any payments to ask the question
                	if (paymentsCount > 0) {
						forward = mapping.findForward("printDialog");
						// The selection is kept while the print dialog is shown. sendToPrinter
						// sets resetBeans back to true after a print or an empty selection.
						printingVB.setResetBeans(false);
                        ActionMessages messages = new ActionMessages();
                        messages.add("statusMessages", new ActionMessage("form.checkPrinting.printing.confirmation",Integer.valueOf( paymentsCount)));
                        saveMessages(request,messages);
                        // This early return skips the saveToken at the end, so a token is saved
                        // here. The dialog's submit goes to sendToPrinter, which validates the
                        // token.
                        saveToken(request);
                        Tracer.response(logger,resources.getMessage(Locale.FRANCE,"form.checkPrinting.printing.confirmation", Integer.valueOf(paymentsCount)));
						return forward;
                	}
                }

			}

		} catch (Exception ex) {
            logger.error("> exception encountered:", ex);
            Utils.toActionMessages(ex,errors);
        }

        //check if the request encountered an error
		if (!errors.isEmpty()) {
            LoggerUtils.debugMessages(errors,logger);
            //copy action errors to the request
			saveErrors(request, errors);
            Tracer.error(logger);
        } else {
			//reset the collections by forcing a call to the get's
			printingVB.resetChecks();
			//refresh the payment count
			printingVB.countPayments(request);
			//trace the result header
            Tracer.response(logger,printingVB.getResultHeaderTrace());
        }

        //default to the printing page
        if (forward == null)
    		forward = mapping.findForward("printingPage");

        //generate the token for the next request/response exchange
        saveToken(request);

        return forward;
    }


    /**
     * Sends the file to the printer
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request
     * @param request The HTTP Request we are processing
     * @return The forward to the printing page, or to the print dialog when
     *         the printer selection is not valid
     * @throws Exception
     */
    public ActionForward sendToPrinter (
            ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response)
    throws Exception {

        // get the application home from the session
        String apphome = (String)request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(apphome)) apphome = "enter";

        // check if auth has been bypassed
        if (request.getRemoteUser() == null)
            return mapping.findForward(apphome);

        // initialize the logger
        LoggerUtils.push(request,"sendToPrinter");
        LoggerUtils.setupMDC(request,"sendToPrinter");

		PaymentPrintingVB printingVB =  (PaymentPrintingVB)form;

		Tracer.request(logger,"send to printer",printingVB.getBeanClass());

        //execute initialization, forward if no token
        ActionForward forward = this.init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) return forward;

        //check current page
        forward = this.securityCheck("print", mapping,request,form);
        if (forward != null) return forward;

        //hold the errors found here
        ActionMessages errors = new ActionMessages();

        //set the default forward
		forward = mapping.findForward("printingPage");

		logger.debug(">entering");
        MessageResources resources = printingVB.loadResources();

        //the payments to print
        Collection beans;


		try {

			//do we have a printer selected
			printingVB.validatePrinterSelection(errors,request);

			//if we had errors return now
			if (!errors.isEmpty()) {
                LoggerUtils.debugMessages(errors,logger);
                //copy action errors to the request
                saveErrors(request, errors);
                // An invalid printer choice returns to the print dialog rather than the printing
                // page. A new token is saved so the dialog can be submitted again.
                saveToken(request);
                Tracer.error(logger);
				return mapping.findForward("printDialog");
            }

            //get the beans from the form on the request
            beans = printingVB.getBeansToPrint(errors, request.getRemoteUser());

            //if we had errors, return now
			if (!errors.isEmpty()) {
                LoggerUtils.debugMessages(errors,logger);
                //copy action errors to the request
                saveErrors(request, errors);
                saveToken(request);
                Tracer.error(logger);
				return forward;
            }

            //nothing was selected
            if (beans == null || beans.isEmpty() ) {
				// An empty selection is not an error. A status message is shown and the selection
				// is reset.
				printingVB.setResetBeans(true);
				ActionMessages messages = new ActionMessages();
                messages.add("statusMessages", new ActionMessage("text.empty.selection"));
				Tracer.response(logger,resources.getMessage(Locale.FRANCE,"text.empty.selection"));
				saveMessages(request,messages);
				saveToken(request);
				return forward;
			}
		} catch (Exception e) {
			logger.error("Errors found:", e);
			Utils.toActionMessages(e,errors);
			saveErrors(request, errors);
			saveToken(request);
			Tracer.error(logger);

			return forward;
		}


		// request parameters to pass
		Map requestparams = new HashMap();
		// This point is reached only with a non-empty selection, because every failure path in the
		// try block returns. That also keeps beans definitely assigned. The buffer below is sized
		// at 3 KB per check, for example 30720 characters for 10 checks.
		requestparams.put("print to file", printingVB.isPrintToFile());
		requestparams.put("print to file only", printingVB.isPrintToFileOnly());
		requestparams.put("print simulation", printingVB.isSimulation());
		requestparams.put("print file name", printingVB.getPrintFilename());
		//calc size of printer data
		StringBuilder printerdata = new StringBuilder(3 * 1024 * beans.size());
		//get and process command
		Map parms = printerParams(printingVB, printerdata, request);

		//add the boolean parameters to the printer parms
		parms.putAll(requestparams);

		//add the data to the parameters
		parms.put("data", printerdata);

		Tracer.request(logger,"send to printer",printingVB.getBeanClass(), checkNumbers(beans));
        performPrintTask(beans, printingVB.getDAO(), errors, request, parms);

        // The print helper pushed its own logging context, so this method's context is set up
        // again before the result is reported.
        LoggerUtils.push(request,"sendToPrinter");
        LoggerUtils.setupMDC(request,"sendToPrinter");

        //check for errors from the print command
		if (errors.isEmpty()){
        	//success
			ActionMessages messages = new ActionMessages();
            messages.add("statusMessages", new ActionMessage("form.checkPrinting.printing.success", Integer.valueOf(beans.size())));
            Tracer.response(logger,resources.getMessage(Locale.FRANCE,"form.checkPrinting.printing.success", Integer.valueOf(beans.size())));
			saveMessages(request,messages);

			// After a successful print the selection is cleared and the counts are reloaded for
			// the printing page.
			printingVB.setResetBeans(true);
			//reset the collections by forcing a call to the get's
			printingVB.resetChecks();
			//refresh the payment count
			printingVB.countPayments(request);
			//update the response trace for user presentation
	        Tracer.response(logger,printingVB.getResultHeaderTrace());

		} else {
			//copy action errors to the request
            LoggerUtils.debugMessages(errors,logger);
            saveErrors(request, errors);
            Tracer.error(logger);
        }
		//generate the token for the next request/response exchange
        saveToken(request);

		return forward;
	}



	/**
	 * Group the checks by check number. This method is used to present
     * the checks to the operator in a clear summarry way.
	 *
	 * @param checks
	 * @return String describing payments
	 */
	public static String groupPayments(Collection<Payment> checks){
		//sort array by low range number
		Comparator comparator = new Comparator<Long[]>() {
			public int compare(Long[] o1, Long[] o2) {
				return o1[0].compareTo(o2[0]);
			}
		};

		StringBuilder output = new StringBuilder(512);
		Long checkNo;
		// Each element is {low, high}, kept in ascending order of the low end. The comparator
		// looks at the low end only, so two ranges with the same low end count as one element.
		Set<Long[]> ranges = new TreeSet<Long[]>(comparator);

		//for every check
		for (Payment check : checks) {
			//if there is no check number
			if (!check.hasCheckNo()) {
				//this is a manual check
				if (output.length() > 0) output.append("; ");
				// A manual check is described as payee name and net amount joined by ':'. Entries
				// are separated by "; ".
				output.append(check.getPayeeName()).append(':').append(check.getNetAmount());
			} else {
				//this is a machine check
				checkNo = Long.valueOf(check.getCheckNo());
				doGroup(ranges, checkNo);
			}
		}


		//group any check numbers found
        return groupNumbers(ranges, output);
	}


	/**
	 * Groups the array of check numbers so they are presented in the most compact
	 * form possible.
	 *
	 * @param checks The array of checks to group
	 * @return The array of grouped items
	 */
	public static String checkNumbers(Collection<? extends PaymentApprovalBean> checks) {

		//sort array by low range number
		Comparator comparator = new Comparator<Long[]>() {
			public int compare(Long[] o1, Long[] o2) {
				return o1[0].compareTo(o2[0]);
			}
		};

		StringBuilder output = new StringBuilder(512);

		Set<Long[]> ranges = new TreeSet<Long[]>(comparator);

		// Blank check numbers go to the text list. Others are parsed by Long.valueOf, so a check
		// number that is not a number throws NumberFormatException.
		for (PaymentApprovalBean paymentQ : checks) {
			//if this check number is blank
			if (ConvertUtils.isBlank(paymentQ.getCheckNo())) {
				//this is a manual check
				if (output.length() > 0) output.append("; ");
				output.append(paymentQ.getPmnt().getText());
			} else {
				//this is a machine check
				doGroup(ranges, Long.valueOf(paymentQ.getCheckNo()));
			}
		}

        return groupNumbers(ranges, output);
    }


    /**
     * Executes the logic to group a check number in sequential ranges.
     * @param ranges Tracks the ranges from low to high values
     * @param aCheckNumber The check number to process
     */
    private static void doGroup(Set<Long[]> ranges, Long aCheckNumber) {
         int match = 0;
         //extend a range whose high end is just below, or whose low end is just above, the number
         for (Long[] range : ranges) {
            // A Long compared with a long is unboxed, so this is a numeric comparison. Only the
            // first adjacent range is extended; ranges that become adjacent to each other are
            // joined later in groupNumbers.
            if (range[1] == aCheckNumber.longValue()-1){
               range[1]++;
               match = 1;
               break;
            }else{
               if (range[0] == aCheckNumber.longValue()+1){
                  range[0]--;
                  match = 1;
                  break;
               }
            }
         }
         // A number that neither extends nor starts a range becomes a single-number range. The set
         // orders ranges by low end only, so a range whose low end equals an existing one is not
         // added.
         if (match == 0){
            ranges.add(new Long[] {aCheckNumber,aCheckNumber});
         }
     }


     /**
      * Groups the numbers in the Set of amounts
      *
      * @param ranges The amounts to group
      * @param builder The descriptions of the checks without a number, appended at the end
      * @return The grouped numbers as a String
      */
     private static String groupNumbers(Set<Long[]> ranges, StringBuilder builder) {
         //group now
         boolean merged = true;
         // Each pass joins at most one pair and then starts over, so the loop ends only after a
         // full pass finds nothing to join. For the numbers 10, 12 and 11, doGroup leaves [10,11]
         // and [12,12], and one pass here joins them into [10,12].
         while (merged){
            merged = false;
            for (Long[] rangeA : ranges) {
               // Arrays.equals skips rangeA itself, and also any other range that holds the same
               // two numbers.
               for (Long[] rangeB : ranges) {
                  //do not query self
                  if (Arrays.equals(rangeB,rangeA)) continue;

                  //check if range A immediately preceeds range B
                  if (rangeA[1] == rangeB[0] - 1){
                     //we found two consecutives
                     //modify rangeA
                     rangeA[1] = rangeB[1];
                     //remove rangeB
                     ranges.remove(rangeB);
                     merged = true;
                     // rangeB was just removed from the set being iterated. Both loops are left at
                     // once, and a new pass starts with fresh iterators instead of advancing the
                     // old ones.
                     break;
                  //check if range A immediately follows range B
                  }else if (rangeA[0] == rangeB[1] + 1){
                     //we found two consecutives
                     //modify rangeA
                     rangeA[0] = rangeB[0];
                     //remove rangeB
                     ranges.remove(rangeB);
                     merged = true;
                     break;
                  //overwrite end value of rangeA when begin value of rangeB falls inside of A
                  } else if (rangeB[0] > rangeA[0] && rangeB[0] < rangeA[1]) {
                      //modify rangeA
                     rangeA[1] = rangeB[1];
                     //remove rangeB
                     ranges.remove(rangeB);
                     merged = true;
                     break;
                      //overwrite begin value of rangeA when end value of rangeB falls inside of A
                  } else if (rangeB[1] > rangeA[0] && rangeB[1] < rangeA[1]) {
                      //modify rangeA
                     rangeA[0] = rangeB[0];
                     //remove rangeB
                     ranges.remove(rangeB);
                     merged = true;
                     break;
                  }
               } // for prev range
               // This second break is what stops the outer iteration after a removal.
               if (merged) break;
            } // for current range
         }

         //convert to string now
         StringBuilder nos = new StringBuilder(1024);
         for (Long[] range : ranges) {
            if (nos.length() > 0) nos.append(", ");

            // The comparison uses equals, not ==, because both ends are Long objects and == would
            // compare references.
            if (range[0].equals(range[1])){
               nos.append(Payment.formatCheckNo(range[0]));
            } else {
               nos.append(Payment.formatCheckNo(range[0])).append('-').append(Payment.formatCheckNo(range[1]));
            }
         }
         // The manual-check text is appended only when it holds more than one character. A "; "
         // separator goes first when check numbers precede it. For example, "1001-1003;
         // name:amount".
         if (builder.length() > 1) {
            if (nos.length() > 0) nos.append("; ");
            nos.append(builder);
         }

         return nos.toString();
     }

	/**
	 * Execute the update on the database.
	 *
	 * @param paymentsQ Collection of payments approval beans.
	 * @param proxy The DAOProxy to use to perform the task
	 * @param errors Set with errors encountered
	 * @param request The request being processed
	 * @return boolean True success, false otherwise
	 */
    @SuppressWarnings({"unchecked"})
    protected static boolean performConfirmPaymentsTask(Collection paymentsQ, DAOProxy proxy, ActionMessages errors, HttpServletRequest request){
    	LoggerUtils.push(request,"performConfirmPaymentsTask");
        LoggerUtils.setupMDC(request,"performConfirmPaymentsTask");


		//initialize the return value
		boolean doneSuccessfully = false;

		logger.debug("updating the collection of payments :" + paymentsQ.size());

		//build the task parameters
		Map taskParameters = new HashMap();
		taskParameters.put("task", "confirm");
		taskParameters.put("payments", paymentsQ);
        taskParameters.put("progressID",request.getRemoteHost());
        taskParameters.put("currentUser",request.getRemoteUser());

		logger.debug("calling the PaymentConfirmTask: confirm");
		try {
			//execute the task
			proxy.performTask(null,PaymentConfirmTask.class,taskParameters);
			doneSuccessfully = true;
		} catch (IsManException e) {
			logger.debug("Exception encountered in the PaymentConfirmTask: "+e.getMessage());
			Utils.toActionMessages(e, errors);
		}

		logger.info("end.");
		return doneSuccessfully;
    }


	/**
	 * Execute the print task.
	 *
	 * @param paymentsQ Collection of payments approval beans.
	 * @param proxy The DAOProxy to use to perform the task
	 * @param errors Set with errors encountered
	 * @param request The request being processed
	 * @param requestparams The printing parameters, completed with the task parameters
	 * @return boolean True success, false otherwise
	 */
    @SuppressWarnings({"unchecked"})
    protected static boolean performPrintTask(Collection paymentsQ, DAOProxy proxy
    		, ActionMessages errors, HttpServletRequest request,Map<String,Object> requestparams){
		LoggerUtils.push(request,"performPrintTask");
        LoggerUtils.setupMDC(request,"performPrintTask");

		//initialize the return value
		boolean doneSuccessfully = false;

		logger.debug("printing the collection of payments :" + paymentsQ.size());

		//build the task parameters
		Map taskParameters = requestparams;
		// taskParameters is the caller's map itself, not a copy. These entries are added to it and
		// replace same-named keys, including currentUser from printerParams.
		taskParameters.put("task", "print");
		taskParameters.put("payments", paymentsQ);
        taskParameters.put("progressID",request.getRemoteHost());
        taskParameters.put("currentUser",request.getRemoteUser());

		logger.debug("calling the PaymentPrintTask: print");
		// Only IsManException is turned into messages. Any other exception leaves this method, and
		// sendToPrinter lets it propagate because it calls this helper outside its try block and
		// declares throws Exception.
		try {
			//execute the task
			Collection paymentQs = proxy.performTask(null,PaymentPrintTask.class,taskParameters);
			// Success is first assumed once the task returns. It is withdrawn below if the task's
			// result carries messages.
			doneSuccessfully = true;
			//is anything returned?
			if (paymentQs != null && !paymentQs.isEmpty()) {
				//pick the first element out of the returned Collection, that should be a messages list
				// The first element of the result is read as ActionMessages. Any other type there
				// throws ClassCastException, which the IsManException catch below does not handle.
				ActionMessages returnErrors = (ActionMessages)paymentQs.toArray()[0];
                //the returned value contains errors
				if (returnErrors != null && !returnErrors.isEmpty()) {
					errors.add(returnErrors);
					doneSuccessfully = false;
				}

			}

		} catch (IsManException e) {
			logger.debug("Exception encountered in the PaymentPrintTask: "+e.getMessage());
			Utils.toActionMessages(e, errors);
		}

		logger.info("end.");
		return doneSuccessfully;
	}


	/**
     * Constructs the string to send to the printer
     *
     * @param aVB The printing VB
     * @param buffer The StringBuilder object to fill
     * @param request The HttpServletRequest object
     * @return Map containing the parameters for the print task
     * @throws Exception
     */
    private static Map<String,String> printerParams(PaymentPrintingVB aVB, StringBuilder buffer, HttpServletRequest request) throws Exception {

		// The manual address replaces the selected one only when it is non-blank and passes
		// validateIp. Otherwise the selected address is kept.
		String printerip = aVB.getPrinterIp();
		if (!ConvertUtils.isBlank(aVB.getPrinterIpManual()) && ValidatorHelper.validateIp(aVB.getPrinterIpManual()))
			printerip = aVB.getPrinterIpManual();

		// get the printer credentials from the static values
        String printeruser = ViewUtils.getStaticValue("printer.default.username");
        String printerpass = ViewUtils.getStaticValue("printer.default.userpassword");
        String currentuser = request.getRemoteUser();

		// Build the parameters list to pass to the PCL commands
		Map<String,String> parms = new HashMap<String,String>();
		parms.put("loginName", printeruser);
		parms.put("password", printerpass);
		parms.put("lockCode", ViewUtils.getStaticValue("printer.code.lock"));
		parms.put("micrCode", ViewUtils.getStaticValue("printer.code.micr"));
        parms.put("macro", ViewUtils.getStaticValue("check.layout.macroid"));
        parms.put("sig1Macro", ViewUtils.getStaticValue("check.layout.signature1.macroid"));
        parms.put("sig2Macro", ViewUtils.getStaticValue("check.layout.signature2.macroid"));
        parms.put("sig3Macro", ViewUtils.getStaticValue("check.layout.signature3.macroid"));
		parms.put("printer",aVB.getPrinterIp());

		//call the PCLCommands
		buffer.append(PCL.startJob(parms));

		//compile the map
		Map<String,String> requestParams = new HashMap<String,String>();
		// Only these entries are returned to the caller. The lock and MICR codes reach only
		// PCL.startJob, whose output is already in buffer.
		requestParams.put("formMacro", parms.get("macro"));
        requestParams.put("sig1Macro",parms.get("sig1Macro"));
        requestParams.put("sig2Macro",parms.get("sig2Macro"));
        requestParams.put("sig3Macro",parms.get("sig3Macro"));
		requestParams.put("printerUser",parms.get("loginName"));
		requestParams.put("password",parms.get("password"));

		requestParams.put("currentUser",currentuser);
		requestParams.put("pcIpAddress",request.getRemoteAddr());
		requestParams.put("pcHostname",request.getRemoteHost());
		requestParams.put("printMachineName",printerip);

        return requestParams;
	}

    /**
     * Compute the amount in words in place it in the transient compartment.
     * The key of the Map is "NET AMOUNT IN WORDS".
     * @param payments The payments for which we want to put the amount in words
     * @return The payments with their net amount in words in their transient compartment
     * @throws Exception
     */
    public static Collection putPaymentNetAmountsInWords(Collection<Payment> payments) throws Exception {
        Collection returned = new ArrayList();

        for (Payment payment : payments) {
            putPaymentNetAmountInWords(payment);
            // The list holds the same Payment objects, changed in place, in the iteration order of
            // payments.
            returned.add(payment);
        }

        return returned;
    }

    /**
     * Compute the amount in words and place it in the transient compartment.
     * The key of the Map is "NET AMOUNT IN WORDS".
     * @param payment The payment for which we want to put the amount in words
     * @throws Exception
     */
    public static void putPaymentNetAmountInWords(Payment payment) throws Exception {
        String amountInWords = NumberToWordFrench.spellout(payment.getNetAmount().getAmount(), payment.getNetAmount().getCurrencyCode());
        // The compartment is given a new map that holds only the amount in words.
        Map transientShit = new HashMap();
        transientShit.put("NET AMOUNT IN WORDS", amountInWords);
        payment.setTransientCompartment(transientShit);
    }
}
