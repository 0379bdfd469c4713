/*
 * Backs the Struts check-printing screens with three work lists of payment rows: checks ready to
 * print, printed checks awaiting confirmation, and jammed checks. Each list is filled by an HQL
 * search limited to the payment types the user may access plus the screen filters, or by a named
 * query when loadAll is set. The DAO returns the first page together with a total, which the
 * header getters format into a found/total label. On submit, Struts reset() clears the checkbox
 * flags before the request repopulates the beans. The bean getters then validate the rows and
 * return those to print or confirm, and validatePrinterSelection checks the printer target before
 * printing.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Payment;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/** 
 * <dl><dt><b>Title : </b></dt><dd>The ISMan&#153; Payment Printing Module</dd>
 * <dt><b>Description : </b></dt><dd>Check printing GUI ViewBean encapsulating
 *   the form properties detailing the data required/ emitted to the UI.</dd>
 * </dl>
 ****************************************************************************/
public class PaymentPrintingVB extends PaymentVBBase
{
  protected static Log logger = LogFactory.getLog(PaymentPrintingVB.class);

  /**
   * Struts reset() clears the per-row flags of all three lists only while this is true; set it to
   * false to keep the row state across a request.
   */
  private boolean resetBeans = true; // whether reset() also resets the loaded beans

  /**
   * The three lists hold the rows of the current page only; each is replaced wholesale by its load
   * method or emptied by resetChecks().
   */
  private List<PaymentPrintingBean> pmntBeans = new ArrayList<PaymentPrintingBean>();
  private List<PaymentPrintingBean> unconfirmedPmntBeans = new ArrayList<PaymentPrintingBean>();
  private List<PaymentPrintingBean> jammedPmntBeans = new ArrayList<PaymentPrintingBean>();

  /**
   * Totals over all pages, taken from the paged search or the count queries; they stay null until
   * one of those runs and then fall back to 0 in the headers.
   */
  private Long unprintedChecksQty;
  private Long unconfirmedChecksQty;
  private Long jammedChecksQty;

  /**
   * When both are filled, validatePrinterSelection gives the manually entered value precedence
   * over the selected one.
   */
  private String printerIp; // static list of ips
  private String printerIpManual; // entered via text input
  private String printerUsername;
  private String printerPassword;
  // path of the print output file
  private String printFilename;

  /**
   * Per-request checkbox flags; reset() returns all four to false because an unchecked HTML
   * checkbox sends no parameter.
   */
  private boolean printToFile;
  private boolean printToFileOnly;
  private boolean loadAll;
  private boolean simulation;

  public PaymentPrintingVB(String entityClassName) {
    super(entityClassName);
  }

  /**
   * Lists the associations that are loaded lazily when a Payment is handled through this form.
   */
  public PaymentPrintingVB() {
    super("biz.raldanix.account.Payment");
    setLazyMembers(new String[]{"auditTrails", "trxDetails"});
  }

  public List<PaymentPrintingBean> getPmntBeans() {
    return pmntBeans;
  }

  public void setPmntBeans(List<PaymentPrintingBean> pmntBeans) {
    this.pmntBeans = pmntBeans;
  }

  public List<PaymentPrintingBean> getUnconfirmedPmntBeans() {
    return unconfirmedPmntBeans;
  }

  public void setUnconfirmedPmntBeans(List<PaymentPrintingBean> unconfirmedPmntBeans) {
    this.unconfirmedPmntBeans = unconfirmedPmntBeans;
  }

  public List<PaymentPrintingBean> getJammedPmntBeans() {
    return jammedPmntBeans;
  }

  public void setJammedPmntBeans(List<PaymentPrintingBean> jammedPmntBeans) {
    this.jammedPmntBeans = jammedPmntBeans;
  }

  public Long getUnprintedChecksQty() {
    return unprintedChecksQty;
  }

  public void setUnprintedChecksQty(Long unprintedChecksQty) {
    this.unprintedChecksQty = unprintedChecksQty;
  }

  public Long getUnconfirmedChecksQty() {
    return unconfirmedChecksQty;
  }

