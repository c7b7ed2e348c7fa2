/*
 * Prepares a MySQL database for the application during installation. createUser connects with the
 * administrator credentials from the params map, creates the named database with the utf8
 * character set and grants all privileges on it to a second account. It then records dbtype and
 * calls saveDbProperties, which stores the MySQL implementation class names before handing the map
 * to the parent. getDatabaseUrl rewrites a JDBC URL so its path names the chosen database, and
 * isDbExists counts matching rows in the db table. createUser reports failure as a returned
 * message and success as null.
 */
package com.dallera.install.comm.mysql;

import com.dallera.db.DBFactory;
import com.dallera.db.DataEdit;
import com.dallera.db.DataQuery;
import com.dallera.db.util.JxDataSourceUtil;
import com.dallera.install.comm.SqlInstall;
import com.dallera.jbo.util.JxException;
import com.dallera.util.StrUtil;
import com.dallera.util.SysPropertyUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlInstallImpl extends com.dallera.install.comm.SqlInstallImpl implements SqlInstall {

    private static final Logger LOG = LoggerFactory.getLogger(SqlInstallImpl.class);

    @Override
    public void saveDbProperties(Map<String, String> params) throws JxException {
        // Point the query, edit, column and attribute keys at MySQL classes before delegating;
        // unlike the Oracle variant, the attribute class also comes from a mysql package.
        SysPropertyUtil.storeBaseProperties("jx.db.query.class", "com.dallera.db.impl.mysql.DataQueryImpl");
        SysPropertyUtil.storeBaseProperties("jx.db.edit.class", "com.dallera.db.impl.mysql.DataEditImpl");
        SysPropertyUtil.storeBaseProperties("jx.db.column.class", "com.dallera.db.impl.mysql.DbColumnImpl");
        SysPropertyUtil.storeBaseProperties("jx.db.attribute.class", "com.dallera.jbo.base.impl.mysql.JxAttributeImpl");
        super.saveDbProperties(params);
    }

    @Override
    public String createUser(Map<String, String> params) throws JxException {
        if (params == null) {
            LOG.warn("传入的参数为空，无法创建用户。");
            return "Create MySQL user failed,please check input paramerts";
        }
        String driver = params.get("driver");
        String dburl = params.get("dburl");
        String username = params.get("username");
        String password = params.get("password");
        String dbname = params.get("dbname");
        // A missing name is refused before any connection is opened.
        if (dbname == null) {
            LOG.warn("没有正确的数据库名称," + dburl);
            return "dbname is like null,please input dbname ,like jxadf";
        }
        // This is a substring search over a comma-joined list, so any name found anywhere in it is
        // refused, e.g. "mysql", and also "schema", which occurs inside "performance_schema".
        if ("mysql,performance_schema,information_schema,".indexOf(dbname.toLowerCase()) >= 0) {
            LOG.warn("没有得到正确的数据库名称 ：" + dbname);
            return "Invalid dbname, please input dbname ,like jxadf";
        }

        Connection conn = null;
        try {
            // username/password are the administrator account; username2/password2 further down
            // are the account being granted access.
            conn = JxDataSourceUtil.getConnection(driver, dburl, username, password);
            if (conn == null) {
                return "Get database connection faild. dburl=" + dburl;
            }
            DataEdit de = DBFactory.getDataEdit("MYSQL", null);
            String username2 = params.get("username2");
            String password2 = params.get("password2");
            // This early return happens with the connection open; the finally block still closes
            // it.
            if (StrUtil.isNull(username2) || StrUtil.isNull(password2)) {
                return "Create MySQL user faild,username or password is null.";
            }
            StringBuilder sql = new StringBuilder();

            // The name is trimmed, lowercased and backquoted, so "My`Db " becomes `my``db`.
            sql.append("create database ").append(quoteIdentifier(dbname.trim().toLowerCase())).append(" character set 'utf8'");
            de.execute(conn, sql.toString(), null);
            // The builder is cleared so it can be reused for the grant statement.
            sql.delete(0, sql.length());
            sql.append("grant  ALL PRIVILEGES on ");
            sql.append(quoteIdentifier(dbname.trim().toLowerCase())).append(".*");
            // The grant allows connections from any host ('%'); escapeLiteral keeps the values
            // inside their quotes, e.g. o'neil becomes o''neil.
            sql.append(" to  '").append(escapeLiteral(username2.trim())).append("'@'%' ");
            sql.append(" IDENTIFIED BY '").append(escapeLiteral(password2.trim())).append("'");
            de.execute(conn, sql.toString(), null);
            // dbtype is put into the caller's own map, so saveDbProperties and the parent receive
            // it.
            params.put("dbtype", "MYSQL");
            saveDbProperties(params);

        } catch (SQLException e) {
            LOG.error(e.getMessage());
            return e.getMessage();
        } finally {
            JxDataSourceUtil.close(conn);
        }
        return null;
    }

    /**
     * Embedded backquotes are doubled so the name cannot end the quoted identifier early.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Backslashes are doubled first, then single quotes are doubled, for use inside a
     * single-quoted literal.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Both sides are uppercased: the trimmed name is bound as the parameter against upper(db), so
     * "JxAdf" matches a row holding "jxadf". A null name or a JxException yields false.
     */
    public boolean isDbExists(Connection conn, String dbname) {
        if (dbname == null) {
            return false;
        }
        DataQuery dq = DBFactory.getDataQuery("MYSQL", null);
        try {
            int c = dq.count(conn, "db", "upper(db)=?", new Object[] { dbname.trim().toUpperCase() });
            return c > 0;
        } catch (JxException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }

    }

    @Override
    public String getDatabaseUrl(Map<String, String> params) throws JxException {
        if (params == null) {
            return null;
        }
        String dburl = params.get("dburl");
        if (dburl != null && dburl.indexOf('/') > 0) {
            String dbname = params.get("dbname");
            if (!StrUtil.isNull(dbname)) {
                // The path after host and port becomes the name; options after '?' stay.
                int host = dburl.indexOf("//") + 2;
                int query = dburl.indexOf('?', host);
                if (query < 0) {
                    query = dburl.length();
                }
                int path = dburl.indexOf('/', host);
                // A '/' that appears only among the options after '?' is not treated as the path
                // start.
                if (path < 0 || path > query) {
                    path = query;
                }
                return dburl.substring(0, path) + "/" + dbname + dburl.substring(query);
            }

        }
        return dburl;
    }
}
