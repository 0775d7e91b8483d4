/*
 * Drives the point-cloud toolbar tools and the render view's key handling with the professional
 * flag on, checking render settings, the engine and each cloud after every switch.
 */
package com.belteza.pointcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belteza.api.SystemSettings;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolbarTest extends PluginTestBase {

	@BeforeClass
	public static void startPlugin() throws Exception {
		// Set before the plug-in starts, so start already runs with the professional edition.
		SystemSettings.setProfessional(true);
		PluginTestBase.startPlugin();
	}

	private static final double[] A = { 0, 0, 0, 10, 20, 30, 40, 2 };

	@Test
	public void toolbarToolsSwitchAsTheCodeSays() throws Exception {
		PointCloudObject cloud = open(cloudFile("tools.vpc", 20, A)).get(0);
		Map<String, ToolInterface> tools = tools(LayoutHelper.TOOLBAR_POINT_CLOUD);

		tools.get("Filling").setActive(true);
		assertTrue(RenderSettings.SMOOTHING);
		assertTrue(engine(cloud).smoothing());

		ToolInterface colouring = tools.get("Colouring");
		// Colouring cycles: each activation steps the override from 1 to 2, and deactivation
		// returns it to 0.
		colouring.setActive(true);
		assertEquals(1, cloud.getColourOveride());
		colouring.setActive(true);
		assertEquals(2, cloud.getColourOveride());
		colouring.setActive(false);
		assertEquals(0, cloud.getColourOveride());

		ToolInterface snap = tools.get("Snap to Point");
		// Magnify and Cloud ID are looked up here, with the professional flag set, while
		// StartStopTest's exact key set leaves them out.
		ToolInterface magnify = tools.get("Magnify");
		ToolInterface id = tools.get("Cloud ID");
		// Magnify turns snap on with it, and switching snap off turns off both Magnify and Cloud
		// ID.
		magnify.setActive(true);
		assertTrue(snap.getActive() && RenderSettings.getSnap());
		id.setActive(true);
		snap.setActive(false);
		assertFalse(magnify.getActive() || id.getActive() || RenderSettings.getSnap());

		tools.get("Background").setActive(true);
		assertTrue(renderer().isRenderFirst());
		tools.get("LAS Classification").setActive(true);
		assertTrue(LayoutHelper.getEditor() instanceof ClassificationPanel);
		tools.get("LAS Classification").setActive(false);
	}

	@Test
	public void pointSizeKeysSizeEveryCloudWhileTheViewHasFocus() throws Exception {
		PointCloudObject a = open(cloudFile("k1.vpc", 20, A)).get(0);
		PointCloudObject b = open(cloudFile("k2.vpc", 20, A)).get(0);
		JComponent view = RenderSettings.getRenderingComponent();
		// The view can take focus only once it is shown in a visible frame, and this Swing work
		// runs on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(view);
			frame.setSize(300, 300);
			frame.setVisible(true);
			view.setFocusable(true);
			view.requestFocus();
		});
		waitFor(view::hasFocus);
		// Sent through the focus manager, as a real key press is, so the focused view handles it;
		// key 4 must give size 4 to both open clouds.
		SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
				new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_4, '4')));
		assertEquals(4, a.getPointSize(), 0);
		assertEquals(4, b.getPointSize(), 0);
	}
}
