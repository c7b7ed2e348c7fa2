/*
 * Reports whether the system database is already initialised. The result is true only when a
 * default connection opens and table MAXOBJECT counts at least one row; a missing connection, an
 * empty table or any exception (logged at debug level) gives false.
 */
package com.dallera.install.comm;

import com.dallera.db.DBFactory;
import com.dallera.db.DataQuery;
import com.dallera.db.util.JxDataSourceUtil;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库测试的公共类
 */
public class DbTestUtil {
	
	private static final Logger	 LOG = LoggerFactory
			.getLogger(DbTestUtil.class);
	/**
	 * 验证该数据库是否已经完成了初始化<br>插入MAXOBJECT的记录
	 * @return
	 */
	public static boolean isInit(){
		Connection sconn = null;
		try {
			sconn = JxDataSourceUtil.getConnection(null);
			if(sconn==null){
				return false;
			}
			DataQuery dq = DBFactory.getDataQuery(null, null);
			int c = dq.count("MAXOBJECT", null, null);
			if(c<=0){
				return false;
			}
			return true;
		} catch (Exception e) {
			LOG.debug(e.getMessage(),e);
			return false;
		}finally{
			JxDataSourceUtil.close(sconn);
		}
		
	}
}