  public void setUnconfirmedChecksQty(Long unconfirmedChecksQty) {
    this.unconfirmedChecksQty = unconfirmedChecksQty;
  }

  public Long getJammedChecksQty() {
    return jammedChecksQty;
  }

  public void setJammedChecksQty(Long jammedChecksQty) {
    this.jammedChecksQty = jammedChecksQty;
  }

  /**
   * The first placeholder is the row count on this page and the second is the overall total, so 20
   * rows out of 57 unprinted checks gives (20, 57); null values count as 0.
   */
  public String getUnprintedResulsetHeader() {
    loadResources();
    return i18n.getMessage(getLocale(),
      "label.checks.found.page", (pmntBeans == null ? 0 : pmntBeans.size()), (unprintedChecksQty == null ? 0L : unprintedChecksQty));
  }

  public String getJammedResulsetHeader() {
    loadResources();
    return i18n.getMessage(getLocale(),
      "label.checks.found.page",  (jammedPmntBeans == null ? 0 : jammedPmntBeans.size()), (jammedChecksQty == null ? 0L : jammedChecksQty));
  }

  public String getUnconfirmedResulsetHeader() {
    loadResources();
    return i18n.getMessage(getLocale(),
      "label.checks.found.page", (unconfirmedPmntBeans == null ? 0 : unconfirmedPmntBeans.size()), (unconfirmedChecksQty == null ? 0L : unconfirmedChecksQty));
  }

  /**
   * The first element is a message pattern with three slots, filled in order by the unprinted,
   * jammed and unconfirmed headers.
   */
  public Object[] getResultHeaderTrace() {
    return new Object[] {"À imprimer:{0}; Coinsé:{1}; À confirmer:{2}",
        getUnprintedResulsetHeader(), getJammedResulsetHeader(), getUnconfirmedResulsetHeader()};
  }

  public String getPrinterIp() {
    return printerIp;
  }

  public void setPrinterIp(String printerIp) {
    this.printerIp = printerIp;
  }

  public String getPrinterIpManual() {
    return printerIpManual;
  }

  public void setPrinterIpManual(String printerIpManual) {
    this.printerIpManual = printerIpManual;
  }

  public String getPrinterUsername() {
    return printerUsername;
  }

  public void setPrinterUsername(String printerUsername) {
    this.printerUsername = printerUsername;
  }

  public String getPrinterPassword() {
    return printerPassword;
  }

  public void setPrinterPassword(String printerPassword) {
    this.printerPassword = printerPassword;
  }

  public String getPrintFilename() {
    return printFilename;
  }

  public void setPrintFilename(String printFilename) {
    this.printFilename = printFilename;
  }

  public boolean isPrintToFile() {
    return printToFile;
  }

  public void setPrintToFile(boolean printToFile) {
    this.printToFile = printToFile;
  }

  public boolean isPrintToFileOnly() {
    return printToFileOnly;
  }

  public void setPrintToFileOnly(boolean printToFileOnly) {
    this.printToFileOnly = printToFileOnly;
  }

  public boolean isLoadAll() {
    return loadAll;
  }

  public void setLoadAll(boolean loadAll) {
    this.loadAll = loadAll;
  }

  public boolean isSimulation() {
    return simulation;
  }

  public void setSimulation(boolean simulation) {
    this.simulation = simulation;
  }

  public boolean isResetBeans() {
    return resetBeans;
  }

  public void setResetBeans(boolean resetBeans) {
    this.resetBeans = resetBeans;
  }

  public List<LabelValueBean> getCheckPrinters() {
    return getPrinters();
  }

  /**
   * Fixed choices for the printer drop-down: each label is shown to the user and its value is what
   * gets posted into printerIp.
   */
  public static List<LabelValueBean> getPrinters() {
    List<LabelValueBean> printers = new ArrayList<LabelValueBean>();
    printers.add(new LabelValueBean("200 - Check Printer", "192.168.0.200"));
    printers.add(new LabelValueBean("215 - Check Printer", "192.168.0.215"));
    return printers;
  }

