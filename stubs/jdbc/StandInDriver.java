/*
 * A STAND-IN, not a real driver: SQL Server and Oracle servers can't be had here. This JDBC driver takes
 * jdbc:sqlserver: and jdbc:oracle: URLs and hands every statement to an in-memory H2 database in that
 * vendor's compatibility mode, one database a URL, kept as long as the JVM runs. The server administration
 * that H2 has no form for (create database, login, user or tablespace, grant, use, exec) is written to the
 * log and answered as done. User and password are not checked.
 */
package stubs.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {

	private static final Logger LOG = Logger.getLogger(StandInDriver.class.getName());

	private static final Pattern ADMIN = Pattern.compile("\\s*(create\\s+(database|login|user|tablespace)|grant|use|exec)\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:oracle:"));
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		String mode = url.startsWith("jdbc:oracle:") ? "Oracle" : "MSSQLServer";
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + url.replaceAll("\\W", "_") + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1");
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, m, args) -> {
			// An administration statement gets a prepared statement whose boolean methods give
			// false, int methods 0 and all others null, so executeQuery on it gives null, unlike a
			// real JDBC driver, which returns a result set or throws.
			if (m.getName().equals("prepareStatement") && ADMIN.matcher((String) args[0]).matches()) {
				LOG.info("stand-in server, taken as done: " + args[0]);
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PreparedStatement.class },
						(p, sm, a) -> sm.getReturnType() == boolean.class ? false : sm.getReturnType() == int.class ? 0 : null);
			}
			try {
				return m.invoke(h2, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
