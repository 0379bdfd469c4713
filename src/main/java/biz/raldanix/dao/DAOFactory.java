package biz.raldanix.dao;

import biz.raldanix.exceptions.IsManException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory creates and provides DAO instances when requested.
 * 
 * 
 */
public final class DAOFactory {

	/**
	 * Logging.
	 */
	protected static Log logger = LogFactory.getLog(DAOFactory.class);

	/**
	 * Looks up by Databean class name the class name registered with it for the
	 * DAO. Instantiates and returns the instance.
	 * 
	 */
	public static DAO getDAO(Class _beanClass, Map _map) throws IsManException {
		try {
			// The bean's class name keys the ImplServiceDefinitions under "dao-services". The
			// mapped class needs a public no-arg constructor.
			DAO dao = (DAO) Class.forName(
					((ImplServiceDefinitions) _map.get("dao-services"))
							.get(_beanClass.getName())).newInstance();
			dao.setEntityClass(_beanClass);
			dao.setInitMap(_map);

			return dao;

		} catch (Throwable t) {
			// Any failure, including a missing mapping, becomes an IsManException carrying only
			// the cause's text.
			throw new IsManException("DAOFactory.getDAO: " + t.toString());
		}
	}

}
