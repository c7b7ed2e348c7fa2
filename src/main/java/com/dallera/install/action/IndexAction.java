/*
 * Struts action behind the install pages. Request parameters fill the connection fields through
 * the setters. Each method turns those fields into a map with getAllParams and hands it to the
 * SqlInstall that SqlFactory picks for flag; the outcome is reported through setMessage and the
 * method always returns SUCCESS. sqlInstall is the full run: it sets the system database type,
 * asks the SqlInstall whether installing may go ahead, runs the parent class's install, and then
 * bundleSqlInstall runs the scripts of every other active bundle found through the OsgiHost that
 * setServletContext captured.
 */
package com.dallera.install.action;

import com.dallera.db.util.JxDataSourceUtil;
import com.dallera.install.Activator;
import com.dallera.install.comm.SqlFactory;
import com.dallera.install.comm.SqlInstall;
import com.dallera.jbo.auth.JxSession;
import com.dallera.jbo.util.JxException;
import com.dallera.osgi.framework.action.JxOsgiActionSupport;
import com.dallera.sql.SqlScriptRunner;
import com.dallera.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.struts2.osgi.StrutsOsgiListener;
import org.apache.struts2.osgi.host.OsgiHost;
import org.apache.struts2.util.ServletContextAware;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexAction extends JxOsgiActionSupport implements ServletContextAware {
	
	private static final Logger LOG = LoggerFactory.getLogger(IndexAction.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only by setServletContext. It stays null when the servlet context holds no host under
	 * StrutsOsgiListener.OSGI_HOST, and bundleSqlInstall then skips all bundle scripts.
	 */
	private OsgiHost osgiHost;
	//数据库的驱动
	private String driver;
	//jdbc连接串
	private String dburl;
	//系统数据库名
	private String dbname;
	//系统表所在的登陆名称
	private String username;
	//系统表所在的登陆密码
	private String password;
	//数据库标识
	private String flag;
	//数据库用户名称
	private String username2;
	//数据库用户登陆密码
	private String password2;
	//默认的tablespace名称
	private String tablespace;
	//表空间所在的目录
	private String tablespacedir;
	
	public String execute() {
		return SUCCESS;
	}
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		// Struts calls this when it injects the servlet context, so the host is in place before
		// any action method runs.
		osgiHost = (OsgiHost) servletContext.getAttribute(StrutsOsgiListener.OSGI_HOST);
	}
	
	/**
	 * 测试数据库连接
	 * @return
	 */
	public String testSystemConnect(){
		Connection conn = null;		
		try {
			// Uses the system login (username/password), not username2/password2. The connection
			// is opened only to test it and is closed in finally, which also receives null when
			// the connection failed.
			conn = JxDataSourceUtil.getConnection(driver, dburl, username, password);
			if(conn == null){
				setMessage(getI18n("conn.faild"));
			}else{
				setMessage("OK");
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage());
			setMessage(e.getMessage());			
		}finally{
			JxDataSourceUtil.close(conn);
		}		
		return SUCCESS;
	}
	/**
	 * 测试数据库安装连接
	 * @return
	 */
	public String testInstallConnect(){
		SqlInstall si = SqlFactory.getSqlInstall(flag);
		try {
			// A false result leaves the message unchanged, so only a true check or a JxException
			// sets it.
			if(si.checkInstallConnected(getAllParams())){
				setMessage("OK");
			}
		} catch (JxException e) {
			setMessage(e.getMessage());
			LOG.info(e.getMessage());
		}
		
		return SUCCESS;
	}
	/**
	 * 创建用户
	 * @return
	 */
	public String createUser(){		
		SqlInstall si = SqlFactory.getSqlInstall(flag);
		try {
			String result = si.createUser(getAllParams());
			// SqlInstall.createUser signals success with null and failure with a text, which
			// becomes the message.
			if(result==null){
				setMessage("OK");
			}else{
				setMessage(result);
			}
		} catch (JxException e) {
			setMessage(e.getMessage());
			LOG.error(e.getMessage());
		}
		return SUCCESS;
	}
	
	@Override
	public String sqlInstall() throws JxException{
		SqlInstall si = SqlFactory.getSqlInstall(flag);	
		// Matches by substring: a flag containing "mysql" selects MYSQL and one containing "mssql"
		// selects MSSQLSERVER. Any other flag leaves the system database type as it was. The type
		// is set before both canInstall and the parent's install run.
		if(flag.indexOf("mysql")>=0){
			JxDataSourceUtil.setSysDatabaseType("MYSQL");
		}else if(flag.indexOf("mssql")>=0){
			JxDataSourceUtil.setSysDatabaseType("MSSQLSERVER");
		}
		try {
			// When canInstall says no, the action returns without installing anything. An
			// exception from the check is shown as the message and also stops the run.
			if(!si.canInstall(getAllParams())){
				return SUCCESS;
			}
		} catch (Exception e) {
			setMessage(e.getMessage());
			LOG.info(e.getMessage(),e);
			return SUCCESS;
		}
		
		// The parent's install runs first, then the bundle scripts. The message set next is
		// replaced by bundleSqlInstall's later messages.
		super.sqlInstall();
		setMessage(getI18n("action.sqlInstall.otherbundle"));
		bundleSqlInstall();
				
		return SUCCESS;
	}
	
	
	public String bundleSqlInstall() throws JxException{
		if(osgiHost==null){
			LOG.warn("找到不OSGI主机");
			return SUCCESS;
		}
		Map<String, Bundle> bundles = osgiHost.getActiveBundles();
		if (bundles != null) {
			SqlScriptRunner sql = new SqlScriptRunner();
			// Progress counts only the bundles actually run but divides by all active bundles,
			// this one included. With 4 active bundles, the three others report 25, 50 and 75, and
			// the call after the loop sets 100.
			int idx = 0;
			int size = bundles.size();
			for(Map.Entry<String, Bundle> entry : bundles.entrySet()){
				// The bundle returned by getBundle is skipped by comparing symbolic names.
				if(!entry.getKey().equals(getBundle().getSymbolicName())){
					LOG.info("安装：" + entry.getKey());
					String msg = sql.runScript(entry.getValue(), null);
					// Each bundle's script output replaces the previous message, and once the loop
					// ends the message is set to "Success.".
					setMessage(entry.getKey() + "\r\n" + msg);
					idx++;
					JxSession.putMessageAndProgress(msg, idx * 100.0 / size);
				}
			}
		}
		setMessage("Success.");
		JxSession.putMessageAndProgress(null, 100d);
		return SUCCESS;
	}


	/**
	 * Builds a fresh map on each call. It holds only the fields that StrUtil.isNull does not
	 * reject, under the key names the SqlInstall implementations read (dburl, dbname, username2,
	 * tablespacedir and so on); flag is never included. Because the map is new each time, the
	 * dbtype entry that createUser adds does not carry over into later calls.
	 */
	private Map<String,String> getAllParams(){
		Map<String,String> params = new HashMap<String,String>();
		if(!StrUtil.isNull(driver)){
			params.put("driver", driver);
		}
		if(!StrUtil.isNull(dburl)){
			params.put("dburl", dburl);
		}
		if(!StrUtil.isNull(username)){
			params.put("username", username);
		}
		if(!StrUtil.isNull(password)){
			params.put("password", password);
		}
		if(!StrUtil.isNull(username2)){
			params.put("username2", username2);
		}
		
		if(!StrUtil.isNull(password2)){
			params.put("password2", password2);
		}
		if(!StrUtil.isNull(tablespace)){
			params.put("tablespace", tablespace);
		}
		if(!StrUtil.isNull(tablespacedir)){
			params.put("tablespacedir", tablespacedir);
		}
		if(!StrUtil.isNull(dbname)){
			params.put("dbname", dbname);
		}
		return params;

	}
	
	/**
	 * The bundle Activator holds; bundleSqlInstall compares its symbolic name so it does not run
	 * its own scripts.
	 */
	public Bundle getBundle(){
		return Activator.getBundle();
	}

	/**
	 * @return the driver
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * @param driver the driver to set
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * @return the dburl
	 */
	public String getDburl() {
		return dburl;
	}

	/**
	 * @param dburl the dburl to set
	 */
	public void setDburl(String dburl) {
		this.dburl = dburl;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the flag
	 */
	public String getFlag() {
		return flag;
	}

	/**
	 * @param flag the flag to set
	 */
	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * @return the username2
	 */
	public String getUsername2() {
		return username2;
	}

	/**
	 * @param username2 the username2 to set
	 */
	public void setUsername2(String username2) {
		this.username2 = username2;
	}

	/**
	 * @return the password2
	 */
	public String getPassword2() {
		return password2;
	}

	/**
	 * @param password2 the password2 to set
	 */
	public void setPassword2(String password2) {
		this.password2 = password2;
	}

	/**
	 * @return the tablespace
	 */
	public String getTablespace() {
		return tablespace;
	}

	/**
	 * @param tablespace the tablespace to set
	 */
	public void setTablespace(String tablespace) {
		this.tablespace = tablespace;
	}

	/**
	 * @return the tablespacedir
	 */
	public String getTablespacedir() {
		return tablespacedir;
	}

	/**
	 * @param tablespacedir the tablespacedir to set
	 */
	public void setTablespacedir(String tablespacedir) {
		this.tablespacedir = tablespacedir;
	}

	/**
	 * @return the dbname
	 */
	public String getDbname() {
		return dbname;
	}

	/**
	 * @param dbname the dbname to set
	 */
	public void setDbname(String dbname) {
		this.dbname = dbname;
	}
}
