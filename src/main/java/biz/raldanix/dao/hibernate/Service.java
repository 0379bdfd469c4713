package biz.raldanix.dao.hibernate;

import biz.raldanix.exceptions.IsManException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * <p/>
 * Helper class used to maintain a ThreadLocal session to be used within the
 * context of the ScriptScapeDAOTask.  To keep the components as idependent
 * as possible from the sevices part of a framework
 * 
 * 
 */
public class Service {
	
	protected static Log logger = LogFactory.getLog(Service.class);
	
	/**
	 * One slot per thread; a session opened by currentSession stays bound to that thread until
	 * closeSession runs on the same thread.
	 */
	public static final ThreadLocal session = new ThreadLocal();
	
	
	/**
	 * Looks up the factory and opens a session only when none is bound yet. Once one is bound, it
	 * is returned whatever jndiName is passed.
	 */
	public static Session currentSession(String jndiName) throws HibernateException {
		
		Session s = (Session)session.get();  // retrieve thread-bound session
		
		if (s == null) {  // create new session if there is none
			
			Object reference = null;
			try { 
				// lookup the corresponding session factory in JNDI
				reference = new InitialContext().lookup(jndiName);			
				
			} catch (NamingException e) {
				logger.error("error communicating with JNDI", e);
				// Only the message is passed on; the NamingException itself appears only in the
				// log.
				throw new HibernateException(e.getMessage());
			}
			SessionFactory factory = (SessionFactory)reference; 
			s = factory.openSession();  // open a new hibernate session
			
			session.set(s);  // bind the newly opened session to the current thread
		}
		
		return s;
	}

	
	// returns the session bound to the current thread, if any
	public static Session getSession() {
		return (Session)session.get();
	}
	
	
	// closes and unbinds the session of the current thread
	public static void closeSession() throws IsManException {
		
		try {
			Session s = (Session)session.get();
			// The slot is cleared before close, so the thread no longer holds the session even
			// when close throws.
			session.set(null);  // clear the contents of this thread
			if (s != null)
				s.close();
			
		} catch (HibernateException he) {
			logger.error("closeSession(): HibernateException - error closing the ThreadLocal session", he);
			throw new IsManException(he.getMessage());
			
		} catch (Exception e) {
			logger.error("closeSession(): error closing the ThreadLocal session", e);
			throw new IsManException(e.getMessage());
		}
	}

}
