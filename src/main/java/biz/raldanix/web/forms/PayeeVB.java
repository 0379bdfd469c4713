package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.base.Address;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Identification;
import biz.raldanix.base.Payee;
import biz.raldanix.base.Phone;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.CorrespondenceRecord;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.forms.hr.CorrespondenceVB;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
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
 * Base form bean for payee screens: moves Payee fields to and from string form properties, writes
 * audit entries for changes to stored payees, and manages correspondence records.
 */
public abstract class PayeeVB extends Viewbean {

	protected static Log logger = LogFactory.getLog(PayeeVB.class);
	protected StringBuilder chgs;
	protected List<Correspondence> correspondences;
	protected List<CorrespondenceRecord> correspondenceRecords;

	public PayeeVB(String beanType) {
		super(beanType);
		// set the array with the lazy loaded obj.
		this.setLazyMembers(new String[] { "auditTrails" });
	}

	/*-------------------------- View bean specific ---------------------------------*/

	/**
	 * Sets the entity-object in the view-bean
	 * 
	 * @param newBean
	 */
	public void setBean(Payee newBean) {
		setDatabean(newBean);
	}

	/**
	 * Returns the entity-object held by this bean.
	 */
	public Payee getBean() {
		return (Payee) getDatabean();
	}

	@Override
	public String getBeanDescription() {
		// Null when no payee is held.
		return this.getBean() == null ? null : this.getBean().getName();
	}

	public List<Correspondence> getCorrespondences() {
		return this.correspondences;
	}

	public void setCorrespondences(List<Correspondence> correspondences) {
		this.correspondences = correspondences;
	}

	public List<CorrespondenceRecord> getCorrespondenceRecords() {
		return correspondenceRecords;
	}

	public void setCorrespondenceRecords(List<CorrespondenceRecord> correspondenceRecords) {
		this.correspondenceRecords = correspondenceRecords;
	}

	/**
	 * Replaces the list on every call and loads only Employee, Disciplinaire and Sanction
	 * correspondences; a null result leaves it empty.
	 */
	protected void loadCorrespondences() {
		this.correspondences = new LinkedList<Correspondence>();

		String[] types = new String[3];
		types[0] = Correspondence.Type.Employee.toString();
		types[1] = Correspondence.Type.Disciplinaire.toString();
		types[2] = Correspondence.Type.Sanction.toString();
		// load correspondences for employees
		java.util.Collection col = getDAO(Correspondence.class).getObjects("query_correspondences_having_type", new String[] { "types" }, new Object[] { types }, new String[] { "string-array" });
		if (col != null)
			this.correspondences.addAll(col);
	}

	/**
	 * Label is the description and value the key; returns an empty list, never null, when nothing
	 * is loaded.
	 */
	public List<LabelValueBean> getCorrespondenceLists() {
		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		if (this.correspondences != null && !this.correspondences.isEmpty()) {
			LabelValueBean lvb;
			for (Correspondence corr : this.correspondences) {
				lvb = new LabelValueBean(corr.getDescription(), corr.getKey().toString());
				list.add(lvb);
			}
		}
		return list;
	}

