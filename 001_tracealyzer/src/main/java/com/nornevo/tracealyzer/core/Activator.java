package com.nornevo.tracealyzer.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The core bundle's activator. Keeps the bundle context for the DSF services trackers and the
 * bundle version.
 */
public class Activator implements BundleActivator
{
	private static BundleContext context;

	/**
	 * Returns null before start and after stop.
	 */
	public static BundleContext getContext()
	{
		return Activator.context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception
	{
		Activator.context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception
	{
		Activator.context = null;
	}
}
