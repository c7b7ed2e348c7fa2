/*
 * Reads each script whole as UTF-8, splits it at semicolons and runs each non-blank piece through
 * DataEdit on one connection, building one report line per script. A connection that the caller
 * passes in stays open for the caller. With null, one is opened from the system settings and
 * closed at the end.
 */
package com.dallera.sql;

import com.dallera.db.DBFactory;
import com.dallera.db.DataEdit;
import com.dallera.db.util.JxDataSourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the SQL scripts that a bundle ships in sql/[system database type]/*.sql, in name order.
 */
public class SqlScriptRunner {

	private static final Logger LOG = LoggerFactory.getLogger(SqlScriptRunner.class);

	/**
	 * @param conn null: the system database
	 * @return one line a script: its name and how many statements ran, or why it stopped
	 */
	public String runScript(Bundle bundle, Connection conn) {
		// The folder follows the static system database type; e.g. MYSQL gives sql/mysql.
		String dir = "sql/" + JxDataSourceUtil.getSysDatabaseType().toLowerCase();
		// false means subfolders are not searched; findEntries gives null when nothing matches,
		// hence the empty list below.
		Enumeration<URL> found = bundle.findEntries(dir, "*.sql", false);
		List<URL> scripts = found == null ? new ArrayList<URL>() : Collections.list(found);
		// findEntries promises no order, so scripts are sorted by path; as strings, 10.sql sorts
		// before 2.sql.
		scripts.sort(Comparator.comparing(URL::getPath));
		StringBuilder result = new StringBuilder();
		boolean own = conn == null;
		try {
			// No connection is opened when there are no scripts, so a bundle without scripts never
			// touches the database.
			if (own && !scripts.isEmpty()) {
				conn = JxDataSourceUtil.getConnection(null);
			}
			DataEdit de = DBFactory.getDataEdit(null, null);
			for (URL script : scripts) {
				String name = script.getPath().substring(script.getPath().lastIndexOf('/') + 1);
				int count = 0;
				try (InputStream in = script.openStream()) {
					// e.g. the text "create table A(x int); insert into A values(1);" gives three
					// pieces; the last is blank and skipped, so count ends at 2.
					for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
						if (!sql.trim().isEmpty()) {
							// No transaction is started here, so on an autocommit connection the
							// statements before a failure stay applied.
							de.execute(conn, sql.trim(), null);
							count++;
						}
					}
					result.append(name).append(": ").append(count).append(" statements\r\n");
				} catch (SQLException | IOException e) {
					LOG.error(name + ": " + e.getMessage());
					result.append(name).append(": failed after ").append(count).append(" statements, ").append(e.getMessage()).append("\r\n");
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage());
			result.append(e.getMessage());
		} finally {
			// A connection that the caller passed in is never closed here.
			if (own) {
				JxDataSourceUtil.close(conn);
			}
		}
		return result.toString();
	}
}
