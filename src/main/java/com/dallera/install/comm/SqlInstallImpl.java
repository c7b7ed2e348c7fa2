/*
 * Holds the steps that are the same for every database. They read the inputs driver, username2,
 * password2 and dbtype, and take the URL from getDatabaseUrl, which subclasses may override.
 * canInstall chains the steps: it connects as the new user, writes the settings that make the new
 * database the system one, and then reports whether that database still needs initialising.
 */
package com.dallera.install.comm;

import com.dallera.db.util.JxDataSourceUtil;
import com.dallera.jbo.util.JxException;
import com.dallera.util.SysPropertyUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * 各数据库安装的公共部分
 */
public abstract class SqlInstallImpl implements SqlInstall {

	/**
	 * Connects to the new database as its user.
	 */
	@Override
	public boolean checkInstallConnected(Map<String, String> params) throws JxException {
		Connection conn = null;
		try {
			conn = JxDataSourceUtil.getConnection(params.get("driver"), getDatabaseUrl(params), params.get("username2"),
					params.get("password2"));
			// A null connection means the driver refused the URL; that is reported as false, not
			// thrown.
			return conn != null;
		} catch (SQLException e) {
			throw new JxException(e.getMessage());
		} finally {
			JxDataSourceUtil.close(conn);
		}
	}

	/**
	 * Records the new database as the system database.
	 * @return true while it is not initialised
	 */
	@Override
	public boolean canInstall(Map<String, String> params) throws JxException {
		if (!checkInstallConnected(params)) {
			throw new JxException("Get database connection faild. dburl=" + getDatabaseUrl(params));
		}
		// Settings are written only after the connection works, so a failed check leaves the
		// stored ones unchanged; isInit runs after the new settings are in the file.
		saveDbProperties(params);
		return !DbTestUtil.isInit();
	}

	/**
	 * Stores the connection of the new database.
	 */
	@Override
	public void saveDbProperties(Map<String, String> params) throws JxException {
		store("jx.db.driver", params.get("driver"));
		store("jx.db.url", getDatabaseUrl(params));
		store("jx.db.username", params.get("username2"));
		store("jx.db.password", params.get("password2"));
		store("jx.db.type", params.get("dbtype"));
	}

	private static void store(String key, String value) {
		// A null input is skipped, so the stored value of that key stays; e.g. without a dbtype
		// input jx.db.type keeps its earlier value.
		if (value != null) {
			SysPropertyUtil.storeBaseProperties(key, value);
		}
	}

	@Override
	public String getDatabaseUrl(Map<String, String> params) throws JxException {
		// The default takes the page's URL unchanged.
		return params.get("dburl");
	}
}