  /**
   * Struts calls this before it copies request parameters into the form, so every checkbox-backed
   * value has to be cleared here, or a box the user unchecked would stay set.
   */
  public void reset(ActionMapping mapping, HttpServletRequest servletRequest)
  {
    super.reset(mapping, servletRequest);
    this.printToFile = false;
    this.printToFileOnly = false;
    this.loadAll = false;
    this.simulation = false;
    // Calls reset() on each row bean instead of rebuilding the lists, because the request
    // parameters are indexed into these same list positions.
    if (this.resetBeans){
      if (pmntBeans != null) {
        for (PaymentPrintingBean bean : pmntBeans) {
          bean.reset();
        }
      }
      if (unconfirmedPmntBeans != null) {
        for (PaymentPrintingBean bean : unconfirmedPmntBeans) {
          bean.reset();
        }
      }
      if (jammedPmntBeans != null) {
        for (PaymentPrintingBean bean : jammedPmntBeans) {
          bean.reset();
        }
      }
    }
  }

  /**
   * After the base initialisation, all three lists are replaced by empty ones, so counts and
   * headers start again from zero rows.
   */
  public void initialize() throws Exception {
    super.initialize();
    resetChecks();
  }

  public void resetChecks() {
    this.pmntBeans = new ArrayList<PaymentPrintingBean>();
    this.unconfirmedPmntBeans = new ArrayList<PaymentPrintingBean>();
    this.jammedPmntBeans = new ArrayList<PaymentPrintingBean>();
  }

  /**
   * Returns the number of rows now held in pmntBeans. When the user has no accessible payment
   * types, no query runs and both the list and the total keep their previous values.
   */
  public int loadUnprintedChecks(HttpServletRequest servletRequest, ActionMessages messages) throws IsManException {
    // print all available checks
    if(loadAll) {
      return loadAllUnprintedChecks(servletRequest, messages);
    }

    // Holds the DAO's paged result: index 0 is the row list and index 1 is the Long total.
    Object[] search = null; // {results, qty}
    // print only checks belonging to the user's business units
    String userPaymentTypes = getAccessiblePaymentTypes(servletRequest); // comma-separated
    if(!isBlank(userPaymentTypes)) {
      DAOProxy spSearchProxy = getDAO();
      spSearchProxy.setJbClass(Payment.class);
      // parseFilters yields the extra HQL fragment, its parameter values and its parameter types
      // at indexes 0, 1 and 2. The fragment is appended right after the IN list, so it must carry
      // its own leading connector.
      Object[] result = parseFilters();
      String parsedHqlSearchQuery = (String)result[0];
      Object[] paramValues = (Object[])result[1];
      String[] paramTypes = (String[])result[2];

      // Ready to print means accepted, active, not jammed, voided or deleted, not yet verified,
      // and never printed (printDate is null). Results are ordered by check number.
      String searchQuery =
          "SELECT DISTINCT new biz.raldanix.web.forms.PaymentPrintingBean(BEAN.key, "
          + " BEAN.printDate, BEAN.checkNo, BEAN.payeeName, BEAN.netAmount, BEAN.checkStockNumber, "
          + " BEAN.bankAccount.number, BEAN.batchKey, BEAN.type)\n"
          + " FROM biz.raldanix.account.Payment as BEAN\n"
          + " WHERE BEAN.jammed=false\n"
          + "   AND BEAN.voided=false\n"
          + "   AND BEAN.active=true\n"
          + "   AND BEAN.deleted=false\n"
          + "   AND BEAN.printVerified=false\n"
          + "   AND BEAN.printDate is null\n"
          + "   AND BEAN.approvalStatus='accepted'\n"
          + "   AND BEAN.type IN (" + userPaymentTypes + ')'
              + (isBlank(parsedHqlSearchQuery) ? "" : parsedHqlSearchQuery)
          + "\n ORDER BY BEAN.checkNo";

      // Fetches page 1 of PAGE_SIZE rows; the named count query supplies the total across every
      // page.
      search = spSearchProxy.getObjectsByPage(PAGE_SIZE, 1, searchQuery,
          "query_count_print_ready_checks", paramValues, paramTypes);
    }
    if (search != null) {
      this.pmntBeans = (List<PaymentPrintingBean>)search[0];
      this.unprintedChecksQty = (Long)search[1];
    }
    if(logger.isDebugEnabled() && this.pmntBeans != null) {
      logger.debug("loadUnprintedChecks(): found " + pmntBeans.size() + " payment(s)");
    }
    return this.pmntBeans == null ? 0 : this.pmntBeans.size();
  }

