/*
 * Sets up an Oracle schema for the application. createUser connects with the administrator
 * credentials and optionally creates a tablespace. It then creates the account named by username2,
 * with that tablespace as its default if given, and grants it a fixed list of privileges one
 * statement at a time. Finally it records dbtype and calls saveDbProperties, which stores the
 * Oracle implementation class names before delegating to the parent. Identifiers go through
 * quoteIdentifier, which adds no escaping, so a tablespace, username2 or password2 containing a
 * double quote is refused first. createUser returns null on success and a message otherwise.
 */
package com.dallera.install.comm.oracle;

import com.dallera.db.DBFactory;
import com.dallera.db.DataEdit;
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

/**
 * Oracle install
 *
 */
public class SqlInstallImpl extends com.dallera.install.comm.SqlInstallImpl implements SqlInstall {

    private static final Logger LOG = LoggerFactory.getLogger(SqlInstallImpl.class);

    @Override
    public String createUser(Map<String, String> params) throws JxException {
        if (params == null) {
            LOG.warn("传入的参数为空，无法创建用户。");
            return "Create oracle user failed,please check input paramerts";
        }
        String driver = params.get("driver");
        String dburl = params.get("dburl");
        String username = params.get("username");
        String password = params.get("password");

        Connection conn = null;
        try {
            conn = JxDataSourceUtil.getConnection(driver, dburl, username, password);
            if (conn == null) {
                return "Get database connection faild. dburl=" + dburl;
            }

            DataEdit de = DBFactory.getDataEdit("ORACLE", null);
            // 如果指定了表空间，则创建表空间
            String tablespace = params.get("tablespace");
            String tablespacedir = params.get("tablespacedir");
            // This is checked before any statement runs, because a double quote would end the
            // quoted identifier built by quoteIdentifier.
            if (!StrUtil.isNull(tablespace) && tablespace.indexOf('"') >= 0) {
                return "Invalid tablespace name: " + tablespace;
            }
            // The tablespace is created only when both a name and a directory are given; a name
            // alone is still used below as the user's default tablespace.
            if (!StrUtil.isNull(tablespace) && !StrUtil.isNull(tablespacedir)) {
                StringBuilder tb = new StringBuilder();
                tb.append("CREATE TABLESPACE ").append(quoteIdentifier(tablespace));
                // The data file path sits in a single-quoted literal with its quotes doubled; the
                // file starts at 100M and grows by 20M with no upper limit.
                tb.append(" NOLOGGING  DATAFILE '").append(tablespacedir.trim().replace("'", "''")).append("' SIZE 100M ");
                tb.append(" AUTOEXTEND ON NEXT 20M MAXSIZE UNLIMITED");
                de.execute(conn, tb.toString(), null);
            }

            // 创建用户
            String username2 = params.get("username2");
            String password2 = params.get("password2");
            if (StrUtil.isNull(username2) || StrUtil.isNull(password2)) {
                return "Create oracle user faild,username or password is null.";
            }
            // The password is also wrapped in double quotes below, so a double quote is refused
            // there too.
            if (username2.indexOf('"') >= 0 || password2.indexOf('"') >= 0) {
                return "Create oracle user faild,username or password contains invalid character.";
            }
            StringBuilder sql = new StringBuilder();
            // The name is quoted but uppercased, e.g. " app " becomes "APP".
            sql.append("create user ").append(quoteIdentifier(username2));
            sql.append(" identified by \"").append(password2.trim()).append("\"");
            if (!StrUtil.isNull(tablespace)) {
                sql.append(" default tablespace ").append(quoteIdentifier(tablespace));
            }
            de.execute(conn, sql.toString(), null);
            // 赋予权限
            String[] permissions = { "unlimited tablespace", "create trigger", "create session", "create sequence",
                    "create synonym", "create table", "create view", "create procedure", "alter session",
                    "execute on ctxsys.ctx_ddl", "create job" };
            // Each privilege is granted in its own statement, in array order.
            for (int i = 0; i < permissions.length; i++) {
                StringBuilder psql = new StringBuilder();
                psql.append("grant ").append(permissions[i]).append(" to ").append(quoteIdentifier(username2));
                de.execute(conn, psql.toString(), null);
            }
            // 保存数据库连接
            params.put("dbtype", "ORACLE");
            // This point is reached only after every statement has run without an early return or
            // exception.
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
     * The value is trimmed and uppercased with no escaping; callers reject double quotes
     * beforehand.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.trim().toUpperCase() + "\"";
    }

    @Override
    public void saveDbProperties(Map<String, String> params) throws JxException {
        // Unlike the other three, the attribute class is the generic JxAttributeImpl, not an
        // oracle-package class.
        SysPropertyUtil.storeBaseProperties("jx.db.query.class", "com.dallera.db.impl.oracle.DataQueryImpl");
        SysPropertyUtil.storeBaseProperties("jx.db.edit.class", "com.dallera.db.impl.oracle.DataEditImpl");
        SysPropertyUtil.storeBaseProperties("jx.db.column.class", "com.dallera.db.impl.oracle.DbColumnImpl");
        SysPropertyUtil.storeBaseProperties("jx.db.attribute.class", "com.dallera.jbo.base.impl.JxAttributeImpl");
        super.saveDbProperties(params);
    }
}
