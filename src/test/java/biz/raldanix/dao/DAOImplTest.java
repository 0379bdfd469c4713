/*
 * Reads a seeded preference set back by its title along three paths: a plain DAOImpl, a DAOImpl
 * switched to stateless retrieval, and a DAOProxy set up from the dao-services definitions. The
 * row is inserted once for the class and removed by its title. The Hibernate sessions are closed
 * after every test.
 */
package biz.raldanix.dao;

import static org.junit.Assert.assertEquals;

import biz.raldanix.TestDatabase;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.hibernate.DAOImpl;
import biz.raldanix.dao.hibernate.SessionManager;

import java.util.Collection;
import java.util.Collections;

import org.hibernate.HibernateException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DAOImpl, and a DAOProxy over it, read the beans of a class whose attribute holds a value. */
public class DAOImplTest {
	static final String TITLE = "test.dao d'essai";

	@BeforeClass
	public static void seed() throws Exception {
		// Removing any leftover row first keeps the expected count at one.
		clean();
		TestDatabase.insertBean("preference_set", 4000, "title", TITLE);
		// init runs only when getJndiName shows that the session factories are not built yet.
		try {
			SessionManager.getJndiName(PreferenceSet.class);
		} catch (HibernateException notBuiltYet) {
			SessionManager.init("/hibernate.cfg.xml");
		}
	}

	@AfterClass
	public static void clean() throws Exception {
		TestDatabase.update("DELETE FROM preference_set WHERE title = ?", TITLE);
	}

	@After
	public void close() {
		SessionManager.closeAll();
	}

	@Test
	public void retrieveWhereMatchesTheValueAsText() throws Exception {
		Collection sets = new DAOImpl(PreferenceSet.class).retrieveWhere("title", TITLE);
		assertEquals(1, sets.size());
		assertEquals(TITLE, ((PreferenceSet) sets.iterator().next()).getTitle());
	}

	@Test
	public void statelessRetrievalReadsToo() throws Exception {
		DAOImpl dao = new DAOImpl(PreferenceSet.class);
		dao.setStateless(true);
		assertEquals(1, dao.retrieveWhere("title", TITLE).size());
	}

	@Test
	public void aProxyBuiltEmptyTakesItsClassLater() throws Exception {
		ImplServiceDefinitions services = new ImplServiceDefinitions();
		services.setConfigUrl("dao-services.xml");
		// The definitions are read from the config file before the proxy receives them through its
		// init map, under the key dao-services.
		services.marshallDefinitions();
		DAOProxy proxy = new DAOProxy().setJbClass(PreferenceSet.class);
		proxy.setInitMap(Collections.singletonMap("dao-services", services));
		assertEquals(1, proxy.getObjectsWhere("title", TITLE).size());
	}
}
