package biz.raldanix.web.forms;

import biz.raldanix.base.Bank;
import biz.raldanix.base.Databean;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Form bean for a Bank. It adds routing, SWIFT, macro and MICR fields on top of the common service
 * provider fields handled by ServiceProviderVB.
 */
public class BankVB extends ServiceProviderVB {
    protected static Log logger = LogFactory.getLog(BankVB.class);

    /**
     *  constructor
     */
    public BankVB() {
        super("biz.raldanix.base.Bank");
        this.setBrowseQuery("load_all_banks");
    }

    
    /*! creates a map of security roles for this bean */
    public Map<String, String> getSecurityMap() {
        Map<String, String> map = new HashMap<String, String>();

        map.put("create",    "security.bank.create");
        map.put("read",      "security.bank.read");
        map.put("update",    "security.bank.update");
        map.put("delete",    "security.bank.delete");
        map.put("incinerate", "security.bank.incinerate");
        map.put("deactivate", "security.bank.deactivate");
        map.put("viewManaged", "security.payee.viewManaged");

        return map;
    }


    public void setBean(Bank datum) {
        this.setDatabean(datum);
    }

    public Bank getBean() {
        return (Bank) this.getDatabean();
    }

    
    public String getSearchSelectClause() {
        StringBuffer sb = new StringBuffer(128);

        sb.append("SELECT BEAN FROM biz.raldanix.base.Bank BEAN ");

        return sb.toString();
    }


	/**
	 * Defines the Where clause for the search
	 */
	public String getSearchWhereClause() {
		// Only undeleted rows whose keyType.code equals Bank.ENTITY_ID are matched. The clause
		// ends in an open "AND ", so the search must always append a condition after it.
		StringBuffer sb = new StringBuffer(128);

		sb.append(" WHERE BEAN.deleted=false ");

		sb.append("   AND BEAN.keyType.code=");
		// ENTITY_ID is concatenated unquoted, so it must read as a literal in the query language.
		sb.append(Bank.ENTITY_ID);

		sb.append("   AND ");

		return sb.toString();
	}


    /**
     *  Populates the search-able field list with properties, title and a descriptor for entry criteria
     */
    public List<LabelValueBean> getSearchFields() {
        this.loadResources();
        List<LabelValueBean> list = new ArrayList<LabelValueBean>();
        Locale locale = this.getLocale();

        list.add(new LabelValueBean(i18n.getMessage(locale, "form.serviceProvider.name"), "BEAN.name[string-uppercase]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.serviceProvider.idNo"), "BEAN.identification.number[string]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.serviceProvider.repName"), "BEAN.repName[string-uppercase]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.payee.deactivationDate"), "BEAN.deactivationDate[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

        return list;
    }


    public boolean isBankDatabean() {
        return true;
    }
    

    public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The superclass reset runs first. Then amountOnMicr is set to "false", because an
		// unchecked box sends nothing and would otherwise keep its old value.
		super.reset(mapping, request);

        // override default of false checkbox to String type
        this.setProperty("amountOnMicr", "false");
    }

    
    /**
     * Populate the view bean from the model before it is displayed
     * A databean is given to this method and its properties are used to populate this viewbean
     * (this method gets called before displaying a form and has ActionForm.saved=false)
     *
     * @param datum   the database object to read from
     * @param request Servlet request
     */
    public void populateView(Databean datum, HttpServletRequest request) throws Exception {
        // The superclass fills the common provider fields and attaches the databean that getBean()
        // reads below.
        super.populateView(datum, request);

        Bank bank = this.getBean();

        this.setProperty("routingNo", bank.getRoutingNo());
        this.setProperty("routingFraction", bank.getRoutingFraction());
        this.setProperty("macroId", bank.getMacroId());
        this.setProperty("swiftAddress", bank.getSwiftAddress());

        // Stored as the string "true" or "false" to match the string default set in reset.
        this.setProperty("amountOnMicr", String.valueOf(bank.isAmountOnMicr()));
    }


    /**
     * Populate the model from the view bean before it is saved
     * A databean is given to this method to populate with its own properties from this viewbean's properties.
     * Depedendent objects must be assembled here (this method gets called before
     * a save to DAO and has ActionForm.saved=true)
     *
     * @param request  Servlet request
     * @param messages Struts ActionMessages
     */
    public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception {
        // The superclass populates the common fields first. The chgs buffer is replaced below, so
        // this audit entry lists only the banking fields.
        super.populateModel(request, messages);

        logger.debug(">populateModel(): populating the serviceProvider object...");

		Bank bank = this.getBean();
		chgs = new StringBuilder(256);

		// Every bank saved through this form gets business type "Banque".
		bank.setBusinessType("Banque");

		String routingNo = this.stripBlanks((String) this.getProperty("routingNo"));
        ViewUtils.logChanges(bank, routingNo, bank.getRoutingNo(), /* i18n */ "Routing", chgs);
        bank.setRoutingNo(routingNo);
        
		String routingFraction = this.stripBlanks((String) this.getProperty("routingFraction"));
        ViewUtils.logChanges(bank, routingFraction, bank.getRoutingFraction(), /* i18n */ "Routing Fractionne", chgs);
        bank.setRoutingFraction(routingFraction);

		String macroId = this.stripBlanks((String) this.getProperty("macroId"));
        ViewUtils.logChanges(bank, macroId, bank.getMacroId(), /* i18n */ "Macro No.", chgs);
        bank.setMacroId(macroId);
        
		String swiftAddress = this.stripBlanks((String) this.getProperty("swiftAddress"));
        ViewUtils.logChanges(bank, swiftAddress, bank.getSwiftAddress(), /* i18n */ "Swift address", chgs);
        bank.setSwiftAddress(swiftAddress);
        
		String amtOnMicr = this.stripBlanks((String) this.getProperty("amountOnMicr"));
        // Parsed once for the log and once for the setter, both times with false as the default.
        ViewUtils.logChanges(bank, ConvertUtils.toBoolean(amtOnMicr, false), bank.isAmountOnMicr(), /* i18n */ "Amount on MICR", chgs);
        bank.setAmountOnMicr(ConvertUtils.toBoolean(amtOnMicr, false));

		// New banks get no banking audit entry. Only persisted banks with at least one logged
		// change do.
		if (bank.isPersistent() && chgs.length() > 1) {
			bank.insertAuditTrail(request.getRemoteUser(), /* i18n */ "audittrail.banking.info.modified", chgs.toString());
		}

        // The bean is stamped with the remote user on every save, even when nothing changed.
        bank.stampBean(request.getRemoteUser());
    }


    /**
     * Validates the fields against directives and model rules
     *
     * @param mapping Struts mapping
     * @param request Servlet request
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = super.validate(mapping, request);

        // The routing number is required in addition to the superclass checks.
        if (this.isBlank((String)this.getProperty("routingNo"))) {
            errors.add("property(routingNo)",
                    new ActionMessage("error.required"));
        }

        return errors;
    }

    /**
     * Fill correspondence with fields about this databean and its contact name
     * and correspondence number (if any)
     *
     * @param correspondence the corr. object being filled
     * @param contactPersons a Map that holds a list of "key: id, value: name" tuples
     */

    protected void fillCorrespondence(Correspondence correspondence, Map<String, String> contactPersons) {

        Correspondence.fill(correspondence, this.getBean(), contactPersons);
    }

}
