/*
 * Reverses a single inventory checkout transaction inside a DBTransaction. undoCheckout reloads
 * the given InventoryTrx by key into the transaction's Session and hands it, with params, to
 * InventoryActivityTask.performUndoCheckout. That method returns the stock, reactivates items and
 * deletes the transaction's assets.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.InventoryTrx;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Inventory transaction DAO operations dispatched through {@link DAOTaskDispatcher}.
 */
public class InventoryTrxTask extends DAOTaskDispatcher
{

    private static Log logger = LogFactory.getLog(InventoryTrxTask.class);
    private static final Class ENTITY_CLASS = InventoryTrx.class;
    /**
     * Task name; its value equals the method name.
     */
    public static final String UNDO_CHECKOUT_TASK = "undoCheckout";

    /**
     * Reverses the affects of the {@link InventoryTrx}.
     * 
     * @param obj
     *            -- {@link InventoryTrx} to be reversed.
     * @param params
     *            -- Map
     * @return Collection
     * @throws IsManException
     */
    public static Collection undoCheckout(Object obj, final Map<String, Object> params) throws IsManException
    {
		logger.debug("TASK undoCheckout(): entering");
		if (obj != null && obj instanceof InventoryTrx) {
			return (Collection) new DBTransaction() {
				protected Object trxOperation(Session session) throws Exception {
					// Loading by key gives performUndoCheckout an instance held by this session;
					// the passed object supplies only its key.
					InventoryTrx trxBean = (InventoryTrx) session.load(InventoryTrx.class, ((Databean)obj).getKey());
					InventoryActivityTask.performUndoCheckout(trxBean, session, params);
					return null;
				}

				public void initialize(Object key, Object[] args) throws Exception {
				}
			}.execute(ENTITY_CLASS);
		}
		throw new IsManException("[inSys]Wrong object parameter.  Object must be of type InventoryTrx");
	}


}