	/**
	 * Component framework asks us to clear out the view bean (FormBean) objects
	 * 
	 * @param mapping
	 * @param req
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest req) {
		// Unchecked HTML checkboxes are not submitted, so the flags are forced to "false" first.
		// Otherwise a cleared box would keep its previous true value.
		resetLocale(req);
		// reset the checkbox flags to 'false' and the selected correspondence
		this.setProperty("strict", "false");
		this.setProperty("batchEnabled", "false");
		this.setProperty("managed", "false");
		this.setProperty("correspondence_selected", "");
	}

	/**
	 * This method loads the view bean from the model
	 * <p>
	 * Called by an Action after an Action has fetched the bean from the Controller
	 * 
	 * @param model
	 * @param req
	 * @exception java.lang.Exception
	 */
	@Override
	public void populateView(Databean model, HttpServletRequest req) throws Exception {
		// check if model is fetched from db!!!
		if (model != null) {
			// transpose the model to the view-bean
			this.setDatabean(model);
		} else {
			// create new instance on-the-fly
			this.initialize();
		}

		// Download data from model to web page...
		Payee o = (Payee) this.getDatabean();

		// A missing identification shows as empty strings; setDefaults may later replace type and
		// country for a new payee.
		this.setProperty("identification_number", o.getIdentification() == null ? "" : o.getIdentification().getNumber());
		this.setProperty("identification_type", o.getIdentification() == null ? "" : o.getIdentification().getType());
		this.setProperty("identification_country", o.getIdentification() == null ? "" : o.getIdentification().getCountry());

		// Also writes the phone fields, and must run before setDefaults, which overwrites
		// address_country for new payees.
		this.display(o.getAddress());

		this.setProperty("email", o.getEmail());

		// checkboxes
		this.setProperty("strict", String.valueOf(o.isStrict()));
		this.setProperty("batchEnabled", String.valueOf(o.isBatchEnabled()));
		this.setProperty("managed", String.valueOf(o.isManaged()));
		this.setProperty("deactivationDate", ConvertUtils.toEscape(o.getDeactivationDate()));

		this.setProperty("preferredPayAccount", display(o.getPreferredPayAccount()));

		this.setProperty("note", o.getNote());

		// Queries on every population, so the selection list reflects the stored correspondences.
		loadCorrespondences();
		// retrieve the correspondences records
		this.correspondenceRecords = new LinkedList<CorrespondenceRecord>();
		// Copied into a new list; fillCorrespondenceRecord and selectCorrespondence index into
		// this copy.
		if (o.getCorrespondenceRecords() != null)
			this.correspondenceRecords.addAll(o.getCorrespondenceRecords());

		// Runs after every field is written so the defaults replace the blanks set for an unsaved
		// payee.
		this.setDefaults();

		this.setActionTask(null);
	}

	/**
	 * Sets the defaults form property values to be displayed
	 * 
	 */
	@Override
	protected void setDefaults() {
		// Only unsaved payees get defaults; a stored payee shows its own values.
		if (!this.getDatabean().isPersistent()) {
			this.setProperty("identification_type", "Fiscale");
			this.setProperty("identification_country", "Haïti");
			this.setProperty("address_country", "Haïti");
		}
	}

	/**
	 * @param address
	 */
	protected void display(Address address) {
		this.setProperty("address_street", address == null ? "" : address.getStreet());
		this.setProperty("address_zone", address == null ? "" : address.getZone());
		this.setProperty("address_city", address == null ? "" : address.getCity());
		this.setProperty("address_country", address == null ? "" : address.getCountry());
		// Counts the three phone slots still to blank. Example: two phones fill phone_number0 and
		// phone_number1, len ends at 1, and the loop below blanks phone_number2. More than three
		// phones make len negative, so nothing is blanked.
		int len = 3;

		if (address != null && address.getPhones() != null && !address.getPhones().isEmpty()) {
			int i = 0;
			for (Phone p : address.getPhones()) {
				this.setProperty(MessageFormat.format("phone_number{0}", new Object[] { i }), p == null ? "" : p.getNumber());
				len--;
				i++;
			}
		}
		// we make sure the phone_number(s) get reset
		for (int j = 0; j < len; j++)
			this.setProperty(MessageFormat.format("phone_number{0}", new Object[] { 3 - len + j }), "");
	}

	/**
	 * Produces "number: description"; extractAccountNo relies on the colon to get the number back.
	 */
	protected static String display(Account acct) {
		return acct == null ? "" : acct.getNumber().concat(": ").concat(acct.getDescription());
	}

