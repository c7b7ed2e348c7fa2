/*
 * SQL Server variant of the installer. createUser logs in with the admin credentials and creates
 * the database with its data and log files. It then creates a login and a database user with
 * db_owner rights, and records the SQL Server implementation classes and the other settings
 * through saveDbProperties. getDatabaseUrl rewrites the databaseName in the JDBC URL so that later
 * steps reach the new database.
 */
package com.dallera.install.comm.mssqlserver;

import com.dallera.db.DBFactory;
import com.dallera.db.DataEdit;
import com.dallera.db.util.JxDataSourceUtil;
import com.dallera.jbo.util.JxException;
import com.dallera.util.StrUtil;
import com.dallera.util.SysPropertyUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlInstallImpl extends com.dallera.install.comm.SqlInstallImpl{

	private static final Logger LOG = LoggerFactory.getLogger(SqlInstallImpl.class);
	
	@Override
	public void saveDbProperties(Map<String,String> params) throws JxException{
		// The four implementation class names are stored first; then the parent's saveDbProperties
		// runs with the same params.
		SysPropertyUtil.storeBaseProperties("jx.db.query.class",
				"com.dallera.db.impl.mssqlserver.DataQueryImpl");
		SysPropertyUtil.storeBaseProperties("jx.db.edit.class",
				"com.dallera.db.impl.mssqlserver.DataEditImpl");
		SysPropertyUtil.storeBaseProperties("jx.db.column.class",
				"com.dallera.db.impl.mssqlserver.DbColumnImpl");
		SysPropertyUtil.storeBaseProperties(
				"jx.db.attribute.class",
				"com.dallera.jbo.base.impl.mssqlserver.JxAttributeImpl");
		
		super.saveDbProperties(params);
		
	}
	
	@Override
	public String createUser(Map<String, String> params) throws JxException {
		if(params==null){
			LOG.warn("传入的参数为空，无法创建用户。");
			return "Create MS SQL Server user failed,please check input paramerts";
		}
		String driver = params.get("driver");
		String dburl = params.get("dburl");
		String username = params.get("username");
		String password = params.get("password");		
		String dbname = params.get("dbname");		
		if(dbname==null){
			LOG.warn("没有正确的数据库名称," + dburl);
			return "dbname is like null,please input dbname ,like jxadf";
		}else{
			// Rejects every dbname that, once lowercased, is contained in the word master, such as
			// "master" or "mast".
			if("master".indexOf(dbname.toLowerCase())>=0){
				LOG.warn("没有得到正确的数据库名称 ：" + dbname);
				return "Invalid dbname, please input dbname ,like jxadf";
			}
		}
		Connection conn = null;
		try{			
			// Connects with the admin login from username/password; username2/password2 are only
			// the new login to create. All statements below share this one connection.
			conn = JxDataSourceUtil.getConnection(driver, dburl, username, password);
			if(conn==null){
				return "Get database connection faild. dburl=" + dburl;
			}
			DataEdit de = DBFactory.getDataEdit("MSSQLSERVER", null);
			String username2 = params.get("username2");
			String password2 = params.get("password2");
			// These checks run after the connection is open. Their early returns still pass
			// through finally, which closes it.
			if(StrUtil.isNull(username2) || StrUtil.isNull(password2)){
				return "Create MS SQL Server user faild,username or password is null.";
			}
			
			StringBuilder sql = new StringBuilder();
			// The trimmed, lowercased name is used for the database and for the "_data" and "_log"
			// logical file names.
			String databasename = dbname.trim().toLowerCase();
			
			String tbdir = params.get("tablespacedir");
			if(StrUtil.isNull(tbdir)){
				return "Create MS SQL Server database faild,tablespacedir is null.";
			}
			tbdir = tbdir.trim();
			// Names go through quoteName, and string literals double every single quote. With
			// tablespacedir "/data/jx" the files become "/data/jx.mdf" (50MB) and
			// "/data/jx_log.mdf" (10MB), both growing by 10% without limit.
			sql.append("create database ").append(quoteName(databasename));
			sql.append(" on primary ").append("( name = ");
			sql.append(quoteName(databasename + "_data")).append(",filename ='");
			sql.append(tbdir.replace("'", "''")).append(".mdf',size = 50MB,maxsize = UNLIMITED,filegrowth = 10% )");
			
			sql.append("LOG ON (name=").append(quoteName(databasename + "_log")).append(",filename ='");
			sql.append(tbdir.replace("'", "''")).append("_log.mdf',size = 10MB,maxsize = UNLIMITED,filegrowth = 10% )");
			de.execute(conn, sql.toString(),null);

			sql.delete(0, sql.length());
			//create login learn with password = '123456',default_database=Master
			sql.append("create login ");
			sql.append(quoteName(username2)).append(" with password='");
			sql.append(password2.replace("'", "''")).append("' , default_database=").append(quoteName(databasename));
			de.execute(conn, sql.toString(),null);
	
			//切换到新建的数据库
			sql.delete(0, sql.length());
			// The use statement changes the current database of this connection's session. The
			// following create user and sp_addrolemember therefore apply inside the new database
			// rather than the one named in dburl.
			sql.append("use ").append(quoteName(databasename));
			de.execute(conn, sql.toString(),null);
			
			//create user learn for login learn
			sql.delete(0, sql.length());
			sql.append("create user ").append(quoteName(username2)).append(" for login ").append(quoteName(username2));
			sql.append(" with default_schema=dbo");
			
			de.execute(conn, sql.toString(),null);
			 
			//sp_addrolemember 'db_owner', 'learn'
			sql.delete(0, sql.length());
			sql.append("exec sp_addrolemember 'db_owner', '").append(username2.replace("'", "''")).append("'");
			de.execute(conn, sql.toString(),null);
			
			// Adds dbtype to the caller's map before saving; IndexAction builds a new map for each
			// call.
			params.put("dbtype", "MSSQLSERVER");
			saveDbProperties(params);
			
		}catch(SQLException e){
			LOG.error(e.getMessage());
			return e.getMessage();
		}finally{
			JxDataSourceUtil.close(conn);
		}
		return null;
	}

	/**
	 * Wraps a name in square brackets and doubles any closing bracket, so "a]b" becomes "[a]]b]".
	 */
	private static String quoteName(String name){
		return "[" + name.replace("]", "]]") + "]";
	}
	/**
	 * 用于在create user时检查dburl是否符合要求和生成新dburl.<br>
	 * 因为在创建用户是，dburl是无法直接指向目标数据库的，但后面初始化是需要该dburl的数据库，因此需要把用户参数中的
	 * dbname作为dburl中的名称<br>
	 * <br>如：
	 * <code>
	 * jdbc:sqlserver://localhost:1433;databaseName=olddb;user=xxx;password=xxx;selectMethod=Cursor;
	 * </code>
	 * <br>需要把其中的olddb替换成dbname的值，输出字符串形式
	 * @param params
	 * @return
	 */
	@Override
	public String getDatabaseUrl(Map<String,String> params) throws JxException{
		if(params==null){
			return null;
		}
		String dburl = params.get("dburl");
		if(dburl!=null){
			// For "...;databaseName=olddb;user=x" with dbname "jxadf", pos is where
			// "databaseName=" starts and pos+13 is just past its 13 characters. The text up to the
			// next semicolon is deleted and dbname inserted, giving
			// "...;databaseName=jxadf;user=x". pos must be greater than 0; a missing key or blank
			// dbname returns dburl unchanged.
			int pos = dburl.indexOf("databaseName=");
			if(pos>0){
				String dbname = params.get("dbname");
				if(!StrUtil.isNull(dbname)){
					StringBuilder sb = new StringBuilder(dburl);
					int end = sb.indexOf(";", pos);
					if(end<0){
						//没有分号时替换到末尾
						end = sb.length();
					}
					sb.delete(pos+13, end);
					sb.insert(pos+13, dbname);
					return sb.toString();
				}
			}
		}
		return dburl;
	}
}
