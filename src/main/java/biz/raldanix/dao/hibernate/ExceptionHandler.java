package biz.raldanix.dao.hibernate;

import biz.raldanix.exceptions.IsManDuplicateIdentityException;
import biz.raldanix.exceptions.IsManException;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.StaleStateException;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.exception.JDBCExceptionHelper;

/**
 * Turns the Hibernate and JDBC exceptions it knows into the application's exceptions.
 * An exception it does not know is only logged, and the caller decides what to throw.
 */
public class ExceptionHandler {

	private static final Log logger = LogFactory.getLog(ExceptionHandler.class);

	/**
	 * DAOProxy looks for this text in the message to tell a broken reference from a duplicate.
	 */
	public static final String REFERENTIAL_INTEGRITY_VIOLATION = "referential integrity violation";

	/** SQL states of a foreign key (and restrict) violation. */
	private static final String FOREIGN_KEY_VIOLATION = "23503";
	private static final String RESTRICT_VIOLATION = "23001";

	private ExceptionHandler() {
	}

	/**
	 * @param e the exception caught around a unit of work
	 * @throws IsManException the translation of a known exception (an IsManException as is,
	 *             a stale object, a constraint violation, a lost connection)
	 */
	public static void handleExceptions(Exception e) throws IsManException {

		if (e instanceof IsManException) {
			throw (IsManException) e;
		}

		for (Throwable t = e; t != null; t = t.getCause()) {

			if (t instanceof StaleStateException) {
				logger.debug("handleExceptions(): stale object", t);
				throw new IsManException("error.isman.staleObject");
			}

			if (t instanceof ConstraintViolationException) {
				ConstraintViolationException cve = (ConstraintViolationException) t;
				SQLException sqle = cve.getSQLException();
				String state = JDBCExceptionHelper.extractSqlState(sqle);
				String detail = cve.getConstraintName() != null ? cve.getConstraintName() : sqle.getMessage();
				logger.debug("handleExceptions(): constraint violation, SQL state " + state, t);
				if (FOREIGN_KEY_VIOLATION.equals(state) || RESTRICT_VIOLATION.equals(state)) {
					throw new IsManDuplicateIdentityException(REFERENTIAL_INTEGRITY_VIOLATION + ": " + detail,
							"error.isman.referentialConstraint");
				}
				throw new IsManDuplicateIdentityException(detail, "error.isman.duplicate.identity");
			}

			if (t instanceof JDBCConnectionException) {
				logger.error("handleExceptions(): database connection error", t);
				throw new IsManException("error.isman.db.connection");
			}
		}

		logger.error("handleExceptions(): no translation for this exception", e);
	}
}
