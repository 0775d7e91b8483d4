/*
 * Checks that starting the plug-in makes the handler a PointCloudTool and fills both toolbars with
 * exactly the named tools, and that stopping it closes an opened cloud, resetting its UID to -1
 * and emptying the engine's points for that UID.
 */
package com.belteza.pointcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.api.ui.helpers.LayoutHelper;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class StartStopTest extends PluginTestBase {

	@Test
	public void startRegistersTheHandlerAndToolsAndStopClosesEveryCloud() throws Exception {
		assertTrue(handler instanceof PointCloudTool);
		Map<String, ?> tools = tools(LayoutHelper.TOOLBAR_POINT_CLOUD);
		assertEquals(Set.of("Filling", "Colouring", "LAS Classification", "Snap to Point", "Background", "Point Server Manager"), tools.keySet());
		assertEquals(Set.of("Livox Stream", "Livox Capture"), tools(LayoutHelper.TOOLBAR_CONTROLLER).keySet());

		PointCloudObject cloud = open(cloudFile("stop.vpc", 20, new double[] { 1, 2, 3, 4, 5, 6, 7, 8 })).get(0);
		// Read before stop, because stop sets the UID to -1 and the engine must be asked by the
		// old value.
		int uid = cloud.getUID();
		activator.stop(context);
		assertEquals(-1, cloud.getUID());
		assertEquals(0, com.belteza.api.xstreamengine.XStreamEngineBridge.INSTANCE.getPointCount(uid));
	}
}
