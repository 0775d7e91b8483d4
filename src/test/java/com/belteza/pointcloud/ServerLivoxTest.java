/*
 * Exercises the point-server manager panel and chooser, and the scan stream and capture tools, by
 * driving their Swing components from the test thread. Server tests find buttons, fields, lists
 * and tables by exact class in tree order and feed text through type, which hands key listeners a
 * release event. Stream tests write a two-point scan file, activate the stream tool and call the
 * stream renderer's render with a GL2 built by ByteBuddy that only records the buffer passed to
 * glVertexPointer, leaving it in vertices for the asserts.
 */
package com.belteza.pointcloud;

import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.server.PointServer;
import com.belteza.api.server.PointServerList;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.livox.LivoxRenderer;
import com.belteza.pointcloud.server.PointServerPanel;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.implementation.StubMethod;
import net.bytebuddy.matcher.ElementMatchers;

import org.junit.Test;

public class ServerLivoxTest extends PluginTestBase {

	/**
	 * Set by the recording GL's glVertexPointer interceptor and cleared by tests before a render;
	 * volatile so the test thread sees the write whichever thread renders.
	 */
	private static volatile FloatBuffer vertices;

	@Test
	public void managerAddsRenamesChangesAndRemovesAServer() throws Exception {
		// Button 0 adds a server after a URL question and a name question, button 1 removes the
		// selected one after a yes. Field 1 holds the selected server's name and field 0 its URL,
		// and the server object changes as soon as text is typed.
		tools(LayoutHelper.TOOLBAR_POINT_CLOUD).get("Point Server Manager").setActive(true);
		JComponent panel = LayoutHelper.getEditor();
		assertTrue(panel instanceof PointServerPanel);
		List<JButton> buttons = all(panel, JButton.class, new ArrayList<>());
		List<JTextField> fields = all(panel, JTextField.class, new ArrayList<>());
		JList<?> list = all(panel, JList.class, new ArrayList<>()).get(0);

		SwingUtilities.invokeLater(buttons.get(0)::doClick);
		answer(JOptionPane.class, pane -> input(pane, "file:/srv"));
		answer(JOptionPane.class, pane -> input(pane, "Site"));
		waitFor(() -> PointServerList.getAllPointServers().stream().anyMatch(s -> s.getName().equals("Site")));
		List<PointServer> servers = PointServerList.getAllPointServers();
		// The newest server is taken to be the last in the list.
		PointServer server = servers.get(servers.size() - 1);
		assertEquals("file:/srv", server.getURL());

		// Selection waits until the list model has caught up with the new server.
		waitFor(() -> list.getModel().getSize() == servers.size());
		edt(() -> list.setSelectedIndex(servers.size() - 1));
		type(fields.get(1), "Depot");
		type(fields.get(0), "file:/depot");
		assertEquals("Depot", server.getName());
		assertEquals("file:/depot", server.getURL());

		SwingUtilities.invokeLater(buttons.get(1)::doClick);
		answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
		waitFor(() -> !PointServerList.getAllPointServers().contains(server));
		assertEquals(servers.size() - 1, PointServerList.getAllPointServers().size());
	}

	@Test
	public void chooserListsFiltersAndReturnsAFolderServersClouds() throws Exception {
		File folder = new File(dir, "srv");
		folder.mkdir();
		File alpha = new File(folder, "alpha.vpc");
		File beta = new File(folder, "beta.vpcr");
		// Only the .vpc and .vpcr files are offered; notes.txt is written to show other files are
		// left out.
		for (File file : new File[] { alpha, beta, new File(folder, "notes.txt") }) {
			Files.writeString(file.toPath(), "VPC 20\n");
		}
		PointServer server = new PointServer(folder.toURI().toString(), "Folder");
		PointServerList.addServer(server);
		ServerChooser chooser = new ServerChooser();
		JList<?> list = all(chooser, JList.class, new ArrayList<>()).get(0);
		JTable table = all(chooser, JTable.class, new ArrayList<>()).get(0);
		JTextField filter = all(chooser, JTextField.class, new ArrayList<>()).get(0);

		edt(() -> list.setSelectedValue(server, false));
		// Selecting the server in the list loads its folder into the table, two rows here.
		assertEquals(server, chooser.getSelectedPointServer());
		assertEquals(2, table.getRowCount());
		// The filter matches file names: beta leaves one row, and clearing it brings both back in
		// name order.
		type(filter, "beta");
		assertEquals(1, table.getRowCount());
		edt(() -> table.setRowSelectionInterval(0, 0));
		assertEquals(List.of(beta.toURI().toString()), urls(chooser));
		type(filter, "");
		edt(() -> table.setRowSelectionInterval(0, 1));
		assertEquals(List.of(alpha.toURI().toString(), beta.toURI().toString()), urls(chooser));
		// The server list is static, so the folder server is removed again before other tests
		// count servers.
		PointServerList.removeServer(server);
	}

	@Test
	public void livoxStreamDrawsTheScannedPoints() throws Exception {
		// Scan values are millimetres: 1500 -2500 3000 is drawn at (1.5, -2.5, 3). The buffer
		// packs x, y, z per point back to back, so floats 3 to 5 are the second point and float 6
		// is zero.
		FloatBuffer drawn = stream();
		float[] xyz = new float[7];
		drawn.get(0, xyz);
		assertArrayEquals(new float[] { 1.5f, -2.5f, 3f, .25f, .5f, -.75f, 0f }, xyz, 0f);
		// With the stream off, render passes no vertex buffer, so vertices stays null.
		tools(LayoutHelper.TOOLBAR_CONTROLLER).get("Livox Stream").setActive(false);
		vertices = null;
		livox().render(recordingGL, Vec4.ZERO, false);
		assertNull(vertices);
	}

