/*
 * Counts table rows with a query whose values are bound as parameters. The form without a
 * connection opens a system-database connection from the stored settings, hands it to the
 * connection form and closes it in every case. prepare binds values by position and is shared with
 * DataEdit.
 */
package com.dallera.db;

import com.dallera.db.util.JxDataSourceUtil;
import com.dallera.jbo.util.JxException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 数据库查询
 */
public class DataQuery {

	/**
	 * Counts the rows of a table of the system database.
	 */
	public int count(String table, String where, Object[] params) throws JxException {
		Connection conn = null;
		try {
			conn = JxDataSourceUtil.getConnection(null);
			return count(conn, table, where, params);
		} catch (SQLException e) {
			// Only the SQLException's message reaches the JxException; its cause and SQL state are
			// dropped.
			throw new JxException(e.getMessage());
		} finally {
			JxDataSourceUtil.close(conn);
		}
	}

	/**
	 * select count(*) from table [where where], the values bound to the where's parameters.
	 */
	public int count(Connection conn, String table, String where, Object[] params) throws JxException {
		// table and where go into the SQL text, and only params is bound; e.g. table T, where "a =
		// ?" and params {5} give select count(*) from T where a = ? with 5 bound.
		String sql = "select count(*) from " + table + (where == null ? "" : " where " + where);
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			// A count(*) query without group by always returns exactly one row, so the result of
			// next() is not checked.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			throw new JxException(e.getMessage());
		}
	}

	static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		// JDBC parameters count from 1, hence i + 1; null params binds nothing.
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
