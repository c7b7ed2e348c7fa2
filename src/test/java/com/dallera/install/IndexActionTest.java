/*
 * Walks the installer's jobs against a live MariaDB, each test relying on the state that the
 * earlier ones left: the database and user named DBNAME, and the settings file. Proxies answer the
 * OSGi and servlet calls: fake returns one fixed object for any method, and bundle serves .sql
 * files from a folder. Step 7 repeats creation and script install for SQL Server and Oracle
 * through stubs.jdbc.StandInDriver.
 */
package com.dallera.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallera.db.DBFactory;
import com.dallera.db.util.JxDataSourceUtil;
import com.dallera.install.action.IndexAction;
import com.dallera.install.comm.DbTestUtil;
import com.dallera.install.comm.SqlFactory;
import com.dallera.util.SysPropertyUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.struts2.osgi.host.OsgiHost;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The jobs in the order a person takes them, on the MariaDB of the settings db.url, db.user and
 * db.password, then on the SQL Server and Oracle stand-in. The OSGi host is faked through the calls it makes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexActionTest {

	/**
	 * URL, USER and PASSWORD are the administrator's login; the tests expect it to be able to
	 * create databases and users.
	 */
	static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/mysql");
	static final String USER = System.getProperty("db.user", "installer");
	static final String PASSWORD = System.getProperty("db.password", "installer");
	/**
	 * Keeps the last eight digits of the clock's milliseconds, so each run gets a fresh database
	 * and user name of at most ten characters.
	 */
	static final String DBNAME = "jx" + System.currentTimeMillis() % 100000000;
	static final Bundle OWN = bundle("com.dallera.install", "target/classes");
	static final Map<String, Bundle> ACTIVE = new LinkedHashMap<>();

	/**
	 * Registers both bundles in insertion order and starts the Activator with a context whose
	 * getBundle, like any of its methods, answers OWN.
	 */
	@BeforeClass
	public static void startBundle() throws Exception {
		ACTIVE.put("com.dallera.install", OWN);
		ACTIVE.put("other", bundle("other", "target/test-classes/otherbundle"));
		new Activator().start(fake(BundleContext.class, OWN));
	}

	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, Object answer) {
		// Every method of the proxy returns answer and ignores its arguments; the answer must fit
		// the called method's return type or the call throws.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> answer);
	}

	static Bundle bundle(String name, String dir) {
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class }, (p, m, a) -> {
			if (m.getName().equals("findEntries")) {
				// a[0] is the path argument of findEntries; the file pattern and recurse arguments
				// are ignored, and only .sql files directly in that folder count.
				File[] files = new File(dir, (String) a[0]).listFiles((d, f) -> f.endsWith(".sql"));
				List<URL> urls = new ArrayList<>();
				for (int i = 0; files != null && i < files.length; i++) {
					urls.add(files[i].toURI().toURL());
				}
				// Returns null for no matches, as Bundle.findEntries does.
				return urls.isEmpty() ? null : Collections.enumeration(urls);
			}
			// Any other call answers with the name string.
			return name;
		});
	}

	static IndexAction action(String flag, String driver, String dburl, String dbname, String password2) {
		IndexAction action = new IndexAction();
		// The servlet context answers every call with the OsgiHost fake, which in turn answers
		// every call with ACTIVE.
		action.setServletContext(fake(ServletContext.class, fake(OsgiHost.class, ACTIVE)));
		action.setFlag(flag);
		action.setDriver(driver);
		action.setDburl(dburl);
		action.setUsername(USER);
		action.setPassword(PASSWORD);
		action.setDbname(dbname);
		// The new user always takes DBNAME, while the database name varies by test.
		action.setUsername2(DBNAME);
		action.setPassword2(password2);
		action.setTablespacedir("/var/opt/" + dbname);
		return action;
	}

	static IndexAction mysql(String dbname) {
		return action("mysql", "org.mariadb.jdbc.Driver", URL, dbname, "secret");
	}

	@Test
	public void step1TestSystemConnect() {
		IndexAction action = mysql(DBNAME);
		action.testSystemConnect();
		assertEquals("OK", action.getMessage());
		action.setPassword("wrong");
		action.testSystemConnect();
		assertTrue(action.getMessage(), action.getMessage().contains("Access denied"));
		action.setDburl("jdbc:unknown://localhost/x");
		action.testSystemConnect();
		assertTrue(action.getMessage(), action.getMessage().startsWith("Can not connect"));
	}

	@Test
	public void step2CreateUser() throws Exception {
		// A null database name and a system schema name are both refused before anything is
		// created.
		IndexAction action = mysql(null);
		action.createUser();
		assertTrue(action.getMessage().startsWith("dbname is like null"));
		action.setDbname("performance_schema");
		action.createUser();
		assertTrue(action.getMessage().startsWith("Invalid dbname"));

		action = mysql(DBNAME);
		action.createUser();
		assertEquals("OK", action.getMessage());
		assertEquals(URL.substring(0, URL.lastIndexOf('/') + 1) + DBNAME, SysPropertyUtil.getBaseProperty("jx.db.url"));
		assertEquals("MYSQL", SysPropertyUtil.getBaseProperty("jx.db.type"));
		assertEquals("com.dallera.db.impl.mysql.DataQueryImpl", SysPropertyUtil.getBaseProperty("jx.db.query.class"));
		// Proves the stored settings open a working connection on their own.
		JxDataSourceUtil.close(JxDataSourceUtil.getConnection(null));

		// A second create of the same database must fail with a message that mentions exists.
		action.createUser();
		assertTrue(action.getMessage(), action.getMessage().contains("exists"));
	}

	@Test
	public void step3TestInstallConnect() {
		IndexAction action = mysql(DBNAME);
		action.testInstallConnect();
		assertEquals("OK", action.getMessage());
		action.setPassword2("wrong");
		action.testInstallConnect();
		assertTrue(action.getMessage(), action.getMessage().contains("Access denied"));
	}

	@Test
	public void step4SqlInstallThisAndOtherBundles() throws Exception {
		assertFalse(DbTestUtil.isInit());
		IndexAction action = mysql(DBNAME);
		action.sqlInstall();
		assertEquals("Success.", action.getMessage());
		assertTrue(DbTestUtil.isInit());
		assertEquals(1, DBFactory.getDataQuery(null, null).count("OTHERTABLE", null, null));

		action = mysql(DBNAME);
		action.sqlInstall();
		assertEquals(null, action.getMessage());
		assertEquals(1, DBFactory.getDataQuery(null, null).count("OTHERTABLE", null, null));

		// With a wrong password2 the install must fail at the connection check, before any script
		// runs.
		action.setPassword2("wrong");
		action.sqlInstall();
		assertTrue(action.getMessage(), action.getMessage().contains("Access denied"));
	}

	@Test
	public void step5GetDatabaseUrl() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("dbname", "jx");
		params.put("dburl", "jdbc:mysql://localhost:3306/mysql");
		assertEquals("jdbc:mysql://localhost:3306/jx", SqlFactory.getSqlInstall("mysql").getDatabaseUrl(params));
		params.put("dburl", "jdbc:mysql://localhost:3306/mysql?useUnicode=true&characterEncoding=utf8");
		assertEquals("jdbc:mysql://localhost:3306/jx?useUnicode=true&characterEncoding=utf8",
				SqlFactory.getSqlInstall("mysql").getDatabaseUrl(params));
		params.put("dburl", "jdbc:mysql://localhost:3306");
		assertEquals("jdbc:mysql://localhost:3306/jx", SqlFactory.getSqlInstall("mysql").getDatabaseUrl(params));
		params.put("dburl", "jdbc:sqlserver://localhost:1433;databaseName=master;selectMethod=Cursor;");
		assertEquals("jdbc:sqlserver://localhost:1433;databaseName=jx;selectMethod=Cursor;",
				SqlFactory.getSqlInstall("mssqlserver").getDatabaseUrl(params));
		params.put("dburl", "jdbc:sqlserver://localhost:1433;databaseName=master");
		assertEquals("jdbc:sqlserver://localhost:1433;databaseName=jx", SqlFactory.getSqlInstall("mssqlserver").getDatabaseUrl(params));
		params.put("dburl", "jdbc:oracle:thin:@localhost:1521:xe");
		assertEquals("jdbc:oracle:thin:@localhost:1521:xe", SqlFactory.getSqlInstall("oracle").getDatabaseUrl(params));
	}

	@Test
	public void step6IsDbExists() throws Exception {
		com.dallera.install.comm.mysql.SqlInstallImpl si = new com.dallera.install.comm.mysql.SqlInstallImpl();
		Connection conn = JxDataSourceUtil.getConnection("org.mariadb.jdbc.Driver", URL, USER, PASSWORD);
		try {
			assertTrue(si.isDbExists(conn, DBNAME.toUpperCase()));
			assertFalse(si.isDbExists(conn, DBNAME + "x"));
		} finally {
			JxDataSourceUtil.close(conn);
		}
	}

	@Test
	public void step7StandInSqlServerAndOracle() throws Exception {
		String[][] cases = { { "mssqlserver", "jdbc:sqlserver://localhost:1433;databaseName=master", "MSSQLSERVER" },
				{ "oracle", "jdbc:oracle:thin:@localhost:1521:xe", "ORACLE" } };
		for (String[] c : cases) {
			IndexAction action = action(c[0], "stubs.jdbc.StandInDriver", c[1], "jx" + c[0], "secret");
			action.createUser();
			assertEquals("OK", action.getMessage());
			assertEquals(c[2], SysPropertyUtil.getBaseProperty("jx.db.type"));
			assertEquals("com.dallera.db.impl." + c[0] + ".DataQueryImpl", SysPropertyUtil.getBaseProperty("jx.db.query.class"));
			// the type of a fresh start: sqlInstall sets none for oracle
			JxDataSourceUtil.setSysDatabaseType("ORACLE");
			assertFalse(DbTestUtil.isInit());
			action.sqlInstall();
			assertTrue(c[0], DbTestUtil.isInit());
		}
		IndexAction action = action("mssqlserver", "stubs.jdbc.StandInDriver", cases[0][1], "jxblank", "secret");
		action.setTablespacedir(null);
		action.createUser();
		assertTrue(action.getMessage(), action.getMessage().contains("tablespacedir is null"));
	}
}