	/**
	 * This method loads the DATABEAN from the view-bean.
	 * 
	 * @param req
	 * @param messages
	 * @exception java.lang.Exception
	 */
	@Override
	public void populateModel(HttpServletRequest req, ActionMessages messages) throws Exception {

		logger.debug(">populateModel(): populating the payee object...");
		Payee o = (Payee) this.getDatabean();

		String tmp;
		// Each logChanges call runs before its setter so the old value is still readable.
		chgs = new StringBuilder(256);
		tmp = stripBlanks((String) getProperty("email"));
		ViewUtils.logChanges(o, tmp, o.getEmail(), "Email", chgs);
		o.setEmail(tmp);

		tmp = stripBlanks((String) getProperty("strict"));
		// Anything not read as true counts as false, matching the "false" written by reset.
		ViewUtils.logChanges(o, ConvertUtils.toBoolean(tmp, false), o.isStrict(), "Strict", chgs);
		o.setStrict(ConvertUtils.toBoolean(tmp, false));

		tmp = stripBlanks((String) getProperty("deactivationDate"));
		ViewUtils.logChanges(o, tmp, ConvertUtils.toEscape(o.getDeactivationDate()), "De-activation date", chgs);
		o.setDeactivationDate(ConvertUtils.toDate(tmp));

		tmp = stripBlanks((String) getProperty("managed"));
		ViewUtils.logChanges(o, ConvertUtils.toBoolean(tmp, false), o.isManaged(), "Managed", chgs);
		o.setManaged(ConvertUtils.toBoolean(tmp, false));

		tmp = stripBlanks((String) getProperty("batchEnabled"));
		ViewUtils.logChanges(o, ConvertUtils.toBoolean(tmp, false), o.isBatchEnabled(), "Batch enabled", chgs);
		o.setBatchEnabled(ConvertUtils.toBoolean(tmp, false));

		o.setPreferredPayAccount(fillAccount(o, o.getPreferredPayAccount(), "preferredPayAccount", req));

		fillIdentification(o, req);

		fillAddress(o, req);

		o.setNote(stripBlanks((String) this.getProperty("note")));

	}

	/**
	 * Assembles the Address and Phones objects from the form
	 * 
	 * @param payee
	 * @param req
	 */
	protected void fillAddress(Payee payee, HttpServletRequest req) {

		Address a = payee.getAddress();
		String before = "";
		String street, zone, city, country, phone_number0, phone_number1, phone_number2;

		street = stripBlanks((String) this.getProperty("address_street"));
		zone = stripBlanks((String) this.getProperty("address_zone"));
		city = stripBlanks((String) this.getProperty("address_city"));
		country = stripBlanks((String) this.getProperty("address_country"));
		phone_number0 = stripBlanks((String) this.getProperty("phone_number0"));
		phone_number1 = stripBlanks((String) this.getProperty("phone_number1"));
		phone_number2 = stripBlanks((String) this.getProperty("phone_number2"));

		// All three address lines and all three phones blank means the address is dropped; a
		// country alone does not keep it.
		if (isAllBlank(street, zone, city) && isAllBlank(phone_number0, phone_number1, phone_number2)) {
			if (payee.isPersistent() && a != null)
				payee.insertAuditTrail(req.getRemoteUser(), "audittrail.address.removed");
			payee.setAddress(null);
		} else {
			// The before image is taken before any setter so the modified check below compares old
			// and new text.
			if (a == null)
				a = new Address();
			else
				// keep the before image
				before = a.toString();

			a.setStreet(street);
			a.setZone(zone);
			a.setCity(city);
			a.setCountry(country);

			addPhones(payee, a, new String[] { phone_number0, phone_number1, phone_number2}, req);

			a.stampBean(req.getRemoteUser());
			a.setParentType(payee.getKeyType());

			// Only a new, non-empty address needs attaching; an existing one is already held by
			// the payee.
			if (!a.isPersistent() && !a.isEmpty()) {
				payee.setAddress(a);
			}

			// Audit entries are written only for a persistent payee; a new payee's first address
			// is not logged.
			if (payee.isPersistent() && a.isPersistent() && !ConvertUtils.isSame(before, a.toString())) {
				payee.insertAuditTrail(req.getRemoteUser(), "audittrail.address.modified");
			} else if (payee.isPersistent() && !a.isPersistent() && !a.isEmpty())
				payee.insertAuditTrail(req.getRemoteUser(), "audittrail.address.added");

		}
	}

