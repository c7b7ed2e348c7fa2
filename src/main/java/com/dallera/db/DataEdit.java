/*
 * Runs one statement through DataQuery.prepare on a connection that the caller owns and keeps
 * open; only the statement is closed.
 */
package com.dallera.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 执行数据库的更新语句
 */
public class DataEdit {

	/**
	 * Runs one statement with its values bound as parameters.
	 */
	public boolean execute(Connection conn, String sql, Object[] params) throws SQLException {
		try (PreparedStatement ps = DataQuery.prepare(conn, sql, params)) {
			// JDBC's execute gives true only when the statement yields a result set, so a
			// successful insert or update returns false.
			return ps.execute();
		}
	}
}
