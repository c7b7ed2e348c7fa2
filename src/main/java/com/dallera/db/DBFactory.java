/*
 * Both methods ignore the database type and session and build a new object on every call; neither
 * object keeps state, since each method takes its connection.
 */
package com.dallera.db;

import com.dallera.jbo.auth.JxSession;

/**
 * Hands out the data-access objects of a database type (null: the system database).
 * One plain JDBC implementation serves every type.
 */
public class DBFactory {

	public static DataQuery getDataQuery(String dbtype, JxSession session) {
		return new DataQuery();
	}

	public static DataEdit getDataEdit(String dbtype, JxSession session) {
		return new DataEdit();
	}
}