	@Test
	public void livoxCaptureWritesTheRingAndOpensIt() throws Exception {
		// Captures go to fixed paths, deleted first so what is read afterwards is this run's
		// output.
		File file = new File("C:/temp/livox_0.vpc");
		File second = new File("C:/temp/livox_1.vpc");
		file.delete();
		second.delete();
		stream();
		int before = count();
		// Activating the capture tool twice gives two captures, opened as the two clouds waited
		// for below for up to three minutes.
		tools(LayoutHelper.TOOLBAR_CONTROLLER).get("Livox Capture").setActive(true);
		tools(LayoutHelper.TOOLBAR_CONTROLLER).get("Livox Capture").setActive(true);
		long end = System.currentTimeMillis() + 180000;
		while (count() < before + 2) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		tools(LayoutHelper.TOOLBAR_CONTROLLER).get("Livox Stream").setActive(false);
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			assertEquals("VPC 20", in.readLine());
			// The scan's fourth value fills red, green, blue and intensity and the class is 0; the
			// second point's 300 is written as 44, which is 300 mod 256.
			assertEquals("1.5 -2.5 3.0 200 200 200 200 0", in.readLine());
			assertEquals("0.25 0.5 -0.75 44 44 44 44 0", in.readLine());
			// The rest of the file fills the capture to 2,000,000 points.
			assertEquals(2000000 - 2, in.lines().count());
		}
		assertTrue(second.isFile());
		// clouds returns every registered cloud, so these two must be the only ones opened in this
		// class's run.
		List<PointCloudObject> added = clouds();
		assertEquals(List.of("livox_0.vpc", "livox_1.vpc"), added.stream().map(PointCloudObject::getName).sorted().toList());
		assertEquals(2000000, XStreamEngineBridge.INSTANCE.getPointCount(added.get(0).getUID()));
	}

	/** Writes two points (mm) to the scan file, starts the stream and waits until render draws them. */
	private static FloatBuffer stream() throws Exception {
		try (PrintWriter out = new PrintWriter("livox-scan.txt")) {
			out.println("1500 -2500 3000 200");
			out.println("250 500 -750 300");
		}
		tools(LayoutHelper.TOOLBAR_CONTROLLER).get("Livox Stream").setActive(true);
		// vertices is cleared before each render so a buffer from an earlier frame cannot satisfy
		// the wait; float 5 is the second point's z, -0.75, so both points are drawn once it is
		// non-zero.
		waitFor(() -> {
			vertices = null;
			livox().render(recordingGL, Vec4.ZERO, false);
			return vertices != null && vertices.get(5) != 0;
		});
		return vertices;
	}

	private static LivoxRenderer livox() {
		for (BeltezaRenderLayer layer : RenderSettings.getRenderLayers()) {
			if (layer instanceof LivoxRenderer) {
				return (LivoxRenderer) layer;
			}
		}
		return null;
	}

	/**
	 * Built once when the class initialises and shared by every render call in the tests.
	 */
	private static final GL2 recordingGL = recordingGL();

	/** A GL2 whose methods do nothing, except glVertexPointer, which keeps the buffer handed to it. */
	private static GL2 recordingGL() {
		try {
			// StubMethod returns the default value for each method's return type; the later
			// glVertexPointer rule wins because ByteBuddy applies the last matching registration
			// first, and loading through GL2's class loader lets the new class see that interface.
			return new ByteBuddy().subclass(Object.class).implement(GL2.class)
					.method(not(isDeclaredBy(Object.class))).intercept(StubMethod.INSTANCE)
					.method(ElementMatchers.named("glVertexPointer").and(takesArgument(3, Buffer.class)))
					.intercept(InvocationHandlerAdapter.of((proxy, method, args) -> {
						vertices = (FloatBuffer) args[3];
						return null;
					}))
					.make().load(GL2.class.getClassLoader()).getLoaded().asSubclass(GL2.class).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static List<String> urls(ServerChooser chooser) {
		List<String> result = new ArrayList<>();
		// Each selected cloud's address as a string, in the order the chooser returns them.
		chooser.getSelectedPointClouds().forEach(url -> result.add(url.toString()));
		return result;
	}

	private static void input(JOptionPane pane, String value) {
		pane.setInputValue(value);
		pane.setValue(JOptionPane.OK_OPTION);
	}

	/** Sets the field's text and hands its key listeners the key release (the field is not showing, so AWT would not). */
	private static void type(JTextField field, String text) throws Exception {
		edt(() -> {
			field.setText(text);
			// The key code and char are the same for every call; the asserts depend only on the
			// text set just before.
			KeyEvent released = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
			for (KeyListener listener : field.getKeyListeners()) {
				listener.keyReleased(released);
			}
		});
	}

	private static void edt(Runnable action) throws Exception {
		// Waits for the action on the event thread, so its effects are visible when edt returns.
		SwingUtilities.invokeAndWait(action);
	}

	/** The components of exactly that class (not subclasses such as scroll-bar arrows), in tree order. */
	private static <T extends Component> List<T> all(Container container, Class<T> type, List<T> found) {
		for (Component child : container.getComponents()) {
			// Exact class comparison; the search still descends into every child container.
			if (child.getClass() == type) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				all((Container) child, type, found);
			}
		}
		return found;
	}
}
