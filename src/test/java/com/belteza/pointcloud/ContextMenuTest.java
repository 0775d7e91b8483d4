/*
 * Drives the point cloud context menu through the base class helpers select, click and answer. It
 * checks which items appear for each file version and for mixed selections. It also checks that
 * aligning moves a cloud by its registered offset and that the protection panel opened from the
 * menu locks and unlocks a cloud with the right password.
 */
package com.belteza.pointcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.protection.ProtectionPanel;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ContextMenuTest extends PluginTestBase {

	private static final double[] A = { 0, 0, 0, 10, 20, 30, 40, 2 };
	private static final double[] B = { 10, 4, 2, 50, 60, 70, 80, 6 };

	@Test
	public void menuOffersTheItemsTheCodeChooses() throws Exception {
		PointCloudObject v20 = open(cloudFile("v20.vpc", 20, A)).get(0);
		PointCloudObject v13 = open(cloudFile("v13.vpc", 13, A)).get(0);
		PointCloudObject v12 = open(cloudFile("v12.vpc", 12, A)).get(0);
		PointCloudObject splat = open(CloudObjectTest.gaussianFile("g.vpc")).get(0);
		// Version 20 gets every single-cloud item, 13 loses only Bake Colour Grading, and 12 also
		// loses Restore and File Protection.
		assertEquals(List.of("Upload to Zappcha", "Export Point Cloud", "Export Voxel Model", "Restore Point Cloud", "File Protection", "Bake Colour Grading"), menu(v20));
		assertEquals(List.of("Upload to Zappcha", "Export Point Cloud", "Export Voxel Model", "Restore Point Cloud", "File Protection"), menu(v13));
		assertEquals(List.of("Upload to Zappcha", "Export Point Cloud", "Export Voxel Model"), menu(v12));
		// With two clouds Upload gives way to Align; Export Point Cloud is offered only when no
		// Gaussian cloud is among them.
		assertEquals(List.of("Align Registered Clouds", "Export Point Cloud", "File Protection", "Bake Colour Grading"), menu(v12, v20));
		assertEquals(List.of("Align Registered Clouds", "File Protection", "Bake Colour Grading"), menu(splat, v12));
	}

	@Test
	public void alignKeepsTheRegisteredOffsetToTheReference() throws Exception {
		PointCloudObject reference = open(cloudFile("ref.vpc", 20, A, B)).get(0);
		// Other's natural origin is (25,1,1); the reference moves from (5,2,1) to (15,2,1), a
		// shift of (10,0,0), so other should end at (35,1,1).
		PointCloudObject other = open(cloudFile("other.vpc", 20, new double[] { 20, 0, 0, 1, 1, 1, 1, 1 }, new double[] { 30, 2, 2, 1, 1, 1, 1, 1 })).get(0);
		reference.setLocationAsVec4(new Vec4(15, 2, 1));
		select(other, reference);
		click("Align Registered Clouds");
		// Answers the cloud chooser with the reference cloud and OK.
		answer(JOptionPane.class, pane -> {
			pane.setInputValue(reference);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		waitFor(() -> other.getLocationAsVec4().equals(new Vec4(35, 1, 1)));
		assertEquals(new Vec4(15, 2, 1), reference.getLocationAsVec4());
	}

	@Test
	public void protectionPanelProtectsAndUnprotectsWithThePassword() throws Exception {
		PointCloudObject cloud = open(cloudFile("locked.vpc", 20, A)).get(0);
		select(cloud);
		click("File Protection");
		ProtectionPanel[] panel = new ProtectionPanel[1];
		// Captures the panel from its dialog so its fields can be driven by name.
		answer(ProtectionPanel.class, p -> panel[0] = p);
		act(panel[0], "secret", "protect");
		assertTrue(XStreamEngineBridge.INSTANCE.isProtected(cloud.getUID()));
		assertTrue(cloud.getIcon().getDescription().endsWith("pointcloud_lock.png"));
		// A wrong password leaves the cloud protected, and the panel reports rather than throws.
		act(panel[0], "wrong", "unprotect");
		assertTrue(XStreamEngineBridge.INSTANCE.isProtected(cloud.getUID()));
		act(panel[0], "secret", "unprotect");
		assertFalse(XStreamEngineBridge.INSTANCE.isProtected(cloud.getUID()));
		// Closes the dialog on the event thread so later tests find no stray window.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(panel[0]).dispose());
	}

	private static void act(ProtectionPanel panel, String password, String button) throws Exception {
		// Runs on the event thread and waits, so apply has finished before the caller asserts.
		SwingUtilities.invokeAndWait(() -> {
			((JPasswordField) named(panel, "password")).setText(password);
			((JButton) named(panel, button)).doClick();
		});
	}
}
