package biz.raldanix.dao.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.exceptions.IsManException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.Status;
import org.hibernate.proxy.HibernateProxyHelper;

/**
 * Template for one Hibernate unit of work: the session bound to the thread for the entity,
 * a transaction around trxOperation, the lazy associations initialised before the commit,
 * a rollback and translated exception on failure.
 * <p/>
 * When dbbean is set (by setup or by an overriding execute), the companion tasks of its
 * CompanionTaskManager are run with it: the new-transaction pre tasks in their own
 * transaction before, the same-transaction tasks before and after trxOperation, and the
 * new-transaction post tasks in their own transaction after the commit. The manager is
 * cleared once they all succeeded.
 * <p/>
 * The session is left open and bound to the thread after a successful commit; a rollback
 * closes it.
 */
public abstract class DBTransaction {

	private static final Log logger = LogFactory.getLog(DBTransaction.class);

	/** The bean the unit of work is about, if any. */
	protected Databean dbbean;

	private Class entity;
	private boolean stateless;
	private SessionManager.Handle handle;
	private Session session;

	/**
	 * The work itself, inside the transaction.
	 *
	 * @param session the current session
	 * @return the result handed back by execute
	 */
	protected abstract Object trxOperation(Session session) throws Exception;

	/**
	 * Hook run before the session is opened, e.g. to set dbbean.
	 */
	protected void setup() {
	}

	/**
	 * Initialises the result and its lazy associations before the commit.
	 *
	 * @param result what trxOperation returned
	 * @param lazyArgs the association paths given to execute
	 */
	protected void initialize(Object result, Object[] lazyArgs) throws Exception {
		HibernateUtils.initializeLazy(result, lazyArgs);
	}

	public Object execute(Class entity) throws IsManException {
		return execute(entity, null);
	}

	/**
	 * @param entity the mapped class whose session factory is used
	 * @param lazyProps the association paths to initialise on the result
	 */
	public Object execute(Class entity, Object[] lazyProps) throws IsManException {
		this.entity = entity;
		this.stateless = false;
		return perform(lazyProps);
	}

	/**
	 * Runs the unit of work in the stateless session of the entity.
	 */
	public Object executeStateless(Class entity) throws IsManException {
		this.entity = entity;
		this.stateless = true;
		return perform(null);
	}

	private Object perform(Object[] lazyProps) throws IsManException {
		setup();
		handle = SessionManager.Handle.getInstance();
		CompanionTaskManager companions = dbbean == null ? null : dbbean.getCompanionTaskManager();
		Object result = null;
		try {
			getSession();
			// A bean handed in (a form's, detached, or one a query read read-only) stands for its row: an
			// instance of that row read earlier in this request's session must not stand in its way.
			if (dbbean != null && dbbean.isPersistent() && !stateless && (!session.contains(dbbean) || readOnly(dbbean))) {
				Class type = HibernateProxyHelper.getClassWithoutInitializingProxy(dbbean);
				for (Object read : new ArrayList(((SessionImplementor) session).getPersistenceContext().getEntitiesByKey().values())) {
					if (read.getClass() == type && dbbean.getKey().equals(((Databean) read).getKey())) {
						session.evict(read);
					}
				}
			}
			if (companions != null) {
				performTasksInNewTrx(companions.getPreTasks(CompanionTaskManager.NEW_TRX));
			}

			trxBegin();
			if (companions != null) {
				performTasks(companions.getPreTasks(CompanionTaskManager.SAME_TRX));
			}
			result = trxOperation(session);
			if (companions != null) {
				performTasks(companions.getPostTasks(CompanionTaskManager.SAME_TRX));
			}
			initialize(result, lazyProps);
			trxCommit();

			if (companions != null) {
				performTasksInNewTrx(companions.getPostTasks(CompanionTaskManager.NEW_TRX));
				companions.clear();
			}
		} catch (StaleObjectStateException e) {
			logger.debug("execute(): handling StaleObjectStateException", e);
			trxRollback();
			throw new IsManException("error.isman.staleObject");
		} catch (IsManException e) {
			trxRollback();
			throw e;
		} catch (Exception e) {
			logger.error("execute(): error encountered", e);
			trxRollback();
			ExceptionHandler.handleExceptions(e);
			throw new IsManException(e.getMessage(), e);
		}
		return result;
	}

	private boolean readOnly(Object bean) {
		EntityEntry entry = ((SessionImplementor) session).getPersistenceContext().getEntry(bean);
		return entry != null && entry.getStatus() == Status.READ_ONLY;
	}

	/**
	 * Saves, refreshes, updates or deletes the bean of each task in the current session.
	 */
	private void performTasks(List<CompanionTaskManager.Task> tasks) {
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		Session current = getSession();
		for (CompanionTaskManager.Task task : tasks) {
			Databean bean = task.getDatabean();
			logger.debug("execute(): companion task " + task.getType() + " on " + bean.getClass().getName());
			if (task.isCreate()) {
				current.save(bean);
			} else if (task.isRead()) {
				current.refresh(bean);
			} else if (task.isUpdate()) {
				current.update(bean);
			} else if (task.isDelete()) {
				current.delete(bean);
			}
		}
	}

	private void performTasksInNewTrx(List<CompanionTaskManager.Task> tasks) {
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		trxBegin();
		performTasks(tasks);
		trxCommit();
	}

	protected void trxBegin() {
		SessionManager.trxBegin(handle);
	}

	protected void trxCommit() {
		SessionManager.trxCommit(handle);
	}

	/**
	 * Rolls back the current transaction and closes the session. Nothing is done when no
	 * session was reached for the entity.
	 */
	protected void trxRollback() {
		if (handle != null && handle.getJndiName() != null) {
			SessionManager.trxRollback(handle);
		}
	}

	protected void closeSession() {
		SessionManager.close(handle);
	}

	/**
	 * @return the session bound to the thread for the entity, opened anew after closeSession
	 */
	protected Session getSession() {
		session = stateless ? SessionManager.getStatelessSession(entity, handle)
				: SessionManager.getSession(entity, handle);
		return session;
	}
}
