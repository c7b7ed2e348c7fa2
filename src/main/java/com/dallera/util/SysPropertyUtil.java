/*
 * Every read reloads the whole file, and every write loads it, sets one key and rewrites it. There
 * is no cache, so changes made by another process show at once, and a missing file reads as empty.
 * load and storeBaseProperties lock on the class, so two stores in this JVM don't drop each
 * other's key.
 */
package com.dallera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system settings: one properties file, at the path of the system property
 * jx.settings, else jx.properties in the user's home.
 */
public class SysPropertyUtil {

	private static final Logger LOG = LoggerFactory.getLogger(SysPropertyUtil.class);

	private static File getFile() {
		// e.g. without jx.settings and with a home of /home/a, the path is /home/a/jx.properties.
		return new File(System.getProperty("jx.settings", System.getProperty("user.home") + "/jx.properties"));
	}

	private static synchronized Properties load() {
		Properties props = new Properties();
		File file = getFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// A read failure is only logged, and the caller gets whatever was loaded, possibly
				// nothing.
				LOG.error(e.getMessage(), e);
			}
		}
		return props;
	}

	public static String getBaseProperty(String key) {
		return load().getProperty(key);
	}

	public static synchronized void storeBaseProperties(String key, String value) {
		Properties props = load();
		props.setProperty(key, value);
		File file = getFile();
		// getAbsoluteFile is needed because a bare file name has no parent; missing folders are
		// created.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// store rewrites the whole file, so hand-written comments in it are lost.
			props.store(out, null);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
