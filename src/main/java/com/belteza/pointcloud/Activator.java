/*
 * Starts the point-cloud bundle: builds and opens a PointCloudTool, constructs a LivoxRenderer
 * with the bundle context, and registers the tool as a DataObjectHandlerInterface service. On
 * stop, the tool is closed only if start created it.
 */
package com.belteza.pointcloud;

import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.pointcloud.livox.LivoxRenderer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public static final String LANGUAGE_FILE_NAME = "PointCloud";

	private PointCloudTool pointCloudTool;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext context) throws Exception {

		pointCloudTool = new PointCloudTool(context);
		pointCloudTool.open();
		new LivoxRenderer(context);
		context.registerService(DataObjectHandlerInterface.class.getName(), pointCloudTool, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext context) throws Exception {

		if (pointCloudTool != null) {

			pointCloudTool.close();
		}
	}

}
