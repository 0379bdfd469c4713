/*
 * Writes each log4j event as one row through a JDBC insert, opening one connection lazily on the
 * first event and reusing it for the events after. The url, user and password setters must run
 * before the first event arrives. A failed insert is reported to the appender's error handler, and
 * the connection is then closed and dropped, so the next event opens a fresh one.
 */
package biz.raldanix.web;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.ISO8601DateFormat;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stores the trail lines that Tracer writes (kept by Log4JInSysTrackerFilter) as ActivityTrail
 * rows, read back by TraceViewer: the line without its tag and with Tracer's doubled quotes undone,
 * and the MDC values of Tracer and LoggerUtils (quotes around class and activity removed, NULL
 * read as no value).
 */
public class ActivityTrailAppender extends AppenderSkeleton {
	/**
	 * The id comes from the database sequence, and append binds the twelve placeholders by
	 * position, so adding a column means renumbering those calls.
	 */
	static final String INSERT = "INSERT INTO activity_trail (id, datestamp, log_time, log_entry, log_ndc, action_class_fqn,"
			+ " username, ref_class, ref_key, activity, indicator, user_action, ip)"
			+ " VALUES (nextval('hibernate_sequence'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private String url;
	private String user;
	private String password;
	private Connection connection;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	protected void append(LoggingEvent event) {
		try {
			if (connection == null)
				connection = DriverManager.getConnection(url, user, password);
			PreparedStatement st = connection.prepareStatement(INSERT);
			try {
				st.setTimestamp(1, new Timestamp(event.getTimeStamp()));
				st.setString(2, new ISO8601DateFormat().format(new Date(event.getTimeStamp())));
				// Drops the first character of the rendered message, then turns each doubled quote
				// back into one, e.g. "Xit''s" is stored as "it's".
				st.setString(3, event.getRenderedMessage().substring(1).replace("''", "'"));
				st.setString(4, event.getNDC());
				st.setString(5, event.getLoggerName());
				st.setString(6, mdc(event, LoggerUtils.USER));
				st.setString(7, mdc(event, Tracer.CLASS));
				String key = mdc(event, Tracer.KEY);
				// The key is stored as BIGINT, and as SQL null when the MDC has no key.
				st.setObject(8, key == null ? null : Long.valueOf(key), Types.BIGINT);
				st.setString(9, mdc(event, Tracer.ACTIVITY));
				st.setString(10, mdc(event, Tracer.INDICATOR));
				st.setString(11, mdc(event, LoggerUtils.ACTION));
				st.setString(12, mdc(event, LoggerUtils.IP));
				st.executeUpdate();
			} finally {
				// Runs even when binding or executing throws, since each event prepares its own
				// statement.
				st.close();
			}
		} catch (SQLException e) {
			errorHandler.error("activity trail not stored", e, ErrorCode.WRITE_FAILURE);
			close();
		}
	}

	private static String mdc(LoggingEvent event, String key) {
		Object value = event.getMDC(key);
		// Strips one pair of surrounding quotes, e.g. 'Order' becomes Order.
		return value == null || "NULL".equals(value) ? null : value.toString().replaceAll("^'(.*)'$", "$1");
	}

	public void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			errorHandler.error("activity trail connection not closed", e, ErrorCode.CLOSE_FAILURE);
		}
		// Cleared even when closing fails, so the next append reconnects.
		connection = null;
	}

	public boolean requiresLayout() {
		return false;
	}
}
