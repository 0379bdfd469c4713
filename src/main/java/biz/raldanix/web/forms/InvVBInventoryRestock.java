/*
 * Backs a restock form. It finds an existing inventory lot from an asset tag or lot barcode, from
 * a part, or from a part plus requisition number, and copies that lot's descriptive fields into
 * the form's own Inventory bean as one unit. validateRestockStart checks which combination of
 * fields was entered. loadInventory then picks a loader, and the loader may set selectedAsset
 * along the way before copy fills the view. populateModel relies on selectedAsset having been set
 * by an earlier loadInventory call on the same form instance, and marks that asset restocked.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.Asset;
import biz.raldanix.inventory.Inventory;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class InvVBInventoryRestock extends InvVBInventory {
	protected static Log logger = LogFactory.getLog(InvVBInventoryRestock.class);
	
	/**
	 * Asset being restocked. loadFromBarcode sets it when an asset tag is scanned, or
	 * loadInventory sets it when exactly one asset matches the lot barcode. It is cleared at the
	 * start of each loadInventory call and read by copy and populateModel.
	 */
	private Asset selectedAsset;
	/**
	 * Candidate assets offered to the user when the lot barcode matches more than one asset. Each
	 * loadInventory call replaces it with a new empty list.
	 */
	private Collection<Asset> assets = new ArrayList<Asset>();
    
    public InvVBInventoryRestock() {
    	super();
    	// Sets the inherited restock flag for every instance of this form.
    	restock = true;
    }

	public Asset getSelectedAsset() {
		return selectedAsset;
	}

	public void setSelectedAsset(Asset selectedAsset) {
		this.selectedAsset = selectedAsset;
	}

	public Collection<Asset> getAssets() {
		return assets;
	}

	public void setAssets(Collection<Asset> assets) {
		this.assets = assets;
	}

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
    }
    
    public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
    	super.populateModel(request, errors);
        
        // Only an identified asset gets a status change; without one, the inherited population is
        // all that happens. The asset update is queued as a task on a companion task manager
        // attached to the bean rather than saved directly here.
        if (selectedAsset != null) {
            logger.debug("populateModel(): saving the restocked asset...");
            
            selectedAsset.setStatus(Asset.Status.Restocked);
            selectedAsset.insertAuditTrail(request.getRemoteUser(), "audittrail.inventory.asset.restock");
            CompanionTaskManager tm = new CompanionTaskManager();
            tm.insertUpdateTask(selectedAsset);
            
            getBean().setCompanionTaskManager(tm);
        }
    }
    
    /**
     * Field precedence decides the loader. A nonblank asset tag wins. Otherwise a part with no
     * requisition number or alternate reference uses the part's latest transaction. Otherwise the
     * part-and-requisition lookup runs, unless ConvertUtils.isBlank reports the requisition number
     * and part blank, in which case inv stays null and nothing is copied.
     */
    public void loadInventory(HttpServletRequest request, ActionMessages errors) throws IsManException {
    	logger.debug("loadInventory(): begin...");
    	String assetTag = (String)getProperty("barcode");
    	assetTag = this.stripBlanks(assetTag);
    	String partId = (String)getProperty("part");
    	partId = stripBlanks(partId);
    	String reqNo = (String)getProperty("requisitionNo");
    	reqNo = stripBlanks(reqNo);
    	String alternateRef = (String)getProperty("alternateRef");
    	alternateRef = stripBlanks(alternateRef);
    	Inventory inv = null;
    	
    	// Cleared before loading so an asset from an earlier lookup cannot carry over;
    	// loadFromBarcode may set it again.
    	selectedAsset = null;
    	if (!isBlank(assetTag)) {
    		inv = loadFromBarcode(errors);
    	} else if (!isBlank(partId) && ConvertUtils.isBlank(new String[]{reqNo, alternateRef})) {
    		inv = loadFromPart(errors);
    	} else if (!ConvertUtils.isBlank(new String[]{reqNo, partId})) {
    		inv = loadFromPartAndReqNo(errors);
    	}
    	logger.debug("loadInventory(): 1");
    	// Reset on every call, so candidates from a previous lookup vanish even when nothing is
    	// found.
    	assets = new ArrayList<Asset>();
    	
    	if (errors.isEmpty() && inv != null) {
    		// When no asset came from a tag and the part's type of good is amortizable, the lot
    		// barcode is resolved to its assets. A null result adds a not-found error. Exactly one
    		// asset is fetched and selected. Any other count, including an empty collection, goes
    		// into assets for the user to choose.
    		if (selectedAsset == null) {
    			if (inv.getPart().getTypeOfGood().isAmortizable()) {
    		    	logger.debug("loadInventory(): loading all assets with the inventory barcode " + inv.getBarcode());
    		    	DAOProxy dao = getDAO(Asset.class);
    		    	Collection<Asset> a = dao.getObjects("query_assets_by_barcode", inv.getBarcode(), "string-uppercase");
    		    	if (a == null) {
    			    	errors.add("formError", new ActionMessage("error.inventory.restock.asset.notFound"));
    		    	} else if (a.size() == 1) {
    		    		// Refetched by key so its auditTrails member is loaded; populateModel
    		    		// later adds a restock entry to it.
    		    		selectedAsset = (Asset)dao.fetch(((Databean)a.toArray()[0]).getKey(), new String[] {"auditTrails"});
    		    	} else {
    		    		assets.addAll(a);
    		    	}
    			}
    		}
    		
    		// The lot is copied even when several assets still await a choice, but never when any
    		// loader added an error.
    		this.copy(inv);
    	} 
    	logger.debug("loadInventory(): end");
    }

	/**
	 * Page size 1 limits the query to a single transaction, the part's latest. The inventory is
	 * then taken from that transaction.
	 */
	private Inventory loadFromPart(ActionMessages errors) {
    	logger.debug("loadFromPart(): part="+getProperty("part"));
    	Long partKey = ViewUtils.extractKey((String)getProperty("part"));
    	DAOProxy dao = getDAO(InventoryTrx.class);
    	dao.setPageSize(1);
    	InventoryTrx trx = (InventoryTrx) dao.getSingleObject("query_latest_inventory_trx_from_part", partKey, "long");
    	Inventory inv = extractInventoryFromTrx(trx, errors);
    	logger.debug("loadFromPart(): end");
    	return inv;
	}

	/**
	 * Like loadFromPart, but narrows to the part's latest transaction carrying the given
	 * requisition number, compared as an uppercase string.
	 */
	private Inventory loadFromPartAndReqNo(ActionMessages errors) {
    	logger.debug("loadFromPartAndReqNo(): part="+getProperty("part"));
    	String reqNo = (String)getProperty("requisitionNo");
    	reqNo = stripBlanks(reqNo);
    	Long partKey = ViewUtils.extractKey((String)getProperty("part"));
    	DAOProxy dao = getDAO(InventoryTrx.class);
    	dao.setPageSize(1);
    	InventoryTrx trx = (InventoryTrx) dao.getSingleObject("query_latest_inventory_trx_from_part_and_reqno", new Object[]{partKey, reqNo}, new String[]{"long", "string-uppercase"});
    	Inventory inv = extractInventoryFromTrx(trx, errors);
    	logger.debug("loadFromPartAndReqNo(): end");
    	return inv;
	}

	/**
	 * Takes the inventory from the transaction's first inventory log; a missing transaction or
	 * empty log list yields null. If the transaction also references assets, an asset-tag error is
	 * added. The inventory is still returned, but loadInventory then skips copying because errors
	 * is not empty.
	 */
	private static Inventory extractInventoryFromTrx(InventoryTrx trx, ActionMessages errors) {
    	Inventory inv = null;
    	if (trx != null) {
	    	if (trx.getInventoryRef() != null && !trx.getInventoryRef().isEmpty()) {
		    	logger.debug("extractInventoryFromTrx(): InventoryRef is not null");
	    		inv = ((InventoryTrx.InventoryLog)trx.getInventoryRef().toArray()[0]).getInventory();
	    		if (trx.getAssetsRef() != null && !trx.getAssetsRef().isEmpty()) {
	    	    	logger.debug("extractInventoryFromTrx(): AssetsRef is not null");
	        		errors.add("property(barcode)", new ActionMessage("error.inventory.restock.assettag.required"));    			
	    		}
	    	}
    	}
		return inv;
	}

	/**
	 * The scanned value is either a lot barcode, which gives the inventory key directly, or an
	 * asset tag. From an asset tag both the inventory key and the asset key are derived. In the
	 * asset case the asset is fetched and the barcode property is rewritten to the lot barcode.
	 */
	private Inventory loadFromBarcode(ActionMessages errors) {
    	String barcode = (String)getProperty("barcode");
    	barcode = stripBlanks(barcode);
    	String alternateRef = (String)getProperty("alternateRef");
    	alternateRef = stripBlanks(alternateRef);
    	logger.debug("loadFromBarcode(): assettag/barcode="+barcode);
    	Long invKey = null;
    	DAOProxy dao = getDAO();
		if (Inventory.isBarcodeValid(barcode)) {
    		invKey = Inventory.getLotKeyFromBarcode(barcode);
    	} else if (Asset.isAssetTagValid(barcode)) {
    		logger.debug("loadFromBarcode(): loading asset");
    		invKey = Asset.getInventoryKeyFromAssetTag(barcode);
      		Long key = Asset.getKeyFromAssetTag(barcode);
        	dao.setJbClass(Asset.class);
        	selectedAsset = (Asset)dao.fetch(key, new String[] {"auditTrails"});
        	this.setProperty("barcode", Asset.getBarcodeFromAssetTag(barcode));
    	}
    	
    	logger.debug("loadFromBarcode(): loading inventory");
    	dao.setJbClass(Inventory.class);
    	// For a value that is neither a lot barcode nor an asset tag, invKey is still null here;
    	// validateRestockStart adds an error for such input.
    	Inventory inv = (Inventory)dao.fetch(invKey, null);
    	logger.debug("loadFromBarcode(): inventory loaded");
    	// An entered alternate reference must match the lot's; the mismatch error carries the
    	// lot's actual value so the user can see it.
    	if (!this.isBlank(alternateRef) && !ConvertUtils.isSame(inv.getAlternateRef(), alternateRef)) {
    		errors.add("property(alternateRef)", new ActionMessage("error.inventory.restock.alternateRef.mismatch", inv.getAlternateRef()));
    	}
    	
    	return inv;
	}

	/**
	 * Copies descriptive fields only, not the key, then sets its own quantity, packages and unit
	 * cost.
	 */
	private void copy(Inventory src) {
    	Inventory dest = getBean();
    	
    	dest.setPart(src.getPart());
    	dest.setDepartment(src.getDepartment());
    	dest.setDescription(src.getDescription());
    	dest.setStorageLocation(src.getStorageLocation());
    	dest.setColor(src.getColor());
    	dest.setSerialNumber(src.getSerialNumber());
    	dest.setReceivedBy(src.getReceivedBy());
    	dest.setReceivedOn(src.getReceivedOn());
    	dest.setPurchasedBy(src.getPurchasedBy());
    	dest.setSupplier(src.getSupplier());
    	dest.setShipper(src.getShipper());
    	dest.setPoNumber(src.getPoNumber());
    	dest.setAlternateRef(src.getAlternateRef());
    	dest.setModelYear(src.getModelYear());
    	
    	// An identified asset is restocked at its current value rather than the lot's original
    	// unit cost.
    	if (selectedAsset != null) {
        	dest.setUnitCost(selectedAsset.getCurrentValue());
    	} else {
        	dest.setUnitCost(src.getUnitCost());
    	}
    	
    	// A restock always covers one unit in one package.
    	dest.setQty(1.0f);
    	dest.setPackages(1);

        fillView();
	}
	
    /**
     * Error cases are checked in order. All four fields blank is an error. A part alone whose type
     * of good is amortizable is an error, because it needs an asset tag. An asset tag that is
     * neither a valid lot barcode nor a valid asset tag is an error. Finally, tag and part both
     * blank is an error, for example when only a requisition number was entered.
     */
    public ActionErrors validateRestockStart(ActionMapping mapping, HttpServletRequest request) {
    	ActionErrors errors = new ActionErrors();
    	
    	String assetTag = (String)getProperty("barcode");
    	assetTag = this.stripBlanks(assetTag);
    	String partId = (String)getProperty("part");
    	partId = stripBlanks(partId);
    	String reqNo = (String)getProperty("requisitionNo");
    	reqNo = stripBlanks(reqNo);
    	String alternateRef = (String)getProperty("alternateRef");
    	alternateRef = stripBlanks(alternateRef);

    	if (ConvertUtils.isBlank(new String[]{assetTag, partId, reqNo, alternateRef})) {
    		errors.add("formError", new ActionMessage("error.inventory.required.fields"));
    	} else if (!isBlank(partId) && ConvertUtils.isBlank(new String[]{assetTag, reqNo, alternateRef})) {
        	Long partKey = ViewUtils.extractKey((String)getProperty("part"));
    		DAOProxy dao = getDAO(Part.class);
    		Part part = (Part)dao.load(partKey);
    		if (part.getTypeOfGood().isAmortizable()) {
    			errors.add("property(part)", new ActionMessage("error.inventory.restock.assettag.required"));
    		}
    	} else if (!isBlank(assetTag) && !Inventory.isBarcodeValid(assetTag) && !Asset.isAssetTagValid(assetTag)) {
    		errors.add("property(barcode)", new ActionMessage("error.invalid"));
    	} else if (ConvertUtils.isBlank(new String[]{assetTag, partId})) {
    		errors.add("formError", new ActionMessage("error.inventory.required.field"));
    	}
        
    	return errors;
    }

}
