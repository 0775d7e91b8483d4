/*
 * Exercises PointCloudObject and its handler against the engine bridge: opening and dropping
 * files, saving to and loading from DBNode, version-dependent defaults, the engine colour code,
 * animation, cloning, geo tests, icons and the properties sheet. Files are made with cloudFile
 * from the base class, whose second argument is the file version and whose double arrays are one
 * point each, with the position in the first three values. Shared helpers such as open, clouds,
 * count, waitFor and answer come from the base class. The zappcha.folder system property is reset
 * by each test that needs network clouds.
 */
package com.belteza.pointcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.sun.jna.WString;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

public class CloudObjectTest extends PluginTestBase {

	/**
	 * Two points whose positions (0,0,0) and (10,4,2) give the worked origins and offsets checked
	 * below.
	 */
	private static final double[] A = { 0, 0, 0, 10, 20, 30, 40, 2 };
	private static final double[] B = { 10, 4, 2, 50, 60, 70, 80, 6 };

	@Test
	public void opensGoodFilesAndSkipsRejectedOnes() throws Exception {
		File good = cloudFile("good.vpc", 20, A, B);
		File bad = new File(dir, "bad.vpc");
		java.nio.file.Files.writeString(bad.toPath(), "not a cloud\n");
		// Taken before the rejected file so the final count proves that only the good file added a
		// cloud.
		int before = count();
		handler.createObject(new File[] { bad }, Vec4.ZERO);
		PointCloudObject cloud = open(good).get(0);
		assertEquals("good.vpc", cloud.getName());
		assertEquals(2, cloud.getPointCount());
		// (5,2,1) is the midpoint of A's and B's positions.
		assertEquals(new Vec4(5, 2, 1), cloud.getOriginAsVec4());
		assertTrue(rendered().contains(cloud));
		assertEquals(PointCloudObject.INTENSITY, cloud.getColourMode());
		// Gives a late object from the rejected file time to appear before the count is checked.
		Thread.sleep(500);
		assertEquals(before + 1, count());

		// With true as the last argument the cloud opens in COLOUR mode instead of the default
		// INTENSITY, as checked below.
		handler.createObjectWithProperties(new File[] { cloudFile("colour.vpc", 20, A) }, Vec4.ZERO, true);
		// This call completes asynchronously, so the test polls instead of asserting at once.
		waitFor(() -> count() == before + 2);
		for (PointCloudObject c : clouds()) {
			if (c.getName().equals("colour.vpc")) {
				assertEquals(PointCloudObject.COLOUR, c.getColourMode());
			}
		}

		// A dropped folder is skipped: it is not converted and brings up no notice.
		File folder = new File(dir, "scans");
		folder.mkdirs();
		List<File> dropped = List.of(folder, cloudFile("dropped.vpc", 20, A));
		// The drop goes through the rendering component's own drop target, as a real drag from the
		// desktop would.
		DropTarget target = RenderSettings.getRenderingComponent().getDropTarget();
		// The event is subclassed so that getTransferable hands over the file list without a drag
		// source.
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					public Object getTransferData(DataFlavor flavor) {
						return dropped;
					}
				};
			}
		});
		// Only the file adds a cloud; the pause then lets any late notice dialog show before
		// windows are scanned.
		waitFor(() -> count() == before + 3);
		Thread.sleep(500);
		List<Window> notices = new ArrayList<>();
		// Every showing window that holds a JOptionPane is recorded and disposed, so a failure
		// leaves no dialog for later tests.
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && find(window, JOptionPane.class) != null) {
				notices.add(window);
				window.dispose();
			}
		}
		// Comparing with an empty list makes a failure print the offending windows.
		assertEquals(List.of(), notices);
		assertEquals(before + 3, count());
	}

	@Test
	public void savedProjectComesBackWithItsSettings() throws Exception {
		PointCloudObject local = open(cloudFile("saved.vpc", 20, A, B)).get(0);
		local.setPointSize(4);
		local.setOpacity(10);
		local.setColourMode(PointCloudObject.COLOUR);
		local.setLocationAsVec4(new Vec4(7, 8, 9));
		// Saving with toDBNode and loading with createObjectDBNode is the project round trip; the
		// loaded object is a new cloud with its own UID.
		DBNode node = local.toDBNode();
		PointCloudObject back = (PointCloudObject) handler.createObjectDBNode(node);
		assertNotEquals(local.getUID(), back.getUID());
		assertEquals(2, back.getPointCount());
		assertEquals(4, back.getPointSize(), 0);
		assertEquals(10, back.getOpacity());
		assertEquals(PointCloudObject.COLOUR, back.getColourMode());
		assertEquals(new Vec4(7, 8, 9), back.getLocationAsVec4());
		assertTrue(clouds().contains(back));
		File moved = cloudFile("moved.vpc", 20, A);
		PointCloudObject copied = open(moved).get(0);
		// The file is deleted before cloning, checking that a copy of a local cloud still saves
		// Network as "false" once its file is gone.
		assertTrue(moved.delete());
		assertEquals("false", copied.clone().toDBNode().getProperty("Network"));

		File folder = new File(dir, "zappcha");
		folder.mkdirs();
		cloudFile("zappcha/net.vpc", 20, A, B, B);
		// Network clouds look up their file in this folder, and the name-only constructor makes
		// such a cloud; net.vpc holds A, B and B, hence three points.
		System.setProperty("zappcha.folder", folder.getAbsolutePath());
		PointCloudObject network = new PointCloudObject(context, "net.vpc");
		network.setPointQuality(250);
		PointCloudObject remote = (PointCloudObject) handler.createObjectDBNode(network.toDBNode());
		assertTrue(remote.isNetwork());
		assertEquals(3, remote.getPointCount());
		assertEquals(250, remote.getPointQuality());
		// The server is built from the cloud's file name.
		assertEquals("https://www.cloudhost.example/net.vpc", remote.getServer());
		// A node without properties gives null rather than an exception.
		assertTrue(handler.createObjectDBNode(new DBNode()) == null);
	}

	@Test
	public void olderProjectsGetNoOpacityAndAQualityFloor() throws Exception {
		PointCloudObject cloud = open(cloudFile("old.vpc", 20, A)).get(0);
		cloud.setOpacity(20);
		cloud.setPointQuality(50);
		DBNode node = cloud.toDBNode();
		// The same node is loaded twice: with the older version opacity comes back as 0 and
		// quality 50 is raised to 100, while with the newer version both saved values are kept.
		node.setProperty("Version", "10.0");
		PointCloudObject back = (PointCloudObject) handler.createObjectDBNode(node);
		assertEquals(0, back.getOpacity());
		assertEquals(100, back.getPointQuality());
		node.setProperty("Version", "2025.6");
		back = (PointCloudObject) handler.createObjectDBNode(node);
		assertEquals(20, back.getOpacity());
		assertEquals(50, back.getPointQuality());
	}

	@Test
	public void engineColourCodeFollowsModeOverrideAndRamp() throws Exception {
		PointCloudObject cloud = open(cloudFile("code.vpc", 20, A)).get(0);
		cloud.setColourMode(PointCloudObject.COLOUR);
		// Settings build up through the steps: the ramp turned on later is still on when INTENSITY
		// with no override gives 2, and override 2 gives 0 whatever the mode is.
		assertEquals(1, engine(cloud).colourMode());
		cloud.setColourOveride(2);
		assertEquals(0, engine(cloud).colourMode());
		cloud.setColourRamp(true);
		assertEquals(2, engine(cloud).colourMode());
		cloud.setColourOveride(1);
		assertEquals(1, engine(cloud).colourMode());
		cloud.setColourMode(PointCloudObject.INTENSITY);
		cloud.setColourOveride(0);
		assertEquals(2, engine(cloud).colourMode());
		cloud.setPointSize(2);
		cloud.setPicked(true);
		// A picked cloud of size 2 is sent to the engine as 6, while its own size stays 2.
		assertEquals(6, engine(cloud).pointSize(), 0);
	}

	@Test
	public void animationBlendsNumbersAndFlipsSwitchesPastHalfWay() throws Exception {
		PointCloudObject cloud = open(cloudFile("anim.vpc", 20, A, B)).get(0);
		cloud.setPointSize(2);
		DBNode from = cloud.toDBNode();
		cloud.setPointSize(6);
		cloud.setColourMode(PointCloudObject.COLOUR);
		cloud.setRenderLAS(true);
		DBNode to = cloud.toDBNode();
		// Numbers blend linearly: size 2 to 6 at 0.25 gives 2 + 0.25 × 4 = 3, and at 0.75 gives 5.
		cloud.animate(from, to, 0.25);
		assertEquals(3, cloud.getPointSize(), 1e-6);
		assertEquals(PointCloudObject.COLOUR, cloud.getColourMode());
		// The mode and LAS flag are reset to the "from" values so that the 0.4 step can show the
		// switches do not flip before the halfway point.
		cloud.setColourMode(PointCloudObject.INTENSITY);
		cloud.setRenderLAS(false);
		cloud.animate(from, to, 0.4);
		assertEquals(PointCloudObject.INTENSITY, cloud.getColourMode());
		assertFalse(cloud.getRenderLAS());
		cloud.animate(from, to, 0.75);
		assertEquals(5, cloud.getPointSize(), 1e-6);
		assertEquals(PointCloudObject.COLOUR, cloud.getColourMode());
		assertTrue(cloud.getRenderLAS());
	}

	@Test
	public void cloneOpensTheSameFileAgain() throws Exception {
		PointCloudObject cloud = open(cloudFile("clone.vpc", 20, A, B)).get(0);
		PointCloudObject copy = cloud.clone();
		// The copy must be a new engine cloud, since -1 would mean the file did not open.
		assertNotEquals(cloud.getUID(), copy.getUID());
		assertNotEquals(-1, copy.getUID());
		assertEquals(cloud.getResources().get(0).getFile(), copy.getResources().get(0).getFile());
	}

	@Test
	public void geoTestsUseTheThreshold() throws Exception {
		PointCloudObject near = open(cloudFile("near.vpc", 20, A, B)).get(0);
		// A position six million units out puts this cloud past the threshold, unlike near, whose
		// positions are small.
		PointCloudObject far = open(cloudFile("far.vpc", 20, new double[] { 6000000, 0, 0, 1, 1, 1, 1, 1 })).get(0);
		assertFalse(PointCloudUtils.isGeoReferenced(near));
		assertFalse(PointCloudUtils.isOnGlobe(near));
		assertTrue(near.getCorrectForEarth());
		assertTrue(PointCloudUtils.isGeoReferenced(far));
		assertTrue(PointCloudUtils.isOnGlobe(far));
		assertFalse(far.getCorrectForEarth());
		// Moving the cloud takes it off the globe, but it stays geo-referenced, so that test is
		// based on the data and not on the location.
		far.setLocationAsVec4(new Vec4(1, 0, 0));
		assertFalse(PointCloudUtils.isOnGlobe(far));
		assertTrue(PointCloudUtils.isGeoReferenced(far));
	}

	@Test
	public void iconsFollowTheCloudsState() throws Exception {
		List<PointCloudObject> opened = open(cloudFile("plain.vpc", 20, A), gaussianFile("splat.vpc"));
		// The order of opened clouds is not fixed, so each one is found by name.
		PointCloudObject plain = opened.get(0).getName().equals("plain.vpc") ? opened.get(0) : opened.get(1);
		PointCloudObject splat = opened.get(0) == plain ? opened.get(1) : opened.get(0);
		assertTrue(icon(plain).endsWith("icons/pointcloud.png"));
		assertTrue(icon(splat).endsWith("icons/gaussian.png"));
		// Protecting through the bridge changes the icon without any other call.
		XStreamEngineBridge.INSTANCE.protectPointCloud(plain.getUID(), new WString("pw"));
		assertTrue(icon(plain).endsWith("icons/pointcloud_lock.png"));

		File folder = new File(dir, "icons");
		folder.mkdirs();
		cloudFile("icons/remote.vpc", 20, A);
		System.setProperty("zappcha.folder", folder.getAbsolutePath());
		PointCloudObject remote = new PointCloudObject(context, "remote.vpc");
		assertTrue(icon(remote).endsWith("icons/pointcloudnet.png"));
		XStreamEngineBridge.INSTANCE.protectPointCloud(remote.getUID(), new WString("pw"));
		assertTrue(icon(remote).endsWith("icons/pointcloudnet_lock.png"));
		// A name with no file in the folder gives the error icon rather than an exception.
		assertTrue(icon(new PointCloudObject(context, "missing.vpc")).endsWith("icons/pointclouderror.png"));
	}

	@Test
	public void changedFileRefreshesTheShownSheet() throws Exception {
		File file = cloudFile("header.vpc", 20, A);
		PointCloudObject cloud = open(file).get(0);
		show(cloud);
		// The file is rewritten more than a second after the sheet is shown; the shown sheet must
		// then pick up the new point count and version 13 without a reopen.
		Thread.sleep(1100);
		cloudFile("header.vpc", 13, A, B);
		waitFor(() -> "2".equals(text(cloud, "pointCount")));
		assertEquals("13", text(cloud, "version"));
	}

	private static String text(PointCloudObject cloud, String property) {
		// Reads a named text field from the cloud's properties sheet.
		return ((JTextField) named(cloud.sheet, property)).getText();
	}

	private static String icon(PointCloudObject cloud) {
		return cloud.getIcon().getDescription();
	}

	/**
	 * Writes a version 21 file with one point of 59 values 0, 0.5, … 29, so index 3 is 1.5, the
	 * value the bake test reads back as the first colour coefficient.
	 */
	static File gaussianFile(String name) throws Exception {
		double[] point = new double[59];
		for (int i = 0; i < point.length; i++) {
			point[i] = i * 0.5;
		}
		File file = new File(dir, name);
		StringBuilder text = new StringBuilder("VPC 21\n");
		for (double v : point) {
			text.append(v).append(' ');
		}
		java.nio.file.Files.writeString(file.toPath(), text.toString().trim() + "\n");
		return file;
	}
}
