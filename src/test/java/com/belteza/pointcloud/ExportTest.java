/*
 * Drives the plug-in's point-cloud export end to end: each test opens small clouds written by
 * cloudFile, selects them, clicks the export menu item and answers the dialogs from the test
 * thread, then reads the written file line by line or byte by byte. export and chooseFolder fix
 * the dialog order the tests depend on: a format question, a merge question only when one is
 * asked, then a folder chooser, after which the long-running export is awaited. Every export goes
 * into a fresh temporary folder, so a file's absence there shows it was not written.
 * closeLeftQuestions dismisses dialogs a failed test left showing, so the next test's answers find
 * their own.
 */
package com.belteza.pointcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.export.RCPExporter;
import com.belteza.pointcloud.export.SPLATExporter;

import com.sun.jna.WString;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ExportTest extends PluginTestBase {

	/**
	 * The choices the format question must offer, in this order; export asserts the pane's
	 * selection values against it before answering.
	 */
	private static final List<String> FORMATS = List.of("USDA", "E57", "LAS", "PTS", "ASCII", "ASCII++");

	/**
	 * Cloud a is moved so that its points shift by (100,200,300): (1,2,3) becomes (101,202,303)
	 * and (3,4,5) becomes (103,204,305), while b keeps its own coordinates. The merged file is
	 * named after the first selected cloud, its header carries the point count 3 and a's location
	 * as offset, and point lines keep position, colour and intensity but drop the class.
	 */
	@Test
	public void e57MergesCloudsWithTheFirstCloudsLocationAsOffset() throws Exception {
		PointCloudObject a = cloud("e57a.vpc", new double[] { 1, 2, 3, 200, 100, 50, 250, 2 }, new double[] { 3, 4, 5, 10, 20, 30, 40, 1 });
		PointCloudObject b = cloud("e57b.vpc", new double[] { 10, 10, 10, 1, 2, 3, 4, 0 });
		a.setLocationAsVec4(new Vec4(102, 203, 304));
		File folder = export("E57", true, a, b);
		List<String> lines = lines(new File(folder, "e57a.vpc.e57"));
		assertEquals(4, lines.size());
		// The first four characters of the header line are skipped so only the count and the
		// offset are parsed.
		assertArrayEquals(new double[] { 3, 102, 203, 304 }, numbers(lines.get(0).substring(4)), 1e-9);
		assertArrayEquals(new double[] { 101, 202, 303, 200, 100, 50, 250 }, numbers(lines.get(1)), 1e-9);
		assertArrayEquals(new double[] { 103, 204, 305, 10, 20, 30, 40 }, numbers(lines.get(2)), 1e-9);
		assertArrayEquals(new double[] { 10, 10, 10, 1, 2, 3, 4 }, numbers(lines.get(3)), 1e-9);
	}

	/**
	 * The offset is the centre of a's two points, ((0+4.5)/2, (0+2)/2, (0-2)/2) = (2.25, 1, -1),
	 * and each coordinate is stored as (value - offset) / 1e-4: a's origin gives (0-2.25)/1e-4 =
	 * -22500 and b's x of 10 gives 77500. The bounds span both clouds, so max x is b's 10 and min
	 * y is b's -5.
	 */
	@Test
	public void lasWritesScaledRecordsAroundTheFirstCloudsCentre() throws Exception {
		PointCloudObject a = cloud("lasa.vpc", new double[] { 0, 0, 0, 255, 128, 1, 200, 6 }, new double[] { 4.5, 2, -2, 1, 2, 3, 7, 2 });
		PointCloudObject b = cloud("lasb.vpc", new double[] { 10, -5, 3, 9, 8, 7, 6, 5 });
		File folder = export("LAS", true, a, b);
		ByteBuffer las = ByteBuffer.wrap(Files.readAllBytes(new File(folder, "lasa.vpc.las").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// A 227-byte header followed by one 26-byte record for each of the three points.
		assertEquals(227 + 3 * 26, las.capacity());
		assertEquals("LASF", new String(las.array(), 0, 4, StandardCharsets.US_ASCII));
		// Header size at 94, record format at 104, record length at 105 and point count at 107,
		// read little-endian as LAS stores them.
		assertEquals(227, las.getShort(94));
		assertEquals(2, las.get(104));
		assertEquals(26, las.getShort(105));
		assertEquals(3, las.getInt(107));
		// Twelve doubles from 131: x, y, z scale, x, y, z offset, then max and min of x, of y and
		// of z.
		double[] header = new double[12];
		for (int i = 0; i < 12; i++) {
			header[i] = las.getDouble(131 + i * 8);
		}
		assertArrayEquals(new double[] { 1e-4, 1e-4, 1e-4, 2.25, 1, -1, 10, 0, 2, -5, 3, -2 }, header, 1e-12);
		// Each row is X, Y, Z, intensity, class, then red, green, blue; colours are stored as the
		// 0 to 255 values given, not widened to 16 bits.
		int[][] records = { { -22500, -10000, 10000, 200, 6, 255, 128, 1 }, { 22500, 10000, -10000, 7, 2, 1, 2, 3 },
				{ 77500, -60000, 40000, 6, 5, 9, 8, 7 } };
		for (int k = 0; k < 3; k++) {
			int at = 227 + k * 26;
			// Within a record the coordinates are ints at 0, 4 and 8, intensity a short at 12,
			// class the byte at 15 and colours shorts at 20, 22 and 24; the bytes between are not
			// checked.
			int[] record = { las.getInt(at), las.getInt(at + 4), las.getInt(at + 8), las.getShort(at + 12), las.get(at + 15),
					las.getShort(at + 20), las.getShort(at + 22), las.getShort(at + 24) };
			assertArrayEquals(records[k], record);
		}
	}

	/**
	 * Intensity is written as (i - 128) * 16: 255 gives 2032, 128 gives 0 and 0 gives -2048; it
	 * sits between coordinates and colour, and the file opens with the point count. A single cloud
	 * raises no merge question, hence null.
	 */
	@Test
	public void ptsMapsIntensityOntoTheSignedRange() throws Exception {
		PointCloudObject a = cloud("pts.vpc", new double[] { 1.5, -2.25, 3, 255, 0, 128, 255, 0 },
				new double[] { 0, 0, 0, 1, 2, 3, 128, 0 }, new double[] { 1, 1, 1, 4, 5, 6, 0, 0 });
		File folder = export("PTS", null, a);
		assertEquals(List.of("3", "1.5000 -2.2500 3.0000 2032 255 0 128", "0.0000 0.0000 0.0000 0 1 2 3",
				"1.0000 1.0000 1.0000 -2048 4 5 6"), lines(new File(folder, "pts.vpc.pts")));

		// A directory already occupying pts.vpc.pts makes the write fail; this export is driven by
		// hand because chooseFolder would pick a fresh, empty folder.
		File blocked = Files.createTempDirectory(dir.toPath(), "blocked").toFile();
		new File(blocked, "pts.vpc.pts").mkdir();
		select(a);
		click("Export Point Cloud");
		answer(JOptionPane.class, pane -> {
			pane.setInputValue("PTS");
			pane.setValue(JOptionPane.OK_OPTION);
		});
		answer(JFileChooser.class, chooser -> {
			chooser.setSelectedFile(blocked);
			chooser.approveSelection();
		});
		// The failure surfaces as an error pane naming the file; once it is dismissed the export
		// process still ends within the wait.
		answer(JOptionPane.class, pane -> {
			assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
			assertTrue(pane.getMessage().toString().contains("pts.vpc.pts"));
			pane.setValue(JOptionPane.OK_OPTION);
		});
		assertTrue(LongRunningProcesses.awaitAll(20000));
	}

	/**
	 * With merge declined each cloud gets its own .xyz file of seven fields. ASCII++ merged with b
	 * selected first writes all points into b's file in selection order, adding the class number
	 * and its name (6 Building, 200 User definable, 2 Ground).
	 */
	@Test
	public void asciiWritesAFilePerCloudAndAsciiPlusAppendsTheClass() throws Exception {
		PointCloudObject a = cloud("xyza.vpc", new double[] { 1, 2, 3, 255, 128, 0, 200, 2 });
		PointCloudObject b = cloud("xyzb.vpc", new double[] { -4.125, 5, 6, 1, 2, 3, 4, 6 }, new double[] { 7, 8, 9, 9, 8, 7, 6, 200 });
		File folder = export("ASCII", false, a, b);
		assertEquals(List.of("1.0000 2.0000 3.0000 255 128 0 200"), lines(new File(folder, "xyza.vpc.xyz")));
		assertEquals(List.of("-4.1250 5.0000 6.0000 1 2 3 4", "7.0000 8.0000 9.0000 9 8 7 6"), lines(new File(folder, "xyzb.vpc.xyz")));
		folder = export("ASCII++", true, b, a);
		assertEquals(List.of("-4.1250 5.0000 6.0000 1 2 3 4 6 Building", "7.0000 8.0000 9.0000 9 8 7 6 200 User definable",
				"1.0000 2.0000 3.0000 255 128 0 200 2 Ground"), lines(new File(folder, "xyzb.vpc.xyz")));
		// The ASCII++ export chose a new folder, so a's file being absent there shows the merge
		// wrote a single file.
		assertFalse(new File(folder, "xyza.vpc.xyz").exists());
	}

	/**
	 * Coordinates get four decimals and colours channel/255 with three: 128 gives 0.502, 51 gives
	 * 0.200, 204 gives 0.800. Each bracketed list keeps a comma after its last tuple.
	 */
	@Test
	public void usdaWritesPointsAndDisplayColours() throws Exception {
		PointCloudObject a = cloud("usda.vpc", new double[] { 1, 2.5, -3, 255, 128, 0, 9, 0 }, new double[] { 4, 5, 6, 51, 102, 204, 9, 0 });
		File folder = export("USDA", null, a);
		List<String> lines = lines(new File(folder, "usda.vpc.usda"));
		assertEquals("#usda 1.0", lines.get(0));
		assertTrue(lines.contains("point3f[] points = [(1.0000,2.5000,-3.0000),(4.0000,5.0000,6.0000),]"));
		assertTrue(lines.contains("color3f[] primvars:displayColor = [(1.000,0.502,0.000),(0.200,0.400,0.800),] ("));
		assertEquals(List.of("interpolation = \"vertex\"", ")", "}", "}"), lines.subList(lines.size() - 4, lines.size()));
	}

	@Test
	public void gaussianCloudGoesToPlyInTheReorderedLayout() throws Exception {
		float[][] source = new float[2][59];
		StringBuilder text = new StringBuilder("VPC 21\n");
		for (int p = 0; p < 2; p++) {
			for (int i = 0; i < 59; i++) {
				// Positions are 1, 2, 3 for the first point and 11, 12, 13 for the second; the
				// other values are k + 0.5 and 1000 + k + 0.5 for k = i - 3, so every exported
				// float traces back to its source index.
				source[p][i] = i < 3 ? p * 10 + i + 1 : p * 1000 + i - 3 + 0.5f;
				text.append(source[p][i]).append(i < 58 ? " " : "\n");
			}
		}
		File file = new File(dir, "splat.vpc");
		Files.writeString(file.toPath(), text);
		PointCloudObject splat = open(file).get(0);
		select(splat);
		// No format or merge question is answered for this cloud: the folder chooser is the first
		// dialog.
		click("Export Point Cloud");
		File folder = chooseFolder("ply");
		byte[] bytes = Files.readAllBytes(new File(folder, "splat.vpc.ply").toPath());
		// ISO-8859-1 maps each byte to one char, so the index after end_header (11 characters with
		// its newline) is also the byte offset of the vertex data.
		String all = new String(bytes, StandardCharsets.ISO_8859_1);
		int body = all.indexOf("end_header\n") + 11;
		assertTrue(all.startsWith("ply\nformat binary_little_endian 1.0\nelement vertex 2\nproperty float x\n"));
		assertTrue(all.contains("property float f_rest_44\nproperty float opacity\n"));
		// Two vertices of 62 little-endian floats each, 496 bytes; floats 3 to 5 of each vertex
		// are expected to stay zero.
		assertEquals(2 * 62 * 4, bytes.length - body);
		ByteBuffer ply = ByteBuffer.wrap(bytes, body, bytes.length - body).order(ByteOrder.LITTLE_ENDIAN);
		for (int p = 0; p < 2; p++) {
			float[] f = Arrays.copyOfRange(source[p], 3, 59);
			float[] expected = new float[62];
			System.arraycopy(source[p], 0, expected, 0, 3);
			System.arraycopy(f, 0, expected, 6, 3);
			// The source keeps the 45 rest values interleaved per coefficient from f[11]; the file
			// groups them channel by channel, so for point 0 float 9 is f[11] = 11.5, float 10 is
			// f[14] = 14.5 and float 24 is f[12] = 12.5.
			for (int j = 0; j < 15; j++) {
				for (int c = 0; c < 3; c++) {
					expected[9 + c * 15 + j] = f[11 + j * 3 + c];
				}
			}
			// The header puts opacity right after f_rest_44, at float 54, which takes f[3]; float
			// 58 then takes f[10] and floats 59 to 61 take f[7..9], so the last of those four
			// moves to the front.
			System.arraycopy(f, 3, expected, 54, 4);
			expected[58] = f[10];
			System.arraycopy(f, 7, expected, 59, 3);
			float[] vertex = new float[62];
			// asFloatBuffer starts at the wrapped position body and keeps little-endian order, so
			// index p*62 is the start of vertex p.
			ply.asFloatBuffer().get(p * 62, vertex);
			assertArrayEquals(expected, vertex, 0);
		}

		// Submitting the exporter directly with a plain cloud alongside and answering yes gives a
		// file identical byte for byte to the single export, so the plain cloud adds no vertices.
		PointCloudObject plain = cloud("plain.vpc", new double[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		LongRunningProcesses.submitLongRunningProcess(new SPLATExporter(List.of(splat, plain), false));
		answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		assertArrayEquals(bytes, Files.readAllBytes(new File(chooseFolder("merged"), "splat.vpc.ply").toPath()));
	}

	@Test
	public void rcpExporterWritesTheRecapFile() throws Exception {
		PointCloudObject a = cloud("rcp.vpc", new double[] { 1.25, 2, 3, 255, 128, 0, 200, 6 }, new double[] { 4, 5, 6, 1, 2, 3, 4, 2 });
		LongRunningProcesses.submitLongRunningProcess(new RCPExporter(List.of(a)));
		File folder = chooseFolder("rcp");
		assertEquals(List.of("RCP 2", "1.25 2 3 255 128 0 200 6", "4 5 6 1 2 3 4 2"), lines(new File(folder, "rcp.vpc.rcp")));
	}

	@Test
	public void protectedCloudsAreLeftOutAndCancelExportsNothing() throws Exception {
		PointCloudObject open = cloud("open.vpc", new double[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		PointCloudObject locked = cloud("locked.vpc", new double[] { 9, 9, 9, 9, 9, 9, 9, 9 });
		assertTrue(XStreamEngineBridge.INSTANCE.protectPointCloud(locked.getUID(), new WString("pw")));
		File folder = export("ASCII", null, locked, open);
		assertEquals(List.of("open.vpc.xyz"), List.of(folder.list()));
		assertEquals(List.of("1.0000 2.0000 3.0000 4 5 6 7"), lines(new File(folder, "open.vpc.xyz")));

		// With only the locked cloud selected the menu click opens no dialog at all.
		select(locked);
		click("Export Point Cloud");
		assertNull(showingDialog());

		// Cancelling the format question shows nothing further and submits no long-running
		// process.
		select(open);
		click("Export Point Cloud");
		answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.CANCEL_OPTION));
		assertNull(showingDialog());
		assertTrue(LongRunningProcesses.getLongRunningProcesses().isEmpty());
	}

	/** Closes what a failed test left open, so that the exports after it run. */
	@After
	public void closeLeftQuestions() throws Exception {
		// Runs on the event thread; where a window holds both, the pane is closed rather than the
		// chooser cancelled.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class) : null;
				JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class) : null;
				if (pane != null) {
					pane.setValue(JOptionPane.CLOSED_OPTION);
				} else if (chooser != null) {
					chooser.cancelSelection();
				}
			}
		});
		// The result is not asserted, so an export still running after a failure does not fail
		// this cleanup too.
		LongRunningProcesses.awaitAll(5000);
	}

	private static PointCloudObject cloud(String name, double[]... points) throws Exception {
		// Writes a version-20 cloud file in the test folder and returns the one cloud its opening
		// registers.
		return open(cloudFile(name, 20, points)).get(0);
	}

	/** Exports the clouds through the context menu, answering the format, merge (unless null) and folder questions. */
	private static File export(String format, Boolean merge, PointCloudObject... clouds) throws Exception {
		select(clouds);
		click("Export Point Cloud");
		answer(JOptionPane.class, pane -> {
			// The chosen format also becomes the prefix of the temporary folder chooseFolder
			// creates.
			assertEquals(FORMATS, List.of(pane.getSelectionValues()));
			pane.setInputValue(format);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		if (merge != null) {
			answer(JOptionPane.class, pane -> pane.setValue(merge ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION));
		}
		return chooseFolder(format);
	}

	/** Answers the folder chooser with a new folder and waits for the export to end. */
	private static File chooseFolder(String name) throws Exception {
		// A new temporary folder per export, so files from earlier exports in the class never
		// appear in it.
		File folder = Files.createTempDirectory(dir.toPath(), name).toFile();
		answer(JFileChooser.class, chooser -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		// Fails if the export is still running after 20 seconds.
		assertTrue(LongRunningProcesses.awaitAll(20000));
		return folder;
	}

	/** Lets the event thread handle the click and returns a showing dialog it opened, if any. */
	private static Window showingDialog() throws Exception {
		// click queues the menu item with invokeLater; the first empty round returns once that
		// click has run, the second once events the click queued have run too.
		SwingUtilities.invokeAndWait(() -> {
		});
		SwingUtilities.invokeAndWait(() -> {
		});
		// Only a showing window holding a pane or a chooser counts, so a shown sheet frame is
		// ignored.
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && (find(window, JOptionPane.class) != null || find(window, JFileChooser.class) != null)) {
				return window;
			}
		}
		return null;
	}

	private static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	private static double[] numbers(String line) {
		// Fields must be separated by single spaces; trim removes only the ends.
		return Arrays.stream(line.trim().split(" ")).mapToDouble(Double::parseDouble).toArray();
	}
}
