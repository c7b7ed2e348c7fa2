/*
 * Base for Struts actions served from an OSGi bundle. Subclasses name their bundle, and sqlInstall
 * runs that bundle's SQL scripts on the system database and puts the per-script report into
 * message for the page.
 */
package com.dallera.osgi.framework.action;

import com.dallera.jbo.util.JxException;
import com.dallera.sql.SqlScriptRunner;
import com.opensymphony.xwork2.ActionSupport;

import java.util.Locale;
import java.util.ResourceBundle;

import org.osgi.framework.Bundle;

/**
 * The base of the actions that live in a bundle.
 */
public abstract class JxOsgiActionSupport extends ActionSupport {

	private static final long serialVersionUID = 1L;

	private String message;

	public abstract Bundle getBundle();

	/**
	 * @return the text of the key in the messages.properties of the action's bundle
	 */
	public String getI18n(String key) {
		// The lookup goes through the action class's own class loader, so it finds the file inside
		// the action's bundle. The JVM's default locale is used, not the request's, and a missing
		// key throws MissingResourceException.
		return ResourceBundle.getBundle("messages", Locale.getDefault(), getClass().getClassLoader()).getString(key);
	}

	/**
	 * Runs the SQL scripts of this bundle on the system database.
	 */
	public String sqlInstall() throws JxException {
		setMessage(new SqlScriptRunner().runScript(getBundle(), null));
		// SUCCESS is returned even when scripts fail; failures show only in the message text.
		return SUCCESS;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