	/**
	 * Updates the phones of the provided address from the form values
	 * 
	 * @param payee
	 * @param a
	 * @param p
	 * @param req
	 */
	protected static void addPhones(Payee payee, Address a, String[] p, HttpServletRequest req) {

		// p must hold exactly three entries, the form's phone_number0 to phone_number2.
		if (!(isAllBlank(p[0], p[1], p[2]))) {
			List<String> phones1 = new ArrayList<String>();
			if (!isBlank(p[0]))
				phones1.add(p[0]);
			if (!isBlank(p[1]))
				phones1.add(p[1]);
			if (!isBlank(p[2]))
				phones1.add(p[2]);
			// now we have fetched the phones from the form to a List
			final List<Phone> phones2 = new ArrayList<Phone>();
			// Form numbers already on the address are struck from phones1, and existing phones
			// missing from the form go to phones2 for reuse or removal. Example: address A, B, C
			// with form A, D gives phones1 [D] and phones2 [B, C].
			if (a.getPhones() != null && !a.getPhones().isEmpty()) {
				for (Phone p2 : a.getPhones()) {
					if (phones1.contains(p2.getNumber())) {
						// phone already exist, so do nothing!
						phones1.remove(p2.getNumber());
					} else
						// number no longer in the form...so it can be reused or removed
						phones2.add(p2);
				}
			}
			if (!phones1.isEmpty()) {
				if (!phones2.isEmpty()) {
					// must be update
					String[] pA1 = phones1.toArray(new String[3]);
					Phone[] pA2 = phones2.toArray(new Phone[3]);
					int j = 0;
					// Existing Phone objects are renumbered in order rather than replaced. In the
					// example, B becomes D and C is then removed below.
					for (int i = 0; i < phones2.size() && i < phones1.size(); i++) {
						Phone p2 = pA2[i];
						p2.setNumber(pA1[i]);
						p2.stampBean(req.getRemoteUser());
						p2.setParentType(a.getKeyType());
						a.stampBean(req.getRemoteUser());
						j++;
					}
					// Existing phones left without a new number are dropped from the address.
					if (j < phones2.size())
						for (int i = j; i < phones2.size(); i++) {
							a.getPhones().remove(pA2[i]);
						}
					// New numbers left without an existing Phone object are added as new phones.
					for (int i = j; i < phones1.size(); i++) {
						Phone p3 = new Phone();
						p3.setNumber(pA1[i]);
						p3.setParentType(a.getKeyType());
						p3.stampBean(req.getRemoteUser());
						a.insertPhone(p3);
						a.stampBean(req.getRemoteUser());
					}
				} else {
					// must be new
					for (String number : phones1) {
						Phone p2 = new Phone();
						p2.setNumber(number);
						p2.setParentType(a.getKeyType());
						p2.stampBean(req.getRemoteUser());
						p2.setParentType(a.getKeyType());
						a.insertPhone(p2);
						a.stampBean(req.getRemoteUser());
					}
				}
			} else if (!phones2.isEmpty()) {
				// the request has no more phones to be added. Therefore...
				// remove
				for (Phone p2 : phones2) {
					a.getPhones().remove(p2);
				}
				a.stampBean(req.getRemoteUser());
			}
		} else if (payee.isPersistent() && a != null && a.getPhones() != null) {
			// this means we got request to remove all the phones from address
			a.getPhones().clear();
		}
	}

	protected static boolean isAllBlank(String s1, String s2, String s3) {
		return isBlank(s1) && isBlank(s2) && isBlank(s3);
	}

