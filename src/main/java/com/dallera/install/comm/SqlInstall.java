/*
 * Lists the installer's steps for one kind of database, each fed the install page's inputs by
 * name. The abstract SqlInstallImpl implements every step except createUser, and SqlFactory picks
 * the class for a flag.
 */
package com.dallera.install.comm;

import com.dallera.jbo.util.JxException;

import java.util.Map;

/**
 * 一种数据库的安装步骤，参数为安装页面的输入
 */
public interface SqlInstall {

	boolean checkInstallConnected(Map<String, String> params) throws JxException;

	/**
	 * @return null when done, else the reason
	 */
	String createUser(Map<String, String> params) throws JxException;

	boolean canInstall(Map<String, String> params) throws JxException;

	void saveDbProperties(Map<String, String> params) throws JxException;

	String getDatabaseUrl(Map<String, String> params) throws JxException;
}
