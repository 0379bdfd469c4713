/*
 * Keeps one Hibernate session, transaction and interceptor per thread for each session factory,
 * each factory known by the JNDI name read from its configuration. init builds the factories and
 * records which class and entity names each one maps. getSession or getStatelessSession resolves
 * an entity class to its name, writes that name into the caller's Handle, and opens or reuses this
 * thread's session. The trx and close methods take that Handle, so one of those calls must come
 * first. All state lives in static maps keyed by name, whose ThreadLocal values keep the threads
 * apart.
 */
package biz.raldanix.dao.hibernate;

import biz.raldanix.exceptions.IsManFatalException;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * Responsible for managing hibernate threadLocal sessions for the given Domain Objects
 * used by the domain configured for this application
 * 
 * 
 */
public class SessionManager {

    private static final Log logger = LogFactory.getLog(SessionManager.class);

    /**
     * Map keys by the corresponding JNDI name .
     */
    private static final ConcurrentMap<String, List<String>> entityRegistry = new ConcurrentHashMap<>();

    /**
     * Each map holds one ThreadLocal per factory name, created in buildSessionFactory, so a thread
     * has at most one session, one transaction and one interceptor per factory. A name that init
     * never registered has no entry, and the get(...).get() chains below then throw
     * NullPointerException.
     */
    private static final ConcurrentMap<String, ThreadLocal<Session>> threadSessions = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, ThreadLocal<Transaction>> threadTransactions = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, ThreadLocal<Interceptor>> threadInterceptors = new ConcurrentHashMap<>();

    private SessionManager() {}

    /**
     * Builds one factory per configuration resource, in the given order. A HibernateException
     * stops the loop and leaves the factories already built registered. It is rethrown as
     * ExceptionInInitializerError, an Error that catch (Exception) does not catch.
     */
    public static void init(String ... hibernateConfigFileLocations) {

        try {

            Assure.notNull(hibernateConfigFileLocations, "The location of the hibernate cfg files are not setup in the isman.xml file");

            for (String location : hibernateConfigFileLocations) {
                Configuration config = new Configuration().configure(location);
                buildSessionFactory(config);
            }

        } catch (HibernateException he) {
            logger.error("Error configuring Hibernate!", he);
            throw new ExceptionInInitializerError(he);
        }
    }

    /**
     * The built factory is not kept here; lookupFactory reaches it later only through JNDI, under
     * the hibernate.session_factory_name value read below, and that name is returned.
     */
    private static String buildSessionFactory(Configuration hibernateConfig) throws HibernateException {

        hibernateConfig.buildSessionFactory();

        String jndiName = hibernateConfig.getProperty(Environment.SESSION_FACTORY_NAME);
        // Running init again for a name replaces its three ThreadLocals, so sessions bound through
        // the old ones are no longer reachable, while the entity list below is reused and appended
        // to.
        threadTransactions.put(jndiName, new ThreadLocal<Transaction>());
        threadInterceptors.put(jndiName, new ThreadLocal<Interceptor>());
        threadSessions.put(jndiName, new ThreadLocal<Session>());

        List<String> listResources = entityRegistry.get(jndiName);
        if (listResources == null) {
            listResources = new ArrayList<>();
            entityRegistry.put(jndiName, listResources);
        }

        String clazz;

        for (Iterator classes = hibernateConfig.getClassMappings(); classes.hasNext();) {
            PersistentClass mapping = (PersistentClass) classes.next();
            clazz = mapping.getClassName();
            listResources.add(clazz);
            // an entity mapped under an interface's name (biz.raldanix.account.Account)
            listResources.add(mapping.getEntityName());
            logger.debug(MessageFormat.format("Added jndi:{0} class: {1}", jndiName, clazz));
        }

        SchemaUpdate updater = new SchemaUpdate(hibernateConfig);
        updater.execute(false, false);

        return jndiName;

    }

    public static String getJndiName(Class clazz) {
        return getJndiName(clazz.getName());
    }