	/**
	 * Assembles the Identification object from the form
	 * 
	 * @param payee
	 * @param req
	 * @exception java.lang.Exception
	 */
	@SuppressWarnings("null")
	protected void fillIdentification(Payee payee, HttpServletRequest req) throws Exception {

		Identification id = payee.getIdentification();
		String number, country, type;
		number = stripBlanks((String) this.getProperty("identification_number"));
		country = stripBlanks((String) this.getProperty("identification_country"));
		type = stripBlanks((String) this.getProperty("identification_type"));

		if (!isBlank(number)) {
			// Rewrites the identification only for a new payee, a missing identification, or when
			// number, country or type differ. An untouched form therefore adds no stamp or audit
			// entry.
			if (!payee.isPersistent() || id == null || !ConvertUtils.isSame(number, id.getNumber()) || !ConvertUtils.isSame(country, id.getCountry()) || !ConvertUtils.isSame(type, id.getType())) {
				if (id == null)
					id = new Identification();
				StringBuilder sb = null;
				// Changes are noted only for a stored identification; a new one has no old values
				// to compare.
				if (id.isPersistent()) {
					sb = new StringBuilder(128);
					ViewUtils.logChanges(payee, number, id.getNumber(), "Number", sb);
					ViewUtils.logChanges(payee, country, id.getCountry(), "Country", sb);
					ViewUtils.logChanges(payee, type, id.getType(), "Type", sb);
				}

				id.setNumber(number);
				id.setCountry(country);
				id.setType(type);
				id.stampBean(req.getRemoteUser());

				// sb stays null for a new identification, so no modified entry is written then.
				if (payee.isPersistent() && sb != null && sb.length() > 1)
					payee.insertAuditTrail(req.getRemoteUser(), "audittrail.id.modified", sb.toString());

				payee.setIdentification(id);
			}
		} else if (payee.isPersistent() && id != null) {
			// A blank number on a stored payee removes the identification; on a new payee any
			// existing one is kept.
			payee.insertAuditTrail(req.getRemoteUser(), "audittrail.id.removed", id.getNumber());
			payee.setIdentification(null);
		}
	}

	protected Account fillAccount(Payee payee, Account a, String propName, HttpServletRequest req) throws Exception {
		Account account = null;
		String sa = stripBlanks((String) this.getProperty(propName));
		if (!isBlank(sa)) {
			try {
				// The same number before the colon keeps the current Account object and writes no
				// audit entry.
				if (payee.isPersistent() && a != null && a.getNumber().equals(extractAccountNo(sa))) {
					// keep the account as is
					account = a;
				} else {
					account = ViewUtils.loadAccount(sa, getDAO());
					// For a new payee no audit entry is written, only the account assigned.
					if (payee.isPersistent() && a != null)
						payee.insertAuditTrail(req.getRemoteUser(), "audittrail." + propName + ".changed", a.getNumber().concat("--> ").concat(account.getNumber()));
					else if (payee.isPersistent())
						payee.insertAuditTrail(req.getRemoteUser(), "audittrail." + propName + ".added", account.getNumber());

				}
			} catch (NumberFormatException ex) {
				logger.error("populateAccounts() NFE converting type of account key", ex);
				// Wrapped so callers see a checked Exception carrying the original cause.
				throw new Exception("populateAccounts(): key conversion failed", ex);
			}
		} else {// flag to kill it
			if (payee.isPersistent() && a != null) {
				payee.insertAuditTrail(req.getRemoteUser(), "audittrail." + propName + ".removed", a.getNumber());
			}
		}
		// Null when the field is blank, which clears the preferred account.
		return account;
	}

	protected static String extractAccountNo(String acntKey) {
		// Takes the text before the first colon, e.g. "1020: Savings" gives "1020". A value with
		// no colon makes substring throw.
		return acntKey.substring(0, acntKey.indexOf(':')).trim();
	}

	/**
	 * Checks for activation validation
	 */
	public ActionMessages validateActivation() {
		return new ActionMessages();
	}