  /**
   * Replaces pmntBeans with the unpaged result of a named query and leaves unprintedChecksQty as
   * it was. The list is dereferenced directly, so the DAO must return a non-null collection.
   */
  public int loadAllUnprintedChecks(HttpServletRequest servletRequest, ActionMessages messages)  throws IsManException  {
    DAOProxy selectProxy = getDAO();
    selectProxy.setJbClass(Payment.class);
    this.pmntBeans = (List<PaymentPrintingBean>)selectProxy.getObjects("query_all_ready_to_print_checks");
    return this.pmntBeans.size();
  }

  /**
   * Same pattern as loadUnprintedChecks for printed checks that are still unverified (printDate
   * set, printVerified false, not jammed). The loadAll branch uses a named query and does not
   * update the total.
   */
  public int loadUnconfirmedChecks(HttpServletRequest servletRequest, ActionMessages messages)  throws IsManException  {
    DAOProxy selectProxy = getDAO();
    selectProxy.setJbClass(Payment.class);
    if(loadAll) {
      this.unconfirmedPmntBeans = (List<PaymentPrintingBean>)selectProxy.getObjects("query_unconfirmed_checks");
      return this.unconfirmedPmntBeans.size();
    }

    Object[] search = null;
    String userPaymentTypes = getAccessiblePaymentTypes(servletRequest); // comma-separated
    if(!isBlank(userPaymentTypes)) {
      Object[] result = parseFilters();
      String parsedHqlSearchQuery = (String)result[0];
      Object[] paramValues = (Object[])result[1];
      String[] paramTypes = (String[])result[2];

      // Unlike the ready-to-print search, this one requires printDate to be set and has no
      // approvalStatus condition.
      String searchQuery =
          "SELECT DISTINCT new biz.raldanix.web.forms.PaymentPrintingBean(BEAN.key,           "
          + " BEAN.printDate, BEAN.checkNo, BEAN.payeeName, BEAN.netAmount, BEAN.checkStockNumber,           "
          + " BEAN.bankAccount.number, BEAN.batchKey, BEAN.type)\n"
          + "        FROM biz.raldanix.account.Payment as BEAN\n"
          + "        WHERE BEAN.jammed=false\n"
          + "          AND BEAN.voided=false\n"
          + "          AND BEAN.active=true\n"
          + "          AND BEAN.deleted=false\n"
          + "          AND BEAN.printVerified=false\n"
          + "          AND BEAN.printDate is not null\n"
          + "          AND BEAN.type IN (" + userPaymentTypes + ')'
          + (isBlank(parsedHqlSearchQuery) ? "" : parsedHqlSearchQuery)
          + "\n        ORDER BY BEAN.checkNo";

      search = selectProxy.getObjectsByPage(PAGE_SIZE, 1, searchQuery,
            "query_count_unconfirmed_checks", paramValues, paramTypes);
    }
    if (search != null) {
      this.unconfirmedPmntBeans = (List<PaymentPrintingBean>)search[0];
      this.unconfirmedChecksQty = (Long)search[1];
    }
    if(logger.isDebugEnabled() && this.unconfirmedPmntBeans != null) {
      logger.debug("loadUnconfirmedChecks(): found " + this.unconfirmedPmntBeans.size() + " check(s)");
    }
    return this.unconfirmedPmntBeans == null ? 0 : this.unconfirmedPmntBeans.size();
  }

