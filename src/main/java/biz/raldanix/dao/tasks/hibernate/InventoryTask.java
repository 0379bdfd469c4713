/*
 * Checks inventory in and out, each operation run as an anonymous DBTransaction whose trxOperation
 * works on one Hibernate Session. checkin saves a new Inventory item and the InventoryTrx from
 * params, then reloads both and links the item to the transaction with the transaction's quantity.
 * checkout passes an InventoryTrx to performCheckout. performCheckout saves it and, when params
 * carry assets or inventory items, attaches them through processAssets and processInventory before
 * merging the transaction. The params map supplies the user under "currentUser" plus those
 * optional lists and a per-item quantity map.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.Asset;
import biz.raldanix.inventory.Inventory;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.inventory.part.Part;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Inventory DAO operations dispatched through {@link DAOTaskDispatcher}.
 */
public class InventoryTask extends DAOTaskDispatcher
{

    private static Log logger = LogFactory.getLog(InventoryTask.class);
    /**
     * Entity class passed to execute by both tasks, including the checkout of an InventoryTrx.
     */
    private static final Class ENTITY_CLASS = Inventory.class;
    /**
     * params keys; the caller puts the lists and the quantity map here itself before calling
     * checkout.
     */
    public static final String PARAM_INVENTORY_ITEMS = "invItems";
    public static final String PARAM_INVENTORY_ITEMS_QUANTITIES = "invItemsQuantities";
    public static final String PARAM_ASSETS = "assets";
    public static final String PARAM_INVENTORY_TRX = "invTrx";
    /**
     * Task names; their values equal the static method names below.
     */
    public static final String CHECKIN_TASK = "checkin"; // buy / purchase
    public static final String CHECKOUT_TASK = "checkout"; // withdraw

    /**
     * Adds a new item to the inventory.
     * 
     * @param obj
     *            -- {@link Inventory} new item.
     * @param params
     *            -- Map contains operation parameters. (Typically, at least has one
     *            parameter indicating logedin user).
     * @return Collection
     * @throws IsManException
     */
    public static Collection checkin(Object obj, final Map params) throws IsManException
    {
		logger.debug("TASK checkin(): entering");
		// Null or any other type falls through to the IsManException after this block.
		if (obj != null && obj instanceof Inventory) {
			return (Collection) new DBTransaction() {
				protected Object trxOperation(Session session) throws Exception {
					logger.debug("-->trxOperation checkin():begin");
					String username = (String) params.get("currentUser");
					// 1st save the object item
					Inventory item = (Inventory) obj;
					item.stampBean(username);
					// save returns the item's key, used to reload the item once the transaction is
					// saved.
					Serializable key = session.save(item);
					Part part = (Part) session.load(Part.class, item.getPart().getKey());
					// get the trx
					InventoryTrx invTrx = (InventoryTrx) params.get(InventoryTask.PARAM_INVENTORY_TRX);
					invTrx.setPart(part);
					invTrx.stampBean(username);
					Serializable trxKey = session.save(invTrx);
					// The transaction and item are re-read by key, and the barcode and item link
					// are set on these session instances before merge.
					invTrx = (InventoryTrx) session.load(InventoryTrx.class, trxKey);
					item = (Inventory) session.load(Inventory.class, key);// reload
					invTrx.setBarcode(item.getBarcode());
					// The whole transaction quantity goes to this one item; e.g. a transaction of
					// 12 links the item with 12.
					invTrx.insert(item, invTrx.getTransactionQty());
					session.merge(invTrx); // saving changes : part, barcode,
										   // inventory reference list
					logger.debug("-->trxOperation checkin(): end");
					// The result holds only the reloaded item.
					Collection list = new ArrayList();
					list.add(item);
					return list;
				}

				public void initialize(Object key, Object[] args) throws Exception {
				}

				// Sets the inherited dbbean field to the incoming item before delegating to
				// DBTransaction.
				public Object execute(Class clazz) throws IsManException {
					dbbean = (Databean) obj;
					return super.execute(clazz);
				}
			}.execute(ENTITY_CLASS);
		}
		throw new IsManException("[inSys]Wrong object parameter.  Object must be of type Inventory");

	}

    /**
     * Checks out an item or group of items.
     * 
     * @param obj
     *            -- {@link InventoryTrx} to be post.
     * @param params
     *            -- Map contains operation parameters. (Typically, at least has one
     *            parameter indicating logedin user).
     * @return Collection
     * @throws IsManException
     */
    public static Collection checkout(Object obj, final Map params) throws IsManException
    {
		logger.debug("TASK checkout(): entering");
		if (obj != null && obj instanceof biz.raldanix.inventory.InventoryTrx) {
			return (Collection) new DBTransaction() {
				protected Object trxOperation(Session session) throws Exception {
					// obj is passed through as is, so performCheckout saves that same instance.
					performCheckout(obj, session, params);
					return null;
				}

				public void initialize(Object key, Object[] args) throws Exception {
				}
			}.execute(ENTITY_CLASS);
		}
		throw new IsManException("[inSys]Wrong object parameter.  Object must be of type InventoryTrx");
	}