	/**
	 * Checks for user HTML input validation to be performed on views
	 * 
	 * @param mapping
	 * @param request
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		// A strict payee must have a preferred pay account.
		if (ConvertUtils.toBoolean(this.getProperty("strict"), false) && isBlank((String) this.getProperty("preferredPayAccount"))) {
			errors.add("property(preferredPayAccount)", new ActionMessage("error.required"));
		}

		return errors;
	}

	/**
	 * Fills a new/update Correspondence record from the Request values
	 * 
	 * @param req
	 * @param messages
	 * @return CorrespondenceRecord object
	 */
	public CorrespondenceRecord fillCorrespondenceRecord(HttpServletRequest req, ActionMessages messages) {

		// retrieve the current payee
		Payee emp = (Payee) this.getDatabean();
		// check for provided index (no value means this is a new entry)
		String sindex = stripBlanks((String) getProperty("cr_index"));
		// -1 marks a new record; any non-blank cr_index must parse as an int or parseInt throws.
		int index = -1;
		if (!isBlank(sindex))// we have a parsable index
			index = Integer.parseInt(sindex);
		logger.debug(">>>-- Index=".concat(String.valueOf(index)));
		String strDateSigned = stripBlanks((String) this.getProperty("correspondence_signedDate"));
		Date dateSigned = null;
		// A malformed date is reported and dateSigned stays null.
		if (!isBlank(strDateSigned) && !strDateSigned.matches(ConvertUtils.DATE_REGEX)) {
			messages.add("property(correspondence_signedDate)error", new ActionMessage("error.field.format"));
		} else if (!isBlank(strDateSigned))
			// convert String to Date
			dateSigned = ConvertUtils.toDate(strDateSigned);

		String memo = stripBlanks((String) getProperty("correspondence_memo"));
		ValidatorHelper.validateCrossSiteScripting(messages, memo, "property(correspondence_memo)error", true);

		// check if we have a selected Correspondence
		String strSelected = stripBlanks((String) getProperty("correspondence_selected"));
		// A selection is required only for a new record; an edited one may keep its
		// correspondence.
		if (index < 0 && (isBlank(strSelected) || !strSelected.matches("[0-9]*"))) {
			// indicate that a correspondence must be provided
			messages.add("property(correspondence_selected)error", new ActionMessage("error.required"));
		}
		CorrespondenceRecord record = null;
		// Any earlier message skips all changes, leaving the record and the payee untouched.
		if (messages.isEmpty()) {
			// retrieve a record from the list
			if (index > -1 && this.correspondenceRecords != null && !this.correspondenceRecords.isEmpty())
				record = this.correspondenceRecords.get(index);
			// since the Correspondence passed can be null or empty...
			Long cid = null;
			// Only a new record's selection was checked as digits; a non-numeric selection on an
			// existing record makes Long.valueOf throw.
			if (!isBlank(strSelected))
				cid = Long.valueOf(strSelected);

			// The correspondence provided is different from that found in
			// the record
			if (!isBlank(strSelected) && (record == null || !cid.equals(record.getCorrespondence().getKey()))) {
				// retrieve the correspondence
				DAOProxy proxy = getDAO(Correspondence.class);
				// Reached for a new selection or one differing from the record's; either way an
				// audit entry follows.
				Correspondence crspnc = (Correspondence) proxy.load(cid);
				// check for data access
				if (proxy.hasError()) {
					// A load error is reported and the record stays as it was.
					messages.add("property(correspondence_selected)error", new ActionMessage(proxy.getErrorKey()));
				} else if (record == null) {
					// add a new Correspondence
					record = new CorrespondenceRecord(crspnc, req.getRemoteUser());
					emp.insertAuditTrail(req.getRemoteUser(), "audittrail.hr.correspondence.added", crspnc.getDescription());
				} else {
					// log the change of correspondence
					emp.insertAuditTrail(req.getRemoteUser(), "audittrail.hr.correspondence.modified",
							record.getCorrespondence().getDescription().concat("-->").concat(crspnc.getDescription()));
					// change the correspondence
					record.setCorrespondence(crspnc);
				}
			}
		}

		// Checked again because the correspondence load above can add a message.
		if (messages.isEmpty()) {
			// we can now start filling other Correspondence values

			if (index > -1) {
				// The audit entries compare against the record's current values, so they must run
				// before the setters below.
				String correspondence = record.getCorrespondence().getDescription();
				if (dateSigned == null && record.getSignedDate() != null)
					// removing the date signed
					emp.insertAuditTrail(req.getRemoteUser(), "audittrail.hr.correspondence.modified",
							MessageFormat.format("[{0}] Date signé: enlevé {1}", new Object[] { correspondence, ConvertUtils.toEscape(record.getSignedDate()) }));
				else if (dateSigned != null && record.getSignedDate() == null)
					// adding a new date signed
					emp.insertAuditTrail(req.getRemoteUser(), "audittrail.hr.correspondence.modified",
							MessageFormat.format("[{0}] Date signé: --> {1}", new Object[] { correspondence, strDateSigned }));

				else if (dateSigned != null && record.getSignedDate() != null && !ConvertUtils.isSame(dateSigned, record.getSignedDate()))
					// changing the date signed
					emp.insertAuditTrail(req.getRemoteUser(), "audittrail.hr.correspondence.modified",
							MessageFormat.format("[{0}] Date signé: {1} --> {2}", new Object[] { correspondence, ConvertUtils.toEscape(record.getSignedDate()), strDateSigned }));

				if (memo == null && record.getMemo() != null)
					emp.insertAuditTrail(req.getRemoteUser(), "audittrail.hr.correspondence.modified",
							MessageFormat.format("[{0}] Memo: enlevé {1}", new Object[] { correspondence, record.getMemo() }));
				else if (memo != null && record.getMemo() == null)
					// adding a new memo
					emp.insertAuditTrail(req.getRemoteUser(), "audittrail.hr.correspondence.modified", MessageFormat.format("[{0}] Memo: --> {1}", new Object[] { correspondence, memo }));
				else if (memo != null && record.getMemo() != null && !ConvertUtils.isSame(memo, record.getMemo()))
					// changing the memo
					emp.insertAuditTrail(req.getRemoteUser(), "audittrail.hr.correspondence.modified",
							MessageFormat.format("[{0}] Memo: {1} --> {2}", new Object[] { correspondence, record.getMemo(), memo }));
			}
			record.setSignedDate(dateSigned);
			// signed follows signedDate, so a null date also clears the flag.
			record.setSigned(record.getSignedDate() != null);

			record.setMemo(memo);
			// Only new records are inserted into the payee; an edited one is already referenced
			// there.
			if (index < 0)
				emp.insert(record);
			// The inputs are cleared only on success, so a failed submit keeps what the user
			// typed.
			this.setProperty("correspondence_signedDate", "");
			this.setProperty("correspondence_selected", "");
			this.setProperty("correspondence_memo", "");
		}
		LoggerUtils.debugMessages(messages, logger);

		// Null when validation failed; otherwise the new or updated record.
		return record;
	}