  /**
   * Loads jammed checks into jammedPmntBeans, either all of them through a named query or the
   * first page through the filtered search below.
   */
  public int loadJammedChecks(HttpServletRequest servletRequest, ActionMessages messages)  throws IsManException  {
    DAOProxy selectProxy = getDAO();
    selectProxy.setJbClass(Payment.class);
    if(this.loadAll) {
      this.jammedPmntBeans = (List<PaymentPrintingBean>)selectProxy.getObjects("query_jammed_checks");
      return jammedPmntBeans.size();
    }

    Object[] search = null;
    String userPaymentTypes = getAccessiblePaymentTypes(servletRequest); // comma-separated
    if(!isBlank(userPaymentTypes)) {
      Object[] result = parseFilters();
      String parsedHqlSearchQuery = (String)result[0];
      Object[] paramValues = (Object[])result[1];
      String[] paramTypes = (String[])result[2];

      // Jammed rows need jammed=true and a print date. printVerified is not tested here, so
      // verified jammed checks also match.
      String searchQuery =
          "SELECT DISTINCT new biz.raldanix.web.forms.PaymentPrintingBean(BEAN.key,           "
          + " BEAN.printDate, BEAN.checkNo, BEAN.payeeName, BEAN.netAmount, BEAN.checkStockNumber,           "
          + " BEAN.bankAccount.number, BEAN.batchKey, BEAN.type)\n"
          + "        FROM biz.raldanix.account.Payment as BEAN\n"
          + "        WHERE BEAN.jammed=true\n"
          + "          AND BEAN.voided=false\n"
          + "          AND BEAN.active=true\n"
          + "          AND BEAN.deleted=false\n"
          + "          AND BEAN.printDate is not null\n"
          + "          AND BEAN.type IN (" + userPaymentTypes + ')'
              + (isBlank(parsedHqlSearchQuery) ? "" : parsedHqlSearchQuery)
          + "\n        ORDER BY BEAN.checkNo";

      search = selectProxy.getObjectsByPage(PAGE_SIZE, 1, searchQuery,
            "query_count_jammed_checks", paramValues, paramTypes);
   }

    if (search != null) {
      this.jammedPmntBeans = (List<PaymentPrintingBean>)search[0];
      this.jammedChecksQty = (Long)search[1];
    }
    if(logger.isDebugEnabled() && this.jammedPmntBeans != null) {
      logger.debug("loadJammedChecks(): found " + this.jammedPmntBeans.size() + " check(s)");
    }
    return this.jammedPmntBeans == null ? 0 : this.jammedPmntBeans.size();
  }

  /**
   * Refreshes all three totals through their named count queries, without touching the row lists
   * or the screen filters.
   */
  public void countPayments(HttpServletRequest servletRequest) {
    countJammedChecks(servletRequest);
    countUnconfirmedChecks(servletRequest);
    countChecksReadyToPrint(servletRequest);
  }

  public void countChecksReadyToPrint(HttpServletRequest servletRequest) {
    DAOProxy spSearchProxy = getDAO();
    spSearchProxy.setJbClass(Payment.class);
    Collection result = spSearchProxy.getObjects("query_count_print_ready_checks");
    // A count query returns a single Long as its only element. An empty or null result leaves the
    // previous total in place.
    if (result != null && !result.isEmpty() ) {
      this.unprintedChecksQty = (Long)(result.toArray()[0]);
    }
  }

  public void countJammedChecks(HttpServletRequest servletRequest) {
    DAOProxy spSearchProxy = getDAO();
    spSearchProxy.setJbClass(Payment.class);
    Collection result = spSearchProxy.getObjects("query_count_jammed_checks");
    if (result != null && !result.isEmpty() ) {
      this.jammedChecksQty = (Long)(result.toArray()[0]);
    }
  }

  public void countUnconfirmedChecks(HttpServletRequest servletRequest) {
    DAOProxy spSearchProxy = getDAO();
    spSearchProxy.setJbClass(Payment.class);
    Collection result = spSearchProxy.getObjects("query_count_unconfirmed_checks");
    if (result != null && !result.isEmpty() ) {
      this.unconfirmedChecksQty = (Long)(result.toArray()[0]);
    }
  }

   /**
    * Counts the rows a print run would send: selected ready-to-print rows, plus jammed rows that
    * ask for a reprint and carry a jammed note. For example, 3 selected rows and 1 reprint with a
    * note gives 4. Both lists must be non-null.
    */
   public int countItemsToPrint() {
    int selected = 0;
    for (PaymentPrintingBean bean : this.pmntBeans) {
      if (bean.isSelected()) {
        ++selected;
      }
    }
    for (PaymentPrintingBean bean : this.jammedPmntBeans) {
      if (bean.isReprint() && !ConvertUtils.isBlank(bean.getJammedNote())) {
        ++selected;
      }
    }
    return selected;
  }