    /**
     * Public entry that runs inside a caller's session. It saves the transaction, then loads the
     * part and the transaction by key when assets or items are given, and merges the result.
     * Without either key only the stamped transaction is saved.
     */
    @SuppressWarnings("unchecked")
    public static void performCheckout(Object obj, Session session, Map map) throws IsManException
    {
		logger.debug("-->performCheckout(): begin");
		String currentUser = (String) map.get("currentUser");
		InventoryTrx trx = (InventoryTrx) obj;
		trx.stampBean(currentUser);
		Serializable trxKey = session.save(trx);
		if (map.containsKey(PARAM_ASSETS) || map.containsKey(PARAM_INVENTORY_ITEMS)) {
			Part part = (Part) session.load(Part.class, trx.getPart().getKey());
			trx = (InventoryTrx) session.load(InventoryTrx.class, trxKey);
			if (map.containsKey(PARAM_ASSETS)) {
				processAssets(trx, (List) map.get(PARAM_ASSETS), part, currentUser, session);
			}
			if (map.containsKey(PARAM_INVENTORY_ITEMS)) {
				processInventory(trx, (List) map.get(PARAM_INVENTORY_ITEMS), part, currentUser, session, map);
				// computeValue follows the item inserts; the prior stock total is then read from
				// the loaded part, whose stock this method does not change.
				trx.computeValue();
				trx.setPriorStockTotal(part.getStock().getTotal());
			}
			session.merge(trx); // saving changes : asset and inventory
								// reference lists
		}
		logger.debug("-->performCheckout(): end");
	}

    /**
     * A null list throws IsManException. Each asset gets the user stamp and the part; new assets
     * are saved, reloaded, tagged and merged, persistent ones are merged, and all are inserted
     * into the transaction.
     */
    private static void processAssets(InventoryTrx trx, List assets, Part part, String currentUser, Session session) throws IsManException
	{
		logger.debug("processAssets(): begin...");
		if (assets == null) {
			throw new IsManException("processAssets(): empty collection");
		}
		Iterator i = assets.iterator();
		Asset asset;
		while (i.hasNext()) {
			asset = (Asset) i.next();
			asset.stampBean(currentUser);
			asset.setPart(part);
			if (asset.isPersistent()) {
				logger.debug("processAssets(): updating an existing asset");
				session.merge(asset);
			} else {
				logger.debug("processAssets(): updating an existing asset");
				// The asset tag is set on the reloaded instance, after save has assigned the key.
				Serializable aKey = session.save(asset);
				// get back the saved / persistent / asset
				asset = (Asset) session.load(Asset.class, aKey);
				// Assign a tag
				asset.assignAssetTag();
				// and save again...
				session.merge(asset);
			}
			trx.insert(asset);
		}
		logger.debug("processAssets(): end.");
	}

    /**
     * A null list throws IsManException. Each item is stamped, deactivated if empty or else given
     * the part, then merged and inserted into the transaction.
     */
    @SuppressWarnings("unchecked")
    private static void processInventory(InventoryTrx trx, List invItems, Part part, String currentUser, Session session, Map map) throws IsManException
	{
		logger.debug("processInventory(): begin...");
		if (invItems == null) {
			throw new IsManException("processInventory(): empty collection");
		}
		Map itemQuantities = null;
		float qty = 1;
		Iterator i = invItems.iterator();
		Inventory inventory;
		while (i.hasNext()) {
			inventory = (Inventory) i.next();
			inventory.stampBean(currentUser);
			if (inventory.isEmpty()) {
				inventory.setActive(false);
			} else {
				inventory.setPart(part);
			}
			session.merge(inventory);
			// Quantity defaults to 1. When the quantities map is present, it must hold a Float
			// under each item's key, because a missing entry unboxes null and throws
			// NullPointerException; e.g. {7: 2.5} inserts item 7 at 2.5.
			qty = 1; // reset
			if (map.containsKey(PARAM_INVENTORY_ITEMS_QUANTITIES)) {
				itemQuantities = (Map) map.get(PARAM_INVENTORY_ITEMS_QUANTITIES);
				qty = (Float) itemQuantities.get(inventory.getKey());
			}
			// *** add them / put them together
			trx.insert(inventory, qty);
		}
		logger.debug("processInventory(): end.");
	}

}
