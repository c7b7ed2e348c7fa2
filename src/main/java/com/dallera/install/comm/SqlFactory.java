/*
 * Maps an installer flag to a new SqlInstall of that database. The match is exact and
 * case-sensitive, so MySQL, an unknown flag or null gives null.
 */
package com.dallera.install.comm;

/**
 * 根据数据库标识得到安装类
 */
public class SqlFactory {

	/**
	 * @param flag mysql, mssqlserver or oracle
	 */
	public static SqlInstall getSqlInstall(String flag) {
		if ("mysql".equals(flag)) {
			return new com.dallera.install.comm.mysql.SqlInstallImpl();
		} else if ("mssqlserver".equals(flag)) {
			return new com.dallera.install.comm.mssqlserver.SqlInstallImpl();
		} else if ("oracle".equals(flag)) {
			return new com.dallera.install.comm.oracle.SqlInstallImpl();
		}
		return null;
	}
}