  /**
   * Validates each non-empty unconfirmed row and collects it while the messages holder is still
   * empty. After the first error, later rows are still validated but are no longer collected.
   * userName is not used here.
   */
  public Collection<PaymentPrintingBean> getBeansToConfirm(ActionMessages messages, String userName)
          throws Exception {
    logger.debug("getBeansToConfirm(): begin...");
    Collection<PaymentPrintingBean> confirmedPmnts = new ArrayList<PaymentPrintingBean>();

    if (this.unconfirmedPmntBeans != null) {
      DAOProxy selectProxy = getDAO();

      PaymentPrintingBean previousBean = null;
      // A single key set and the previous non-empty bean are passed to every validate() call, so
      // each row is checked against the rows before it.
      TreeSet<String> keys = new TreeSet<String>();

      for(PaymentPrintingBean bean : this.unconfirmedPmntBeans) {
        if(!bean.isEmpty()) {
          bean.setCollectionPropertyName("unconfirmedPmntBeans");
          bean.validate(messages, selectProxy, keys, previousBean);
          previousBean = bean;
          if (messages.isEmpty()) {
            confirmedPmnts.add(bean);
          }
        }
      }
      logger.debug("getBeansToConfirm(): size: " + confirmedPmnts.size());
    }

    logger.debug("getBeansToConfirm(): end");
    return confirmedPmnts;
  }
  /**
   * Returns the fully loaded payments of the valid unconfirmed beans that are
   * marked for confirmation and not jammed
   */
  public Collection<Payment> xpopulateConfirmedPmnts(ActionMessages messages, String userName)
          throws Exception {
    // Builds full Payment objects for the confirmation step. Only rows marked confirm and not
    // jammed are loaded, with trxDetails fetched eagerly. If none load, no row is validated and
    // the result is empty.
    logger.debug("populateConfirmedPmnts(): begin...");
    Collection<Payment> confirmedPmnts = new ArrayList<Payment>();

    if (this.unconfirmedPmntBeans != null) {
      DAOProxy selectProxy = getDAO();
      selectProxy.setFetchProps(new String[]{"trxDetails"});
      Collection<Payment> fullPmnts = loadAllConfirmingPayments(this.unconfirmedPmntBeans, messages, selectProxy);
      logger.debug("populateConfirmedPmnts(): size: " + fullPmnts.size());

      TreeSet<String> keys = new TreeSet<String>();
      PaymentPrintingBean previousBean = null;
      if (!fullPmnts.isEmpty()) {
        for(PaymentPrintingBean pmntBean : this.unconfirmedPmntBeans) {
          if(!pmntBean.isEmpty()) {
            pmntBean.setCollectionPropertyName("unconfirmedPmntBeans");
            pmntBean.validate(messages, selectProxy, keys, previousBean);
            previousBean = pmntBean;
            if (messages.isEmpty()) {
              // For a row that is not marked confirm, or is jammed, no loaded payment matches and
              // null is passed to fill(). The boolean that fill() returns decides whether the
              // payment is collected.
              Payment pmnt = retrievePayment(fullPmnts, pmntBean);
              if(pmntBean.fill(pmnt, userName)) {
                confirmedPmnts.add(pmnt);
              }
            }
          }
        }
      }
    }
    logger.debug("populateConfirmedPmnts(): end");
    return confirmedPmnts;
  }

