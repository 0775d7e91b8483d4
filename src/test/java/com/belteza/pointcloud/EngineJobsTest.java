package com.belteza.pointcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belteza.api.gl.GLUtil;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.BeltezaFXRenderer;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.api.xstreamengine.XStreamEngineStandIn;
import com.belteza.pointcloud.export.SPLATExporter;
import com.belteza.pointcloud_api.DeleteUndo;
import com.belteza.pointcloud_api.PaintUndo;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.implementation.StubMethod;
import net.bytebuddy.matcher.ElementMatchers;

import org.junit.Test;

/**
 * Runs the longer jobs offered by point clouds against the engine bridge: the Zappcha browser,
 * voxel export, restore, upload with progress and stop, colour-grade baking, rendering and SPZ
 * export. Each test builds small files, starts the job from the menu or the handler, answers its
 * dialogs with answer, and polls with waitFor until files, undo entries or counters show the
 * result. Global render settings and the grade gain changed by a test are reset in finally blocks
 * so later tests start clean.
 */
public class EngineJobsTest extends PluginTestBase {

	/**
	 * The bridge is cast to XStreamEngineStandIn to read back the render count, matrices and eye
	 * it was sent.
	 */
	private static final XStreamEngineStandIn ENGINE = (XStreamEngineStandIn) XStreamEngineBridge.INSTANCE;
	/**
	 * Points whose fourth to sixth values are colour, with two more attribute values; A and B
	 * share a 0.5 voxel, while C does not.
	 */
	private static final double[] A = { 0.1, 0.2, 0.3, 200, 100, 50, 90, 2 };
	private static final double[] B = { 0.4, 0.1, 0.2, 20, 40, 60, 80, 1 };
	private static final double[] C = { 1.2, -0.3, 0.7, 0, 255, 10, 70, 3 };

