package biz.raldanix.rule;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.inventory.Stock;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.rule.engine.Enforcer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title: ISMAN
 * </p>
 * <p>
 * Description: Create part bean related stock, check identity and initialize
 * the Part stock with the needed stamping.
 * </p>
 */
public class PartCUEnforcer implements Enforcer {
	private DAOProxy dao = null;

	/**
	 * {@inheritDoc}
	 */
	public Map checkCompliance(Databean control) throws Exception {
		// Unlike the other enforcers, this one does not catch exceptions. A non-Part bean or a
		// failed query reaches the caller.
		Part re = (Part) control;
		Map results = new HashMap();
		// ***Create stock bean related
		if (re.isPersistent() && re.getStock() == null) {
			// TODO To encapsulate the stock into an abstact program part
			Stock stock = new Stock();
			// A persistent part without stock gets a new stock carrying the part's user stamp.
			stock.stampBean(re.getUserstamp());
			re.setStock(stock);
		} else if (re.isPersistent() && re.getStock().getParentKey() != null
				&& re.getStock().getParentKey() < 1) {
			// the stock is not yet linked to its part
			re.getStock().setParentKey(re.getKey());
			// A stock whose parent key is below 1 is linked to the part's key and key type. A null
			// parent key skips this branch.
			re.getStock().setParentType(re.getKeyType());
			re.getStock().stampBean(re.getUserstamp());
		} else if (!re.isPersistent()) {
			// here, check for part number and manufacturer
			String[] type = { "string", "long" };
			// A new part is a duplicate when the query on its part number and manufacturer key
			// returns a first value above zero. The manufacturer must be non-null.
			Object[] values = { re.getPartNumber(),
					re.getManufacturer().getKey() };
			Collection w = dao.getObjects(
					"query_part_duplicate_sql"
					, new String[] {"pn", "mnKey"}
					, values
					, type);
			if (w != null && !w.isEmpty()
					&& ((Number) w.toArray()[0]).longValue() > 0) {
				results.put("formError", "error.isman.duplicate.identity");
			} else {
				// Stock is created only for a new part that is not a duplicate.
				if (re.getStock() == null) {
					Stock stock = new Stock();
					stock.stampBean(re.getUserstamp());
					re.setStock(stock);
				}// ends if
			}// check for duplication
		}// persistence state
		return results;
	}// ends method checkCompliance

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("hiding")
	public void putDao(DAOProxy dao) {
		this.dao = dao;
	}// ends method putDao
}// ends class
