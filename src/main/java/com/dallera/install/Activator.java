/*
 * Holds the bundle in a static field from start until stop, so code without a BundleContext can
 * reach it; before start and after stop getBundle gives null.
 */
package com.dallera.install;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static Bundle bundle;

	public static Bundle getBundle() {
		return bundle;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		bundle = context.getBundle();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		bundle = null;
	}
}