	/**
	 * Assembles the String version {displayable} for the selected
	 * CorrespondenceRecord object
	 * 
	 * @param index
	 */
	public String selectCorrespondence(int index) {

		// Output is eight '~'-separated fields: index, key, description, signed date, memo, user,
		// datestamp, then EXT or INT. With no records it is an empty string.
		StringBuilder sb = new StringBuilder(512);
		if (this.correspondenceRecords != null && !this.correspondenceRecords.isEmpty()) {
			CorrespondenceRecord record = this.correspondenceRecords.get(index);
			final int C = '~';
			sb.append(index).append((char) C);
			sb.append(record.getCorrespondence().getKey()).append((char) C);
			sb.append(record.getCorrespondence().getDescription()).append((char) C);
			sb.append(record.getSignedDateFormatted()).append((char) C);
			// Side effect: a blank memo on the record itself is replaced by the correspondence's
			// unregistered expression stubs.
			if (isBlank(record.getMemo()))
				// set the automatic memo if any!
				record.setMemo(record.getCorrespondence().getUnregisteredExpressionStubs());
			sb.append(record.getMemo()).append((char) C);
			sb.append(record.getUserstamp()).append((char) C);
			sb.append(record.getDatestampFormatted()).append((char) C);
			sb.append(record.isExternal() ? "EXT" : "INT");
		}
		return sb.toString();
	}