    /**
     * Returns the first name whose list holds the class or entity name. If a name is listed under
     * two factories, the result depends on ConcurrentHashMap iteration order, which is not fixed.
     */
    public static String getJndiName(String clazz) {

        String jndiName = null;

        for (Map.Entry<String, List<String>> entry : entityRegistry.entrySet()) {
            if (entry.getValue().contains(clazz)) {
                jndiName = entry.getKey();
                break;
            }
        }

        if (ConvertUtils.isBlank(jndiName)) {
            // Thrown before the try blocks of getSession and getStatelessSession, so it reaches
            // their callers as HibernateException, not IsManFatalException.
            throw new HibernateException("The given class does not exist");
        }
        return jndiName;
    }

    /**
     * Opens a fresh context for each lookup. A lookup failure becomes IsManFatalException; a
     * failure to close the context is only logged, so the factory found still reaches the caller.
     */
    private static SessionFactory lookupFactory(String jndiName) {

        Context initialContext = null;
        try {

            initialContext = new InitialContext();
            return (SessionFactory) initialContext.lookup(jndiName);

        } catch (NamingException e) {

            throw new IsManFatalException(e);

        } finally {

            try {
                if (initialContext != null) {
                    initialContext.close();
                }
            } catch (NamingException e) {
                // we should be ok ignoring the exception
                logger.error("getSessionFactory(): Errors found When closing the Context:", e);
                initialContext = null;
            }
        }
    }

    private static Session retrieve(String jndiName) {
        return threadSessions.get(jndiName).get();
    }

    /**
     * Overwrites db's name with the one resolved from entity, so that Handle then steers trxBegin
     * and close. A session already bound for this thread is returned as it is; otherwise one is
     * opened, with this thread's interceptor if one is registered, and bound.
     */
    public static Session getSession(Class entity, Handle db) throws IsManFatalException {

        db.setJndiName(getJndiName(entity));

        Session s = retrieve(db.getJndiName());

        try {

            if (s == null) {

                logger.debug("Opening new Session for this thread.");

                SessionFactory factory = lookupFactory(db.getJndiName());

                Interceptor interceptor = getInterceptor(db.getJndiName());

                if (interceptor != null) {

                    logger.debug("Using interceptor: " + interceptor.getClass().getName());

                    s = factory.openSession(interceptor);

                } else {

                    s = factory.openSession();

                }

                threadSessions.get(db.getJndiName()).set(s);

            }
        } catch (HibernateException e) {

            throw new IsManFatalException(e);

        }

        return s;

    }

    /**
     * Uses the same per-thread slot as getSession. A StatelessSession is not a Session, so the
     * work gets a fresh session of its own instead: the one bound before is closed, and the new
     * one, opened without the interceptor, is bound in its place.
     */
    public static Session getStatelessSession(Class entity, Handle db) throws IsManFatalException {

        String jndiName = getJndiName(entity);

        db.setJndiName(jndiName);

        Session s = retrieve(jndiName);

        // A null slot also fails this test. close also empties this thread's transaction slot for
        // the name, so trxBegin must come after this call.
        if (!(s instanceof StatelessSession)) {
            close(db);
            s = null;
        }

        try {

            if (s == null) {

                logger.debug("Opening new Session of its own for this thread's stateless work.");

                SessionFactory factory = lookupFactory(jndiName);

                // Unlike getSession, no interceptor is applied here.
                s = factory.openSession();

                threadSessions.get(jndiName).set(s);

            }

        } catch (HibernateException e) {

            throw new IsManFatalException(e);

        }

        return s;

    }

    public static void close(Handle db) throws IsManFatalException {
        close(db, false);
    }

    /**
     * Forgets this thread's transaction for the name without committing or rolling it back, then
     * closes the session, clearing it first when clear is true.
     */
    public static void close(Handle db, boolean clear) throws HibernateException {

        ThreadLocal<Session> sessionTL = threadSessions.get(db.getJndiName());

        threadTransactions.get(db.getJndiName()).set(null);

        doSessionClose(sessionTL, clear);

    }

    public static void closeAll() throws IsManFatalException {
        closeAll(false);
    }

    public static void closeAndClearAll() throws IsManFatalException {
        closeAll(true);
    }

