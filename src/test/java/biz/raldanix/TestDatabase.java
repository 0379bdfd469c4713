/*
 * Gives tests plain SQL on the local PostgreSQL database. Every call opens its own connection and
 * closes it in a finally block, so nothing is shared between calls or kept open after one. update
 * and value bind their varargs to the ? marks in order. insertBean builds one INSERT whose key
 * comes from hibernate_sequence, with the common bean columns set to fixed values.
 */
package biz.raldanix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Test helper: plain JDBC on the program's database, as scripts/db.sh makes it. */
public class TestDatabase {

	public static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/aan", "aan", "aan");
	}

	/**
	 * Binds each value to its ? mark in order (JDBC positions start at 1, hence i + 1) and returns
	 * the count of rows changed; the connection is closed even when the statement fails.
	 */
	public static int update(String sql, Object... values) throws Exception {
		Connection c = connect();
		try {
			PreparedStatement st = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			return st.executeUpdate();
		} finally {
			c.close();
		}
	}

	/**
	 * Returns the first column of the first row. Both an empty result and a SQL NULL give null, so
	 * callers cannot tell the two apart.
	 */
	public static Object value(String sql, Object... values) throws Exception {
		Connection c = connect();
		try {
			PreparedStatement st = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			c.close();
		}
	}

	/** Inserts one row of a Databean table: the common columns plus the given column/value pairs; returns its key. */
	public static long insertBean(String table, int entityId, Object... columnsAndValues) throws Exception {
		// The key is drawn from the sequence before the insert so that it can be bound as id and
		// returned to the caller.
		long key = ((Number) value("SELECT nextval('hibernate_sequence')")).longValue();
		StringBuilder cols = new StringBuilder("id, version, key_type, parent_key, parent_type, active, processing, deleted, archived, created_by");
		// Only id and key_type are bound; the other common columns are literals, so every row
		// starts active, not deleted and created by 'test'.
		StringBuilder marks = new StringBuilder("?, 0, ?, -1, 0, true, false, false, false, 'test'");
		// columnsAndValues must alternate name and value: ("name", "X", "city", "Y") appends two
		// columns and gives the values key, entityId, "X", "Y".
		Object[] values = new Object[2 + columnsAndValues.length / 2];
		values[0] = key;
		values[1] = entityId;
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			cols.append(", ").append(columnsAndValues[i]);
			marks.append(", ?");
			values[2 + i / 2] = columnsAndValues[i + 1];
		}
		update("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", values);
		return key;
	}
}
