/*
 * Opens JDBC connections by creating the driver class directly rather than through DriverManager.
 * The connection settings of the system database or of a named data source come from
 * SysPropertyUtil. close logs failures instead of throwing, so it can sit in finally blocks. The
 * system database type is a static field that holds ORACLE until setSysDatabaseType changes it;
 * SqlScriptRunner uses it to pick its script folder.
 */
package com.dallera.db.util;

import com.dallera.util.SysPropertyUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接工具
 */
public class JxDataSourceUtil {

	private static final Logger LOG = LoggerFactory.getLogger(JxDataSourceUtil.class);

	private static String sysDatabaseType = "ORACLE";

	/**
	 * Loads the driver class and connects with it.
	 * @return null when the driver does not take this url
	 */
	public static Connection getConnection(String driver, String url, String user, String password) throws SQLException {
		Driver d;
		try {
			// The driver needs a public no-argument constructor; any reflection or runtime failure
			// becomes an SQLException that names the driver.
			d = (Driver) Class.forName(driver).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new SQLException("Can not load the driver " + driver + ": " + e, e);
		}
		Properties info = new Properties();
		// A missing user or password is left out of info, because Properties, being a Hashtable,
		// throws on a null value.
		if (user != null) {
			info.setProperty("user", user);
		}
		if (password != null) {
			info.setProperty("password", password);
		}
		// Driver.connect returns null rather than throwing for a URL it does not take, so every
		// caller must test for null.
		return d.connect(url, info);
	}

	/**
	 * @param dataSource the data source's name, null for the system database
	 * @return the connection whose settings are stored under jx.db.[name.]driver, url, username and password
	 */
	public static Connection getConnection(String dataSource) throws SQLException {
		// e.g. dataSource report reads jx.db.report.driver, jx.db.report.url and so on, while null
		// reads jx.db.driver.
		String prefix = dataSource == null ? "jx.db." : "jx.db." + dataSource + ".";
		return getConnection(SysPropertyUtil.getBaseProperty(prefix + "driver"), SysPropertyUtil.getBaseProperty(prefix + "url"),
				SysPropertyUtil.getBaseProperty(prefix + "username"), SysPropertyUtil.getBaseProperty(prefix + "password"));
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.warn(e.getMessage());
			}
		}
	}

	public static String getSysDatabaseType() {
		return sysDatabaseType;
	}

	public static void setSysDatabaseType(String type) {
		sysDatabaseType = type;
	}
}