    /**
     * Every transaction slot is dropped before any session is closed. If one close throws, the
     * loop stops and the remaining sessions stay bound.
     */
    public static void closeAll(boolean clear) throws IsManFatalException {

        try {

            for (ThreadLocal<Transaction> trxTL : threadTransactions.values()) {
                trxTL.set(null);
            }

            for (ThreadLocal<Session> sessionTL : threadSessions.values()) {
                doSessionClose(sessionTL, clear);
            }

        } catch (HibernateException e) {

            throw new IsManFatalException(e);

        }

    }

    /**
     * An already closed session is skipped but its slot is still emptied; if s.close() throws, the
     * slot keeps the session.
     */
    private static void doSessionClose(ThreadLocal<Session> sessionTL, boolean clear) {

        Session s = sessionTL.get();

        if (s != null && s.isOpen()) {

            if (clear) {
                s.clear();
            }

            logger.debug("Closing Session of this thread.");

            s.close();

        }

        sessionTL.set(null);

    }

    /**
     * Needs a session already bound for db's name; otherwise retrieve returns null and the call
     * fails. A transaction already in the slot is reused, so repeated calls share it. Returns db
     * so calls can be chained.
     */
    public static Handle trxBegin(Handle db) throws IsManFatalException {

        ThreadLocal<Transaction> trxTL = threadTransactions.get(db.getJndiName());

        Transaction trx = trxTL.get();

        try {

            if (trx == null) {

                logger.debug("Starting new database transaction in this thread.");

                trx = retrieve(db.getJndiName()).beginTransaction();

                trxTL.set(trx);
            }

        } catch (HibernateException e) {

            throw new IsManFatalException(e);

        }

        return db;

    }

    public static void trxCommit(Handle db) throws HibernateException {

        ThreadLocal<Transaction> trxTL = threadTransactions.get(db.getJndiName());

        Transaction trx = trxTL.get();

        // If commit throws, the set(null) below is skipped and the transaction stays in the slot,
        // where a later trxRollback still finds it.
        if (trx != null && !trx.wasCommitted() && !trx.wasRolledBack()) {
            logger.debug("Committing database transaction of this thread.");
            trx.commit();
        }

        trxTL.set(null);

    }

    public static void trxRollback(Handle db) throws IsManFatalException {

        ThreadLocal<Transaction> trxTL = threadTransactions.get(db.getJndiName());

        Transaction trx = trxTL.get();

        try {

            // Emptied first, so the slot is empty even when rollback throws.
            trxTL.set(null);

            if (trx != null && !trx.wasCommitted() && !trx.wasRolledBack()) {

                logger.debug("Trying to rollback database transaction of this thread.");

                trx.rollback();

            }

        } catch (HibernateException e) {

            throw new IsManFatalException(e);

        } finally {

            // Clears and closes the session in every case, including when no transaction was
            // bound; an exception here replaces one thrown by the catch above.
            close(db, true);

        }

    }

    /**
     * threadInterceptors has the same keys as the other maps, so every registered name is rolled
     * back and closed for this thread.
     */
    public static void trxRollbackAll() throws IsManFatalException {

        for (String jndiName : threadInterceptors.keySet()) {
            trxRollback(Handle.getInstance(jndiName));
        }

    }


    /**
     * Only getSession applies the interceptor, and only when it opens a new session. Nothing in
     * this class removes it, so it stays for this thread until it is replaced.
     */
    public static void registerInterceptor(Class entity, Interceptor i) {

        String jndiName = getJndiName(entity);
        threadInterceptors.get(jndiName).set(i);

    }

    private static Interceptor getInterceptor(String jndiName) {

        return threadInterceptors.get(jndiName).get();

    }

    public static Handle getHandle(Class entity) {
        return Handle.getInstance(getJndiName(entity));
    }

    /**
     * getInstance() gives a Handle with no name; getSession or setJndiName must fill it before it
     * goes to close or the trx methods.
     */
    public static class Handle implements Serializable {
        private String jndiName;

        private Handle(String jndiName) {
            this.jndiName = jndiName;
        }

        private Handle() {}

        public String getJndiName() {
            return jndiName;
        }

        public void setJndiName(String jndiName) {
            this.jndiName = jndiName;
        }

        public static Handle getInstance(String jndiName) {
            return new Handle(jndiName);
        }

        public static Handle getInstance() {
            return new Handle();
        }
    }

}
