/*
 * Struts form bean that moves an inventory asset between its persistent databean and the string
 * properties of an edit form. populateView copies the asset's fields, part key and location key
 * into the form. validate checks the submitted strings. populateModel parses them back onto the
 * asset, collecting a text audit of changed fields, then resolves part, location and department
 * through the DAO. getParts and getLocations fill the option lists and also keep the raw query
 * results in fields that validate later searches, so on a given instance they should run before
 * validate for a new asset to pass.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.inventory.Asset;
import biz.raldanix.inventory.part.Location;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

public class InvVBAsset extends Viewbean {
	protected static Log logger = LogFactory.getLog(InvVBAsset.class);

	private Long partKey;
	/**
	 * Raw Part objects from the last getParts call, kept so validate can look up partKey when the
	 * asset has no part yet; null until getParts has run on this instance.
	 */
	private Collection parts;

	private Long locationKey;
	/**
	 * Raw Location objects from the last getLocations call, used by validate the same way as
	 * parts; null until getLocations has run.
	 */
	private Collection locations;

	/**
	 * Hands the Asset class name to the Viewbean superclass and names auditTrails as a lazy
	 * member.
	 */
	public InvVBAsset() {
		super("biz.raldanix.inventory.Asset");
		setLazyMembers(new String[] { "auditTrails" });
	}

	/**
	 * Maps the five operation names to their permission keys; a fresh map is built on every call.
	 */
	public Map<String, String> getSecurityMap() {
		Map map = new HashMap();
		map.put("create", "security.inventory.asset.create");
		map.put("read", "security.inventory.asset.read");
		map.put("update", "security.inventory.asset.update");
		map.put("delete", "security.inventory.asset.delete");
		map.put("incinerate",
				"security.inventory.asset.incinerate");
		return map;
	}

	public void setBean(Asset bean) {
		setDatabean(bean);
	}

	public Asset getBean() {
		return (Asset) getDatabean();
	}

	/**
	 * Returns null rather than failing when no databean has been set.
	 */
	public String getBeanDescription() {
		Asset bean = getBean();
		return bean == null ? null : bean.toString();
	}

	/** ***************** DEPENDENTS ****************** */

	public Long getPartKey() {
		return partKey;
	}

	public void setPartKey(Long partKey) {
		this.partKey = partKey;
	}

	public Long getLocationKey() {
		return locationKey;
	}

	public void setLocationKey(Long locationKey) {
		this.locationKey = locationKey;
	}

	/**
	 * Each call queries every Part through the DAO, stores the raw collection in the parts field,
	 * and returns label/value pairs of toString and key string, sorted by
	 * LabelValueBeanComparator. The local list shadows the field, so callers get the option list
	 * while the field keeps the Part objects. A null query result yields an empty list.
	 */
	public Collection getParts() {
		List parts = new ArrayList();
		logger.debug("getParts(): getting all registered parts");
		DAOProxy dao = getDAO();
		// The DAO's target class is set right before getObjects because the same proxy is pointed
		// at Part, Location and Department in different methods.
		dao.setJbClass(Part.class);
		this.parts = dao.getObjects();
		if (this.parts != null) {
			Iterator i = this.parts.iterator();
			Part part;
			while (i.hasNext()) {
				part = (Part) i.next();
				parts.add(new LabelValueBean(part.toString(), part.getKey()
						.toString()));
			}
			if (!parts.isEmpty()) {
				Collections.sort(parts, new LabelValueBeanComparator());
			}
		}
		return parts;
	}

	/**
	 * Same steps as getParts, for storage locations: re-queries each call, keeps the raw Location
	 * objects in the locations field and returns sorted label/value pairs of toString and key.
	 */
	public List getLocations() {
		List locations = new ArrayList();
		logger.debug("getLocations(): getting all registered storage locations");
		DAOProxy dao = getDAO();
		dao.setJbClass(Location.class);
		this.locations = dao.getObjects();
		if (this.locations != null) {
			Iterator i = this.locations.iterator();
			Location loc;
			while (i.hasNext()) {
				loc = (Location) i.next();
				locations.add(new LabelValueBean(loc.toString(), loc.getKey()
						.toString()));
			}
			if (!locations.isEmpty()) {
				Collections.sort(locations, new LabelValueBeanComparator());
			}
		}
		return locations;
	}

	/**
	 * An amortized asset is offered only its current department, so the form cannot move it; any
	 * other asset gets every active department. Requires a databean, and for an amortized asset a
	 * non-null department, since oDept is dereferenced directly.
	 */
	public List<LabelValueBean> getDepartments() {
		List<LabelValueBean> ret = new ArrayList();
		if (getBean().isAmortized()) {
			Department oDept = getBean().getDepartment();
			ret = new ArrayList();
			ret.add(new LabelValueBean(oDept.toString(), oDept.getKey()
					.toString()));
		} else {
			ret = getAllDepartments();
		}
		return ret;
	}

	/**
	 * Builds a query over Department selecting key, name, city and region for rows that are active
	 * and not deleted, and turns each row into a label from Department.display(name, city, null)
	 * with the key as value. Any exception is logged and swallowed, so the caller receives
	 * whatever rows were added before it, possibly an empty list.
	 */
	public List<LabelValueBean> getAllDepartments() {
		List<LabelValueBean> results = new ArrayList();
		try {

			logger.debug("getting all departments without a parent");
			DAOProxy dao = getDAO();
			dao.setJbClass(Department.class);
			StringBuilder b = new StringBuilder(512);
			b.append("SELECT DISTINCT BEAN.key,");
			b.append(" BEAN.name,");
			b.append(" BEAN.city,");
			b.append(" BEAN.region");
			// The FROM clause names the entity by its fully qualified class name, aliased BEAN to
			// match the select list.
			b.append("   FROM ").append(Department.class.getName()).append(
					" as BEAN");
			b.append("   WHERE BEAN.active=true");
			b.append("     AND BEAN.deleted=false ");

			String sQuery = b.toString();
			logger.debug("getDepartments(): loading databeans based on query params");
			// No parameters are bound because the query has no placeholders.
			Collection departments = dao.getObjects(sQuery, null,
					(String[]) null);
			if (departments != null) {
				Iterator it = departments.iterator();
				while (it.hasNext()) {
					// Each row is an Object array in select order: index 0 is the key, 1 the name,
					// 2 the city, 3 the region.
					Object[] values = (Object[]) it.next();
					results.add(new LabelValueBean(Department.display(
							(String) values[1], (String) values[2], null),
							values[0].toString()));
				}
				Collections.sort(results, new LabelValueBeanComparator());
			}
		} catch (Exception e) {
			logger.error("getDepartments(): ERROR", e);
		}
		return results;
	}

	/**
	 * Returns the fields a search form may filter on. Each label is a localized message; each
	 * value is a BEAN property path with a type hint in brackets, such as BEAN.cost.amount[double]
	 * or BEAN.amortized[boolean], which tells the search code how to parse and compare the input.
	 */
	public List getSearchFields() {
		// i18n is nulled before each loadResources call. The asset and part labels below are read
		// from resources.Inventory; the last four labels come from the bundle loadResources picks
		// when given no name.
		this.i18n = null;
		loadResources("resources.Inventory");
		Locale locale = getLocale();
		List ret = new ArrayList();
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.part.number"),
				"BEAN.part.partNumber[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.part.description"),
				"BEAN.part.description[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.asset.locationOfUse"),
				"BEAN.locationOfUse.description[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.description"),
				"BEAN.description[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.color"), "BEAN.color[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.serialNumber"),
				"BEAN.serialNumber[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.asset.assetTag"), "BEAN.assetTag[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.barcode"), "BEAN.barcode[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.asset.placedInServiceBy"),
				"BEAN.placedInServiceBy[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.asset.amortized"), "BEAN.amortized[boolean]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.typeOfGood.amortizationDuration"),
				"BEAN.amortizationDuration[integer]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.typeOfGood.amortizationYearlyRate"),
				"BEAN.amortizationYearlyRate[float]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.typeOfGood.amortizationRule"),
				"BEAN.amortizationRule[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.modelYear"), "BEAN.modelYear[integer]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.asset.dateInService"), "BEAN.dateInService[date]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.unitCost"), "BEAN.cost.amount[double]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.inventory.unitCost.currencyCode"),
				"BEAN.cost.currencyCode[string-uppercase]"));
		// Switches bundles for the generic created and modified audit columns, whose keys live
		// outside the inventory bundle.
		this.i18n = null;
		loadResources();
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.field.createdDate"), "BEAN.createdDate[date]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.field.modifiedDate"), "BEAN.datestamp[date]"));
		ret.add(new LabelValueBean(this.i18n.getMessage(locale,
				"form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
		return ret;
	}

	/**
	 * A null bean resets the form through initialize. Otherwise the asset becomes the databean,
	 * part and location keys are copied into their fields (null when absent), and every other
	 * field is written as a form string. Numbers go through String.valueOf, so an unset year shows
	 * as "0". Each Money is split into a currency code and an amount string, with both set to ""
	 * when absent, so validate and populateModel see matching pairs.
	 */
	public void populateView(Databean bean, HttpServletRequest req)
			throws Exception {
		if (bean == null) {
			initialize();
		} else {
			Asset loadedBean = null;
			setDatabean(bean);
			loadedBean = getBean();
			if (loadedBean.getPart() == null) {
				this.partKey = null;
			} else {
				this.partKey = loadedBean.getPart().getKey();
			}
			if (loadedBean.getLocationOfUse() == null) {
				this.locationKey = null;
			} else {
				this.locationKey = loadedBean.getLocationOfUse().getKey();
			}
			setProperty("description", loadedBean.getDescription());
			setProperty("color", loadedBean.getColor());
			setProperty("serialNumber", loadedBean.getSerialNumber());
			setProperty("placedInServiceBy", loadedBean.getPlacedInServiceBy());
			setProperty("amortizationRule", loadedBean.getAmortizationRule());
			setProperty("modelYear", String.valueOf(loadedBean.getModelYear()));
			setProperty("amortizationDuration", String.valueOf(loadedBean
					.getAmortizationDuration()));
			setProperty("amortizationYearsRemaining", String.valueOf(loadedBean
					.getAmortizationYearsRemaining()));
			// The rate is shown as a percent string; populateModel and validate read it back with
			// ViewUtils.percentValue.
			setProperty("amortizationYearlyRate", ViewUtils
					.percentString(loadedBean.getAmortizationYearlyRate()));
			setProperty("dateInService", ConvertUtils.toEscape(loadedBean
					.getDateInService()));
			setProperty("barcode", loadedBean.getBarcode());
			setProperty("assetTag", loadedBean.getAssetTagText());
			if (loadedBean.getCost() != null) {
				setProperty("costCurrencyCode", loadedBean.getCost()
						.getCurrencyCode());
				setProperty("cost", loadedBean.getCost().amountAsString());
			} else {
				setProperty("costCurrencyCode", "");
				setProperty("cost", "");
			}
			if (loadedBean.getCurrentValue() != null) {
				setProperty("currentValueCurrencyCode", loadedBean
						.getCurrentValue().getCurrencyCode());
				setProperty("currentValue", loadedBean.getCurrentValue()
						.amountAsString());
			} else {
				setProperty("currentValueCurrencyCode", "");
				setProperty("currentValue", "");
			}
			setProperty("note", loadedBean.getNote());
			// Department is sent as its key string, or "" for none, which fillDepartment treats as
			// clearing it.
			setProperty("department",
					loadedBean.getDepartment() == null ? "" : loadedBean
							.getDepartment().getKey().toString());
		}
	}

	/**
	 * Copies the validated form strings onto the current asset; a databean must already be set.
	 * Each text field is blank-stripped, compared with the old value by ViewUtils.logChanges
	 * (which appends to auditTrailDetails), then assigned. Parse failures are still rethrown as
	 * plain Exceptions. After the scalar fields, an audit entry is written for persistent assets,
	 * and only then are part, location and department resolved.
	 */
	public void populateModel(HttpServletRequest req, ActionMessages errors)
			throws Exception {
		Asset loadedBean = getBean();

		String sVal;
		// Collects change descriptions across all fields; the labels passed with each change are
		// the French field names shown in the audit trail.
		StringBuilder auditTrailDetails = new StringBuilder(256);
		sVal = stripBlanks((String) getProperty("description"));
		ViewUtils.logChanges(loadedBean, sVal, loadedBean.getDescription(),
				"Description", auditTrailDetails);
		loadedBean.setDescription(sVal);

		sVal = stripBlanks((String) getProperty("color"));
		ViewUtils.logChanges(loadedBean, sVal, loadedBean.getColor(),
				"Couleur", auditTrailDetails);
		loadedBean.setColor(sVal);

		sVal = stripBlanks((String) getProperty("serialNumber"));
		ViewUtils.logChanges(loadedBean, sVal, loadedBean.getSerialNumber(),
				"Sàrie", auditTrailDetails);
		loadedBean.setSerialNumber(sVal);

		sVal = stripBlanks((String) getProperty("placedInServiceBy"));
		ViewUtils.logChanges(loadedBean, sVal, loadedBean
				.getPlacedInServiceBy(), "En service par", auditTrailDetails);
		loadedBean.setPlacedInServiceBy(sVal);

		sVal = stripBlanks((String) getProperty("amortizationRule"));
		ViewUtils.logChanges(loadedBean, sVal, loadedBean.getAmortizationRule(),
				"Règles", auditTrailDetails);
		loadedBean.setAmortizationRule(sVal);

		sVal = stripBlanks((String) getProperty("assetTag"));
		ViewUtils.logChanges(loadedBean, sVal, loadedBean.getAssetTag(),
				"Étiquette", auditTrailDetails);
		loadedBean.setAssetTag(sVal);

		// The old date is formatted as yyyy-MM-dd so the comparison is between two strings in the
		// form the user typed.
		sVal = stripBlanks((String) getProperty("dateInService"));
		ViewUtils.logChanges(loadedBean, sVal, ConvertUtils.dateToString(
				loadedBean.getDateInService(), "yyyy-MM-dd"),
				"Date en service", auditTrailDetails);
		loadedBean.setDateInService(ConvertUtils.toDate(sVal));

		/** populating the cost */
		Money mVal = null;
		logger.debug(">populateModel(): populating the cost...");
		// A cost is stored only when both amount and currency are non-blank. Commas are stripped
		// as thousands separators, so "1,250.50" parses to 1250.5. An amount of exactly zero gives
		// a null Money, so entering "0" clears the cost; the change is logged and set only when
		// ConvertUtils.isSame says the value differs.
		if (!isBlank((String) getProperty("cost"))
				&& !isBlank((String) getProperty("costCurrencyCode"))) {
			String sCurrCode = (String) getProperty("costCurrencyCode");
			try {
				double value = Double.parseDouble(((String) getProperty("cost")).replaceAll(",", ""));
				mVal = null;
				if (Double.compare(value, 0.0) != 0) {
					mVal = new Money(value, sCurrCode);
				}
				if (!ConvertUtils.isSame(mVal, loadedBean.getCost())) {
					ViewUtils.logChanges(loadedBean, mVal, loadedBean.getCost(),
							"Coût", auditTrailDetails);
					loadedBean.setCost(mVal);
				}
			} catch (NumberFormatException nfe) {
				logger.error("Error converting the cost", nfe);
				throw new Exception("Error converting the cost", nfe);
			}
		} else {
			// A blank amount or currency clears the cost; removal is logged only for a saved asset
			// that had a cost, since a new asset has nothing to audit.
			if (loadedBean.isPersistent() && loadedBean.getCost() != null) {
				ViewUtils.logChanges(loadedBean, null, loadedBean.getCost(),
						"Coût", auditTrailDetails);
			}
			loadedBean.setCost(null);
		}

		/** populating the current value */
		logger.debug(">populateModel(): populating the current value...");
		// Current value follows the same rules as cost: commas stripped, zero clears it, and it is
		// logged only when different.
		if (!isBlank((String) getProperty("currentValue"))
				&& !isBlank((String) getProperty("currentValueCurrencyCode"))) {
			String sCurrCode = (String) getProperty("currentValueCurrencyCode");
			try {
				double value = Double.parseDouble(((String) getProperty("currentValue")).replaceAll(",", ""));
				mVal = null;
				if (Double.compare(value, 0.0) != 0) {
					mVal = new Money(value, sCurrCode);
				}
				if (!ConvertUtils.isSame(mVal, loadedBean.getCurrentValue())) {
					ViewUtils.logChanges(loadedBean, mVal, loadedBean
							.getCurrentValue(), "Actuel", auditTrailDetails);
					loadedBean.setCurrentValue(mVal);
				}
			} catch (NumberFormatException nfe) {
				logger.error("Error converting the currentValue", nfe);
				throw new Exception("Error converting the currentValue", nfe);
			}
		} else {
			if (loadedBean.isPersistent()
					&& loadedBean.getCurrentValue() != null) {
				ViewUtils.logChanges(loadedBean, null, loadedBean
						.getCurrentValue(), "Actuel", auditTrailDetails);
			}
			loadedBean.setCurrentValue(null);
		}

		logger.debug(">populateModel(): populating continue...");
		// iVal is reused for each integer field; its starting -1 is always overwritten before use.
		int iVal = -1;
		// A blank year stores 0; a non-numeric year aborts populateModel with an Exception
		// wrapping the parse error.
		if (!isBlank((String) getProperty("modelYear"))) {
			try {
				iVal = Integer.parseInt((String) getProperty("modelYear"));
				ViewUtils.logChanges(loadedBean, iVal, loadedBean
						.getModelYear(), "Anneé", auditTrailDetails);
				loadedBean.setModelYear(iVal);
			} catch (NumberFormatException nfe) {
				logger.error("Error converting the modelYear", nfe);
				throw new Exception("Error converting the modelYear", nfe);
			}
		} else {
			// Clearing is logged only for saved assets whose old year was positive, so 0 to 0
			// leaves no audit line.
			if (loadedBean.isPersistent() && loadedBean.getModelYear() > 0) {
				ViewUtils.logChanges(loadedBean, 0,
						loadedBean.getModelYear(), "Anneé", auditTrailDetails);
			}
			loadedBean.setModelYear(0);
		}

		// Duration, yearly rate and years remaining repeat the model-year pattern: parse when
		// present, otherwise store zero and log the removal only for a saved asset with a positive
		// old value.
		if (!isBlank((String) getProperty("amortizationDuration"))) {
			try {
				iVal = Integer
						.parseInt((String) getProperty("amortizationDuration"));
				ViewUtils.logChanges(loadedBean, iVal, loadedBean
						.getAmortizationDuration(), "Duré", auditTrailDetails);
				loadedBean.setAmortizationDuration(iVal);
			} catch (NumberFormatException nfe) {
				logger.error("Error converting the amortizationDuration", nfe);
				throw new Exception(
						"Error converting the amortizationDuration", nfe);
			}
		} else {
			if (loadedBean.isPersistent()
					&& loadedBean.getAmortizationDuration() > 0) {
				ViewUtils.logChanges(loadedBean, 0, loadedBean
						.getAmortizationDuration(), "Duré", auditTrailDetails);
			}
			loadedBean.setAmortizationDuration(0);
		}

		if (!isBlank((String) getProperty("amortizationYearlyRate"))) {
			try {
				// The form holds the rate as a percent string; percentValue turns it into the
				// float the asset stores, which validate expects to lie between 0 and 1.
				float fVal = ViewUtils
						.percentValue((String) getProperty("amortizationYearlyRate"));
				ViewUtils.logChanges(loadedBean, fVal, loadedBean
						.getAmortizationYearlyRate(), "Taux", auditTrailDetails);
				loadedBean.setAmortizationYearlyRate(fVal);
			} catch (NumberFormatException nfe) {
				logger.error("Error converting the amortizationYearlyRate", nfe);
				throw new Exception(
						"Error converting the amortizationYearlyRate", nfe);
			}
		} else {
			if (loadedBean.isPersistent()
					&& loadedBean.getAmortizationYearlyRate() > 0f) {
				ViewUtils.logChanges(loadedBean, 0, loadedBean
						.getAmortizationYearlyRate(), "Taux", auditTrailDetails);
			}
			loadedBean.setAmortizationYearlyRate(0f);
		}

		if (!isBlank((String) getProperty("amortizationYearsRemaining"))) {
			try {
				iVal = Integer
						.parseInt((String) getProperty("amortizationYearsRemaining"));
				ViewUtils.logChanges(loadedBean, iVal, loadedBean
						.getAmortizationYearsRemaining(), "Années restantes",
						auditTrailDetails);
				loadedBean.setAmortizationYearsRemaining(iVal);
			} catch (NumberFormatException nfe) {
				logger.error(
						"Error converting the amortizationYearsRemaining", nfe);
				throw new Exception(
						"Error converting the amortizationYearsRemaining", nfe);
			}
		} else {
			if (loadedBean.isPersistent()
					&& loadedBean.getAmortizationYearsRemaining() > 0) {
				ViewUtils.logChanges(loadedBean, 0, loadedBean
						.getAmortizationYearsRemaining(), "Années restantes",
						auditTrailDetails);
			}
			loadedBean.setAmortizationYearsRemaining(0);
		}

		// The note is assigned without a logChanges call, so edits to it never appear in the audit
		// trail.
		loadedBean.setNote(stripBlanks((String) getProperty("note")));

		// audit trail
		if (loadedBean.isPersistent() && auditTrailDetails.length() > 1) {
			// Only saved assets get an entry, and only when more than one character of change text
			// was collected; the user comes from the servlet request's remote user.
			loadedBean.insertAuditTrail(req.getRemoteUser(),
					"audittrail.modified", auditTrailDetails.toString());
		}

		// These run after the audit entry is written; their changes are logged through
		// logChangesInBean with the request instead of the shared buffer.
		fillPart(req);
		fillLocation(req);
		fillDepartment();

	}

	/**
	 * A missing or non-positive partKey clears the part, logging the removal if one was set.
	 * Otherwise the Part is loaded and assigned only when the asset is new, has no part, or the
	 * key differs, so an unchanged selection causes no DAO load and no audit line.
	 */
	private void fillPart(HttpServletRequest req) throws Exception {
		Asset loadedBean = getBean();
		if (this.partKey == null || this.partKey < 1) {
			if (loadedBean.getPart() != null) {
				ViewUtils.logChangesInBean(loadedBean, null, loadedBean
						.getPart().toString(), "Article", req);
			}
			loadedBean.setPart(null);
			return;
		}
		try {
			if (!loadedBean.isPersistent()
					|| loadedBean.getPart() == null
					|| !this.partKey.equals(loadedBean.getPart().getKey())) {
				DAOProxy dao = getDAO();
				dao.setJbClass(Part.class);
				Part part = (Part) dao.load(this.partKey);
				ViewUtils.logChangesInBean(loadedBean, part.toString(),
						(loadedBean.getPart() == null ? null : loadedBean
								.getPart().toString()), "Article", req);
				loadedBean.setPart(part);
			}
		} catch (NumberFormatException nfe) {
			logger.error("fillPart() NFE converting part key", nfe);
			throw new Exception("fillPart(): part key conversion failed", nfe);
		}
	}

	private void fillLocation(HttpServletRequest req) throws Exception {
		Asset loadedBean = getBean();
		// Same rules as fillPart for the location of use: a key below 1 clears it, and a reload
		// happens only for a new asset, a missing location or a changed key.
		if (this.locationKey == null || this.locationKey < 1) {
			if (loadedBean.getLocationOfUse() != null) {
				ViewUtils.logChangesInBean(loadedBean, null, loadedBean
						.getLocationOfUse().toString(), "Endroit", req);
			}
			loadedBean.setLocationOfUse(null);
			return;
		}
		try {
			if (!loadedBean.isPersistent()
					|| loadedBean.getLocationOfUse() == null
					|| !this.locationKey.equals(loadedBean.getLocationOfUse()
							.getKey())) {
				DAOProxy dao = getDAO();
				dao.setJbClass(Location.class);
				Location location = (Location) dao.load(this.locationKey);
				ViewUtils.logChangesInBean(loadedBean, location.toString(),
						(loadedBean.getLocationOfUse() == null ? null
								: loadedBean.getLocationOfUse().toString()),
						"Endroit", req);
				loadedBean.setLocationOfUse(location);
			}
		} catch (NumberFormatException nfe) {
			logger.error("fillLocation() NFE converting location key", nfe);
			throw new Exception(
					"fillLocation(): location key conversion failed", nfe);
		}
	}

	/**
	 * The department property is parsed with Long.valueOf, so a non-numeric value throws
	 * NumberFormatException out of populateModel. A blank value clears the department. Unlike part
	 * and location, department changes are not logged.
	 */
	private void fillDepartment() {
		DAOProxy dao = getDAO(Department.class);
		String sDept = stripBlanks((String) getProperty("department"));
		if (!isBlank(sDept)) {
			getBean().setDepartment((Department) dao.load(Long.valueOf(sDept)));
		} else {
			if (getBean().getDepartment() != null) {
				getBean().setDepartment(null);
			}
		}
	}

	/**
	 * Part and location are required: each passes if the asset already has one, or if its key is
	 * found in the cached parts or locations list. Date in service, cost and current value are
	 * required; a currency is required only when its amount parses to non-zero. Years remaining is
	 * required and non-negative, model year optional, and duration and a 0 to 1 yearly rate are
	 * required once years remaining is positive.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {
		ActionErrors errors = new ActionErrors();

		Asset loadedBean = getBean();
		Part part = null;
		// With no part on the asset, the lookup works only if getParts has already filled the
		// parts field on this instance; otherwise partKey cannot be matched and the required error
		// is added.
		if (loadedBean.getPart() == null && this.partKey != null
				&& this.parts != null && !this.parts.isEmpty()) {
			part = (Part) Utils.retrieveDatabean(this.parts, this.partKey);
		}
		if (loadedBean.getPart() == null && part == null) {
			errors.add("partKey", new ActionMessage("error.required"));
		}

		Location location = null;
		if (loadedBean.getLocationOfUse() == null && this.locationKey != null
				&& this.locations != null && !this.locations.isEmpty()) {
			location = (Location) Utils.retrieveDatabean(this.locations,
					this.locationKey);
		}
		if (loadedBean.getLocationOfUse() == null && location == null) {
			errors.add("locationKey", new ActionMessage("error.required"));
		}

		// required is passed as required, and prohibited as the checkNegative flag, so negative
		// integers are rejected for all three integer fields.
		boolean required = true;
		boolean prohibited = true;
		double dVal = 0.0d;
		int iVal = 0;

		validateDate(errors, null, "dateInService", required);
		// The parsed amount decides the currency rule: "0" or a blank returns 0.0, making the
		// currency optional, while "12.5" returns 12.5 and makes it required.
		dVal = validateAmount(errors, "cost", required); // amount of money
		validateCurrencyProperty(errors, "costCurrencyCode", Double
				.compare(dVal, 0.0d) != 0);

		dVal = validateAmount(errors, "currentValue", required); // amount of
		// money
		validateCurrencyProperty(errors, "currentValueCurrencyCode", Double
				.compare(dVal, 0.0d) != 0);

		// iVal is 0 when years remaining is blank or unparsable, which also makes duration and
		// rate optional.
		iVal = validateInt(errors, "amortizationYearsRemaining", prohibited,
				required); // positive integer
		validateInt(errors, "modelYear", prohibited, !required); // positive
		// integer
		validateInt(errors, "amortizationDuration", prohibited, iVal > 0); // positive
		// integer

		if (iVal > 0 && isBlank((String) getProperty("amortizationYearlyRate"))) {
			// The 0 to 1 range check is applied to the value returned by percentValue, the same
			// conversion populateModel stores.
			errors.add("property(amortizationYearlyRate)", new ActionMessage(
					"error.required"));
		} else if (iVal > 0
				&& !isBlank((String) getProperty("amortizationYearlyRate"))) {
			try {
				float amortizationYearlyRate = ViewUtils
						.percentValue((String) getProperty("amortizationYearlyRate"));
				if (amortizationYearlyRate < 0f
						|| amortizationYearlyRate > 1f) {
					errors.add(
							"property(amortizationYearlyRate)",
							new ActionMessage("error.number.rangeValid", "0.0",
									"1.0"));
				}
			} catch (NumberFormatException nfe) {
				logger.debug(
						"validate(): amortizationYearlyRate integer conversion failed",
						nfe);
				errors.add("property(amortizationYearlyRate)",
						new ActionMessage("error.number.format"));
			}
		}

		return errors;
	}

	/** verify a date property */
	protected Date validateDate(ActionMessages errors, String value,
			String property, boolean required) {
		// With a null value the named form property is read and errors use the key
		// "property(name)"; with a given value the bare property name is the error key. A
		// non-blank value must be a four-digit year, then a one- or two-digit month and day
		// separated by hyphens, and must also convert through ConvertUtils.toDate. Returns the
		// parsed date, or null on blank or error.
		Date ret = null;
		String pname;
		String val = value;
		if (value == null) {
			pname = "property(" + property + ')';
			val = (String) getProperty(property);
		} else {
			pname = property;
		}
		if (isBlank(val)) {
			if (required)
				errors.add(pname, new ActionMessage("error.required"));
		} else if (!val.matches("^[0-9]{4}\\-[0-9]{1,2}\\-[0-9]{1,2}$")) {
			errors.add(pname, new ActionMessage("error.date.format"));
		} else {
			ret = ConvertUtils.toDate(val);
			if (ret == null) {
				errors.add(pname, new ActionMessage("error.date.format"));
			}
		}
		return ret;
	}
	
	/** Validates a currency string property */
	protected Currency validateCurrencyProperty(ActionMessages errors,
			String propertyName, boolean required) {
		// Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
		// currency, which is reported as error.currency.invalid. A blank value passes when not
		// required, and the method then returns null.
		String sVal = (String) getProperty(propertyName);
		Currency ret = null;
		if (required && isBlank(sVal)) {
			errors.add("property(".concat(propertyName).concat(")"),
					new ActionMessage("error.required"));
		} else if (!isBlank(sVal)) {
			try {
				ret = Currency.getInstance(sVal);
			} catch (Exception e) {
				logger.debug("Invalid currency at: " + propertyName, e);
				errors.add("property(".concat(propertyName).concat(")"),
						new ActionMessage("error.currency.invalid"));
			}
		}
		return ret;
	}

	private double validateAmount(ActionMessages errors, String propertyName,
			boolean required) {
		// Commas are stripped exactly as populateModel does, so anything accepted here also parses
		// there. Blank or invalid input returns 0.0, which callers read as "no amount".
		double ret = 0d;
		String sVal = (String) getProperty(propertyName);
		if (isBlank(sVal)) {
			if (required)
				errors.add("property(" + propertyName + ')',
						new ActionMessage("error.required"));
		} else {
			try {
				ret = Double.parseDouble(sVal.replaceAll(",", ""));
			} catch (NumberFormatException nfe) {
				logger.debug("NumberFormatException on property: "
						+ propertyName, nfe);
				errors.add("property(" + propertyName + ')',
						new ActionMessage("error.amount.invalid"));
			}
		}
		return ret;
	}

	private float validateFloat(ActionMessages errors, String propertyName,
			boolean checkNegative, boolean required) {
		// Same steps as validateInt but parsed with Float.parseFloat; blank or invalid input
		// returns 0f.
		float ret = 0f;
		if (isBlank((String) getProperty(propertyName)) && required) {
			errors.add("property(".concat(propertyName).concat(")"),
					new ActionMessage("error.required"));
		} else if (!isBlank((String) getProperty(propertyName))) {
			try {
				ret = Float.parseFloat((String) getProperty(propertyName));
				if (ret < 0f && checkNegative) {
					errors.add("property(".concat(propertyName).concat(")"),
							new ActionMessage("error.number.negative"));
				}
			} catch (NumberFormatException nfe) {
				logger.debug(
						"validateInt(): Format error in property="
								+ propertyName, nfe);
				errors.add("property(".concat(propertyName).concat(")"),
						new ActionMessage("error.number.format"));
			}
		}
		return ret;
	}

	private int validateInt(ActionMessages errors, String propertyName,
			boolean checkNegative, boolean required) {
		// Blank input raises error.required only when required is set; non-blank input must parse
		// as an int and, when checkNegative is set, be zero or more. Blank or invalid input
		// returns 0, the same as a real zero.
		int ret = 0;
		if (isBlank((String) getProperty(propertyName)) && required) {
			errors.add("property(".concat(propertyName).concat(")"),
					new ActionMessage("error.required"));
		} else if (!isBlank((String) getProperty(propertyName))) {
			try {
				ret = Integer.parseInt((String) getProperty(propertyName));
				if (ret < 0 && checkNegative) {
					errors.add("property(".concat(propertyName).concat(")"),
							new ActionMessage("error.number.negative"));
				}
			} catch (NumberFormatException nfe) {
				logger.debug(
						"validateInt(): Format error in property="
								+ propertyName, nfe);
				errors.add("property(".concat(propertyName).concat(")"),
						new ActionMessage("error.number.integerFormat"));
			}
		}
		return ret;
	}

	private Long validateLong(ActionMessages errors, String propertyName,
			boolean checkNegative, boolean required) {
		// Like validateInt but returns a Long, which stays null for blank or unparsable input, so
		// callers can tell a missing value from zero.
		Long ret = null;
		if (isBlank((String) getProperty(propertyName)) && required) {
			errors.add("property(".concat(propertyName).concat(")"),
					new ActionMessage("error.required"));
		} else if (!isBlank((String) getProperty(propertyName))) {
			try {
				ret = Long.valueOf((String) getProperty(propertyName));
				if (ret != null && ret < 0 && checkNegative) {
					errors.add("property(".concat(propertyName).concat(")"),
							new ActionMessage("error.number.negative"));
				}
			} catch (NumberFormatException nfe) {
				logger.debug(
						"validateInt(): Format error in property="
								+ propertyName, nfe);
				errors.add("property(".concat(propertyName).concat(")"),
						new ActionMessage("error.number.integerFormat"));
			}
		}
		return ret;
	}

}