	@Test
	public void zappchaTabListsFiltersAndOpensNetworkClouds() throws Exception {
		File folder = zappchaFolder("zappcha");
		List<File> files = List.of(cloudFile("zappcha/east.vpcx", 20, A), cloudFile("zappcha/north.vpc", 20, A, B, C), cloudFile("zappcha/south.vpcr", 20, A, B));
		Files.writeString(new File(folder, "notes.txt").toPath(), "not a cloud");
		List<String> rows = new ArrayList<>();
		Set<String> chosen = new HashSet<>();
		// Expects two clouds: the filter "S" keeps east and south but drops north, so matching
		// ignores case.
		for (PointCloudObject cloud : zappcha(2, z -> {
			JTable table = find(z, JTable.class);
			for (int r = 0; r < table.getRowCount(); r++) {
				rows.add(table.getValueAt(r, 0) + " " + text(table, r, 1) + " " + text(table, r, 2));
			}
			JTextField filter = find(SwingUtilities.getAncestorOfClass(JScrollPane.class, table).getParent(), JTextField.class);
			filter.setText("S");
			// A key release is dispatched after setText so the filter's key listener runs.
			filter.dispatchEvent(new KeyEvent(filter, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_S, 'S'));
			table.selectAll();
		})) {
			assertTrue(cloud.isNetwork() && rendered().contains(cloud));
			chosen.add(cloud.getName() + " " + cloud.getPointCount());
		}
		List<String> listed = new ArrayList<>();
		for (File f : files) {
			// Expected rows are the name, the modification time in UTC as day/month/year
			// hour:minute, and the size in bytes; notes.txt is not listed.
			listed.add(f.getName() + " " + String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM", Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)) + " " + f.length() + " Bytes");
		}
		assertEquals(listed, rows);
		assertEquals(Set.of("east.vpcx 1", "south.vpcr 2"), chosen);
		// A typed URL opens the file named by its last segment from the folder; a missing one
		// still gives a cloud, but with the error icon.
		PointCloudObject byURL = zappcha(1, z -> find(z, JTextField.class).setText("https://zappcha.example/files/north.vpc")).get(0);
		assertEquals(3, byURL.getPointCount());
		assertTrue(byURL.isNetwork() && byURL.getIcon().getDescription().endsWith("icons/pointcloudnet.png"));
		PointCloudObject missing = zappcha(1, z -> find(z, JTextField.class).setText("https://zappcha.example/files/gone.vpc")).get(0);
		assertTrue(missing.getIcon().getDescription().endsWith("icons/pointclouderror.png"));
	}

	@Test
	public void voxelExportWritesTheOccupiedVoxelsNamedAfterTheCloud() throws Exception {
		PointCloudObject cloud = open(cloudFile("vox.vpc", 20, A, B, C)).get(0);
		File folder = new File(dir, "voxels");
		select(cloud);
		click("Export Voxel Model");
		answer(JSpinner.class, resolution -> {
			assertEquals(0.5, resolution.getValue());
			Container options = resolution.getParent().getParent();
			// The spinner's default must be 0.5, and the button in the south of the options panel
			// confirms it.
			SwingUtilities.invokeLater(((JButton) ((BorderLayout) options.getLayout()).getLayoutComponent(BorderLayout.SOUTH))::doClick);
		});
		answer(JFileChooser.class, chooser -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		File out = new File(folder, "vox.vpc.obj");
		waitFor(() -> out.isFile() && XStreamEngineBridge.INSTANCE.getVoxelProgress() == 1);
		Set<List<Double>> expected = new HashSet<>(), written = new HashSet<>();
		for (double[] p : List.of(A, B, C)) {
			// Voxel centre per axis: (floor(v / 0.5) + 0.5) × 0.5, so C's -0.3 gives -0.25 and A's
			// and B's positions share (0.25,0.25,0.25).
			expected.add(List.of((Math.floor(p[0] / 0.5) + 0.5) * 0.5, (Math.floor(p[1] / 0.5) + 0.5) * 0.5, (Math.floor(p[2] / 0.5) + 0.5) * 0.5));
		}
		List<String> lines = Files.readAllLines(out.toPath());
		for (String line : lines.subList(1, lines.size())) {
			String[] t = line.split(" ");
			written.add(List.of(Double.valueOf(t[0]), Double.valueOf(t[1]), Double.valueOf(t[2])));
		}
		assertEquals(2, expected.size());
		assertEquals(expected, written);
		// After the header the file holds one line per occupied voxel, with no duplicates.
		assertEquals(expected.size(), lines.size() - 1);
	}

	@Test
	public void restorePutsTheCloudBackAsItsFileHoldsItWithAnUndoEntry() throws Exception {
		PointCloudObject cloud = open(cloudFile("restore.vpc", 13, A, C)).get(0);
		// Bakes a grade into the cloud so that the first attribute byte becomes 0 before the
		// restore.
		XStreamEngineBridge.INSTANCE.bakeColours(cloud.getUID(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0.5, 1, 0, 0, false);
		assertEquals(0, attributes(cloud)[0]);
		long undos = undos(DeleteUndo.class);
		select(cloud);
		click("Restore Point Cloud");
		waitFor(() -> undos(DeleteUndo.class) == undos + 1);
		// Restore puts back the file's bytes, A's five then C's five, and adds one DeleteUndo
		// entry.
		assertArrayEquals(new byte[] { (byte) 200, 100, 50, 90, 2, 0, (byte) 255, 10, 70, 3 }, Arrays.copyOf(attributes(cloud), 10));
	}

	@Test
	public void zappchaUploadCopiesWithProgressAndStopRemovesThePart() throws Exception {
		File folder = zappchaFolder("uploads");
		double[][] many = new double[5000][];
		Arrays.fill(many, C);
		PointCloudObject small = open(cloudFile("small.vpc", 20, A, B)).get(0);
		PointCloudObject big = open(cloudFile("big.vpc", 20, many)).get(0);
		List<String> status = new CopyOnWriteArrayList<>();
		LayoutHelper.getStatusLine().addPropertyChangeListener("text", e -> status.add((String) e.getNewValue()));
		select(small);
		click("Upload to Zappcha");
		// Waits for 100/100 and then for the status to be cleared to a space afterwards.
		waitFor(() -> status.indexOf("Zappcha 100/100") >= 0 && status.lastIndexOf(" ") > status.indexOf("Zappcha 100/100"));
		assertTrue(status.containsAll(List.of("Zappcha 0/100", "Zappcha 50/100")));
		// A mismatch of -1 means the uploaded copy is byte-identical to the source file.
		assertEquals(-1, Files.mismatch(new File(folder, "small.vpc").toPath(), small.getResources().get(0).getFile().toPath()));
		int before = LongRunningProcesses.getLongRunningProcesses().size();
		select(big);
		click("Upload to Zappcha");
		File part = new File(folder, "big.vpc.part");
		// The big file is copied through a .part file, which gives a moment to stop the newest
		// process.
		waitFor(() -> part.isFile() && LongRunningProcesses.getLongRunningProcesses().size() > before);
		List<LongRunningProcess> running = LongRunningProcesses.getLongRunningProcesses();
		running.get(running.size() - 1).stop();
		// Stopping deletes the partial file and never leaves a final one.
		assertFalse(part.exists() || new File(folder, "big.vpc").exists());
	}

	@Test
	public void bakeWritesTheGradeIntoEachCloudWithAnUndoEntryEach() throws Exception {
		PointCloudObject v20 = open(cloudFile("grade.vpc", 20, A, B)).get(0);
		PointCloudObject v21 = open(CloudObjectTest.gaussianFile("grade21.vpc")).get(0);
		long undos = undos(PaintUndo.class);
		BeltezaFXRenderer.uGain = new Vec4(0.5, 1, 2);
		try {
			select(v20, v21);
			click("Bake Colour Grading");
			// One PaintUndo a cloud, two in all; the gain is reset even on failure.
			waitFor(() -> undos(PaintUndo.class) == undos + 2);
		} finally {
			BeltezaFXRenderer.uGain = new Vec4(1, 1, 1);
		}
		// Colours are multiplied by the gain per channel: (200,100,50) becomes (100,100,100) and
		// (20,40,60) becomes (10,40,120), while the other bytes are kept.
		assertArrayEquals(new byte[] { 100, 100, 100, 90, 2, 10, 40, 120, 80, 1 }, Arrays.copyOf(attributes(v20), 10));
		// The first DC coefficient 1.5 gives red 0.5 + C0 * 1.5, halved by the gain.
		double c0 = 0.28209479177387814;
		// This works out to about -0.136 for the stored coefficient.
		assertEquals(((0.5 + c0 * 1.5) * 0.5 - 0.5) / c0, ByteBuffer.wrap(attributes(v21)).order(ByteOrder.LITTLE_ENDIAN).getFloat(0), 1e-5);
	}

	@Test
	public void renderSendsTheCameraDoublesShadowSizesSnapsLabelsAndMagnifies() throws Exception {
		PointCloudObject near = open(cloudFile("near.vpc", 20, new double[] { 1000.25, 999.5, 0.1, 10, 20, 30, 90, 1 })).get(0);
		PointCloudObject far = open(cloudFile("far.vpc", 20, new double[] { 999.5, 1000.5, 0, 1, 2, 3, 4, 5 })).get(0);
		select();
		near.setPointSize(3);
		far.setPointSize(2);
		far.setColourMode("COLOUR");
		List<List<Object>> magnified = new ArrayList<>();
		// A GL2 whose methods do nothing, except glColor3ub, which records its arguments as the
		// magnifier's colour.
		GL2 gl = new ByteBuddy().subclass(Object.class).implement(GL2.class).method(ElementMatchers.not(ElementMatchers.isDeclaredBy(Object.class))).intercept(StubMethod.INSTANCE)
				.method(ElementMatchers.named("glColor3ub")).intercept(InvocationHandlerAdapter.of((proxy, method, args) -> magnified.add(List.of(args)) ? null : null))
				.make().load(GL2.class.getClassLoader()).getLoaded().asSubclass(GL2.class).getDeclaredConstructor().newInstance();
		// The view shifts by -1000, so with identity projection on 800×600, near's point lands at
		// about (500,450) and far's at about (200,150), counting y from the top.
		RenderSettings.modelViewMatrix = new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -1000, -1000, 0, 1 };
		RenderSettings.projectionMatrix = new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		RenderSettings.viewport = new int[] { 0, 0, 800, 600 };
		RenderSettings.camera.eye = new Vec4(7, 8, 9);
		List<String> sizes = new ArrayList<>();
		near.addPropertyChangeListener(e -> sizes.add(engine(near).pointSize() + "@" + ENGINE.getRenderCount()));
		int frames = ENGINE.getRenderCount();
		int entries = HistoryTracker.getHistory().size();
		select(near, far);
		RenderSettings.shadowPass = true;
		renderer().render(gl, Vec4.ZERO, false);
		RenderSettings.shadowPass = false;
		select();
		// During the selected shadow frame near is sent as size 6, and the next frame sends 3
		// again; the set removes repeated events.
		assertEquals(List.of("6.0@" + frames, "3.0@" + (frames + 1)), new ArrayList<>(new LinkedHashSet<>(sizes)));
		assertEquals(3, near.getPointSize(), 0);
		assertEquals(2, far.getPointSize(), 0);
		assertEquals(2, engine(far).pointSize(), 0);
		// The temporary size never changes stored sizes or adds history entries.
		assertEquals(entries, HistoryTracker.getHistory().size());

		RenderSettings.setSnap(true);
		PointCloudRenderer.setIDCloud(true);
		RenderSettings.magnification = true;
		try {
			LocationHelper.setMousePosition(new Point(503, 446));
			renderer().render(gl, Vec4.ZERO, false);
			assertArrayEquals(RenderSettings.modelViewMatrix, ENGINE.getViewMatrix(), 0);
			assertArrayEquals(RenderSettings.projectionMatrix, ENGINE.getProjectionMatrix(), 0);
			assertArrayEquals(new double[] { 7, 8, 9 }, ENGINE.getEye(), 0);
			// The mouse near near's point picks it, snaps to its exact position and labels it with
			// the name.
			assertSame(near, PointCloudRenderer.getPointInCloud().cloud);
			assertEquals(new Vec4(1000.25, 999.5, 0.1), LocationHelper.getSnapPoint());
			assertEquals("near.vpc", last(GLUtil.getRenderedTexts()));
			// Near is in intensity mode, so its intensity 90 shows as grey; far in COLOUR mode
			// shows (1,2,3).
			assertEquals(List.of((byte) 90, (byte) 90, (byte) 90), last(magnified));
			LocationHelper.setMousePosition(new Point(195, 152));
			renderer().render(gl, Vec4.ZERO, false);
			assertEquals(new Vec4(999.5, 1000.5, 0), LocationHelper.getSnapPoint());
			assertEquals("far.vpc", last(GLUtil.getRenderedTexts()));
			assertEquals(List.of((byte) 1, (byte) 2, (byte) 3), last(magnified));
		} finally {
			RenderSettings.setSnap(false);
			PointCloudRenderer.setIDCloud(false);
			RenderSettings.magnification = false;
		}
	}

	@Test
	public void spzExportSavesTheCloudsFloatsThroughTheEngine() throws Exception {
		PointCloudObject splat = open(CloudObjectTest.gaussianFile("splat.vpc")).get(0);
		PointCloudObject plain = open(cloudFile("plain.vpc", 20, new double[] { 1, 2, 3, 4, 5, 6, 7, 8 })).get(0);
		File folder = new File(dir, "spz");
		// The exporter is given both clouds; its question is answered with YES and the folder is
		// chosen before checking splat's file.
		SPLATExporter exporter = new SPLATExporter(List.of(splat, plain), true);
		LongRunningProcesses.submitLongRunningProcess(exporter);
		answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		answer(JFileChooser.class, chooser -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		waitFor(exporter::isFinished);
		StringBuilder floats = new StringBuilder();
		for (int i = 0; i < 59; i++) {
			floats.append(i == 0 ? "" : " ").append((float) (i * 0.5));
		}
		List<String> lines = Files.readAllLines(new File(folder, "splat.vpc.spz").toPath());
		// The one Gaussian point is written as its 59 values as floats after a header line.
		assertEquals(List.of(floats.toString()), lines.subList(1, lines.size()));
	}

	private static File zappchaFolder(String name) {
		File folder = new File(dir, name);
		folder.mkdirs();
		// Network clouds look up their files in this folder through the system property.
		System.setProperty("zappcha.folder", folder.getAbsolutePath());
		return folder;
	}

	/** Opens the dialog through the handler, acts in its Zappcha tab, approves and returns the n new clouds. */
	private static List<PointCloudObject> zappcha(int n, Consumer<ZappchaChooser> action) throws Exception {
		List<PointCloudObject> before = clouds();
		// A null file array makes the handler open its chooser dialog; new clouds are found as the
		// difference of the cloud lists.
		handler.createObject(null, Vec4.ZERO);
		answer(ZappchaChooser.class, z -> {
			action.accept(z);
			((JFileChooser) SwingUtilities.getAncestorOfClass(JFileChooser.class, z)).approveSelection();
		});
		waitFor(() -> count() == before.size() + n);
		List<PointCloudObject> added = clouds();
		added.removeAll(before);
		return added;
	}

	private static String text(JTable table, int row, int column) {
		// Reads the rendered cell text, since the model values differ from the formatted date and
		// size.
		return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText();
	}

	/** The engine's attribute bytes of the cloud's first node (5 a point, or 224 for Gaussian points). */
	private static byte[] attributes(PointCloudObject cloud) {
		int n = (int) cloud.getPointCount();
		// Sized for 224 bytes a point, which covers both layouts; callers read only the bytes they
		// need.
		byte[] bytes = new byte[n * 224];
		XStreamEngineBridge.INSTANCE.getNodePoints(new double[n * 3], bytes, cloud.getUID(), 0, true);
		return bytes;
	}

	private static long undos(Class<?> type) {
		// Counts history entries of one undo type, so tests compare counts before and after a job.
		return HistoryTracker.getHistory().stream().filter(type::isInstance).count();
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}
}