  /**
   * Returns payment to print, including newly printed and reprint requests
   */
  public Collection<PaymentPrintingBean> getBeansToPrint(ActionMessages messages, String userName)
          throws Exception {
    // Validates the non-empty ready-to-print rows and then the non-empty jammed rows, without DAO,
    // key set or previous-bean context. Jammed rows are only looked at when the first list
    // produced no error.
    logger.debug("getBeansToPrint(): begin...");
    Collection<PaymentPrintingBean> pmntsToPrint = new ArrayList<PaymentPrintingBean>();
    if(this.pmntBeans != null) {
      for(PaymentPrintingBean pmntBean : this.pmntBeans) {
        if(!pmntBean.isEmpty()) {
          pmntBean.setCollectionPropertyName("pmntBeans");
          pmntBean.validate(messages, null, null, null);
          if (messages.isEmpty()) {
            pmntsToPrint.add(pmntBean);
          }
        }
      }
      logger.debug("getBeansToPrint(): size: " + pmntsToPrint.size());
    }
    if(messages.isEmpty() && this.jammedPmntBeans != null) {
      for(PaymentPrintingBean pmntBean : this.jammedPmntBeans) {
        if(!pmntBean.isEmpty()) {
          pmntBean.setCollectionPropertyName("jammedPmntBeans");
          pmntBean.validate(messages, null, null, null);
          if (messages.isEmpty()) {
            pmntsToPrint.add(pmntBean);
          }
        }
      }
      logger.debug("getBeansToPrint():  + jammed: " + pmntsToPrint.size());
    }
   logger.debug("getBeansToPrint(): end");
   return pmntsToPrint;
  }


  /**
   * Loads the payments of all beans marked for confirmation
   * @param beans       the complete set of payment beans
   * @param messages    messages holder
   * @param selectProxy datastore interface
   * @return a collection of fully loaded payments
   */
  private static Collection<Payment> loadAllConfirmingPayments(Collection<PaymentPrintingBean> beans,
                                                            ActionMessages messages, DAOProxy selectProxy)
  {
    // Gathers the keys of the qualifying rows and loads their payments in one loadPayments call; a
    // null bean collection yields an empty result.
    Collection<Payment> fullPmnts = new ArrayList<Payment>();
    if (beans != null) {
      List<Long> keys = new ArrayList<Long>();
      for(PaymentPrintingBean bean : beans) {
        // do not consider empty, unselected lines and jammed checks
        if(!bean.isEmpty() && bean.isConfirm() && !bean.isJammed()) {
          keys.add(bean.getPaymentKey());
        }
      }
      fullPmnts = loadPayments(keys, selectProxy, fullPmnts, messages);
    }
    return fullPmnts;
  }
  /**
   * Retrieves the payment matching the bean's payment key from the collection of payments
   * @param payments the list of payments
   * @param pmntBean the bean holding the key of the payment
   * @return the payment with the given key, or null if not found
   */
  private static Payment retrievePayment(Collection<Payment> payments, PaymentPrintingBean pmntBean) {
    // Linear search that stops at the first payment whose key equals the bean's payment key; for
    // keys 5, 7, 9 and bean key 7 it stops after the second. The found flag is needed because pmnt
    // holds the last payment examined even when nothing matched. Each payment key must be
    // non-null.
    Payment pmnt = null;
    boolean found = false;
    if (payments != null && pmntBean != null) {
      for (Iterator<Payment> iter = payments.iterator(); iter.hasNext() && !found;) {
        pmnt = iter.next();
        if (pmnt.getKey().equals(pmntBean.getPaymentKey())) {
          found = true;
        }
      }
    }
    return found ? pmnt : null;
  }

  /**
   * Adds errors to messages and returns nothing. Printing to a file only, or in simulation mode,
   * needs no printer, so all checks are skipped.
   */
  public void validatePrinterSelection(ActionMessages messages, HttpServletRequest servletRequest) {
    if (printToFileOnly || simulation ) {
      return;
    }
    if(isBlank(printerIp) && isBlank(printerIpManual)) {
      messages.add("printerIp", new ActionMessage("error.required"));
    }
    // perform ip format validation
    if(!isBlank(printerIpManual) && !ValidatorHelper.validateIp(printerIpManual)) {
      messages.add("printerIpManual", new ActionMessage("error.field.format"));
    }
    // ip reachability
    if(messages.isEmpty() && !Utils.isReachable(!isBlank(printerIpManual) ? printerIpManual : printerIp)) {
      messages.add(isBlank(printerIpManual) ? "printerIp" : "printerIpManual", new ActionMessage("error.field.format"));
    }
  }

}