	/**
	 * Gets the un-registered expression stubs for the specified Correspondence.
	 * 
	 * @param cid
	 */
	public String getUnregisteredCorrespondenceExpressionStubs(long cid) {
		Correspondence c = (Correspondence) getDAO(Correspondence.class).load(Long.valueOf(cid));
		return c.getUnregisteredExpressionStubs();
	}

	/**
	 * Builds a Correspondence object after assigning values to each of its
	 * embedded expressions (data)
	 * 
	 * @param req
	 * @param messages
	 */
	public Correspondence getValuedCorrespondence(HttpServletRequest req, ActionMessages messages) {
		// retrieve the record index to be compiled
		String sindex = stripBlanks((String) getProperty("cr_index"));
		// No cr_index means no record is selected; null is returned without any message.
		if (isBlank(sindex))
			// not found!
			return null;
		// we have a parsable index
		int index = Integer.parseInt(sindex);
		CorrespondenceRecord record = null;
		if (this.correspondenceRecords != null && !this.correspondenceRecords.isEmpty())
			record = this.correspondenceRecords.get(index);
		DAOProxy proxy = null;
		if (record.getCorrespondence() != null) {
			// reload the correspondence
			proxy = getDAO(Correspondence.class);
			// Reloaded so the stored version is used rather than the one held since population.
			Correspondence b = (Correspondence) proxy.load(record.getCorrespondence().getKey());
			if (proxy.hasError()) {
				messages.add("formError", new ActionMessage(proxy.getErrorKey()));
			} else if (b == null) {
				messages.add("formError", new ActionMessage(MessageFormat.format("The Correspondence [{0}] could not be loaded", new Object[] { record
						.getCorrespondence().getDescription() }), false));
			} else
				// override the existing Correspondence
				record.setCorrespondence(b);
		} else {
			messages.add("formError", new ActionMessage(MessageFormat.format("The Correspondence record at index [{0}] could not be loaded", new Object[] { sindex }), false));
		}
		Correspondence correspondence = null;
		Map<String, String> map;
		// Skipped when any message is present, including one added before this call.
		if (messages.isEmpty() && record.getCorrespondence() != null) {

			// the Correspondence to be processed:
			correspondence = (Correspondence) record.getCorrespondence().replica(null);

			// Insertion order is kept: memo parameters first, then putDgParams, putDaParams and
			// putCpParams. A later put of an existing key replaces its value but keeps its
			// position.
			map = new LinkedHashMap<String, String>();

			CorrespondenceVB.putCustomParams(record.getMemo(), map);

			// use the super-class method
			proxy = getDAO();
			CorrespondenceVB.putDgParams(map, proxy, messages);

			CorrespondenceVB.putDaParams(map, proxy, messages);

			CorrespondenceVB.putCpParams(map, proxy, messages);

			// fillCorrespondence gets the object returned by replica, not the record's own
			// correspondence.
			fillCorrespondence(correspondence, map);
		}
		LoggerUtils.debugMessages(messages, logger);

		return correspondence;
	}

	/**
	 * Subclasses fill the correspondence's expressions from the parameter map.
	 */
	protected abstract void fillCorrespondence(Correspondence correspondence, Map<String, String> map);
}
