/*
 * Shared harness for the plug-in's UI tests: startPlugin boots an embedded Felix framework and
 * starts Activator against its context, and stopPlugin reverses that. Tests write cloud files with
 * cloudFile, open them through the registered handler, set the static selection, click its
 * context-menu items and answer the resulting dialogs from the test thread with answer. select
 * must come before click or menu, and answer must be called in the order the dialogs appear, since
 * each call takes the next showing window it has not handled yet.
 */
package com.belteza.pointcloud;

import static org.junit.Assert.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.api.xstreamengine.XStreamEngineStandIn;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Starts the plug-in the way the viewer does: a Felix framework's context handed to Activator.start.
 * Each test class runs in its own JVM.
 */
public abstract class PluginTestBase {

	protected static Felix framework;
	protected static BundleContext context;
	protected static Activator activator;
	/**
	 * Looked up once the activator has started; open and click go through it.
	 */
	protected static DataObjectHandlerInterface handler;
	protected static File dir;
	/**
	 * Windows already handed to an answer action; find skips them, so each answer waits for a
	 * dialog not acted on before, even while an earlier one is still showing.
	 */
	private static final Set<Window> answered = new HashSet<>();
	/**
	 * One frame reused by show; its content is replaced each time, so it holds only the latest
	 * sheet.
	 */
	private static JFrame sheetWindow;

	@BeforeClass
	public static void startPlugin() throws Exception {
		// A fresh folder under the working directory holds the cloud files and the framework's
		// storage.
		dir = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "data").toFile();
		Map<String, Object> config = new HashMap<>();
		config.put("org.osgi.framework.storage", new File(dir, "felix").getAbsolutePath());
		// Clearing storage on first init keeps bundles cached by an earlier run out of this one.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		framework = new Felix(config);
		framework.init();
		framework.start();
		context = framework.getBundleContext();
		activator = new Activator();
		// The activator is started directly with the framework's own context, so no plug-in bundle
		// is installed; the handler lookup comes after it, as the service it fetches must already
		// be registered.
		activator.start(context);
		handler = context.getService(context.getServiceReference(DataObjectHandlerInterface.class));
	}

	@AfterClass
	public static void stopPlugin() throws Exception {
		// The activator stops first, while the context it was given is still valid.
		activator.stop(context);
		framework.stop();
	}

	/** Writes a cloud in the engine's text format: each point is x, y, z, r, g, b, intensity, class. */
	protected static File cloudFile(String name, int version, double[]... points) throws Exception {
		File file = new File(dir, name);
		try (PrintWriter out = new PrintWriter(file)) {
			// The first three fields are written as doubles and the rest truncated to ints: {1, 2,
			// 3, 200, 100, 50, 250, 2} becomes "1.0 2.0 3.0 200 100 50 250 2", with no trailing
			// space.
			out.println("VPC " + version);
			for (double[] p : points) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < p.length; i++) {
					line.append(i < 3 ? String.valueOf(p[i]) : String.valueOf((int) p[i])).append(i + 1 < p.length ? " " : "");
				}
				out.println(line);
			}
		}
		return file;
	}

	protected static List<PointCloudObject> clouds() throws Exception {
		List<PointCloudObject> result = new ArrayList<>();
		// Every registered DataObject is cast to PointCloudObject; a null array means none are
		// registered.
		ServiceReference<?>[] refs = context.getServiceReferences(DataObject.class.getName(), null);
		if (refs != null) {
			for (ServiceReference<?> ref : refs) {
				result.add((PointCloudObject) context.getService(ref));
			}
		}
		return result;
	}

	/** Opens the files through the registered handler and waits until that many more clouds are registered. */
	protected static List<PointCloudObject> open(File... files) throws Exception {
		List<PointCloudObject> before = clouds();
		handler.createObject(files, Vec4.ZERO);
		// Polls until at least files.length more clouds exist than before; the returned difference
		// follows the registry's order, not the files'.
		waitFor(() -> count() >= before.size() + files.length);
		List<PointCloudObject> added = clouds();
		added.removeAll(before);
		return added;
	}

	protected static int count() {
		try {
			return clouds().size();
		} catch (Exception e) {
			// -1 makes a waitFor condition such as open's fail this round and poll again.
			return -1;
		}
	}

	protected static PointCloudRenderer renderer() {
		for (BeltezaRenderLayer layer : RenderSettings.getRenderLayers()) {
			if (layer instanceof PointCloudRenderer) {
				return (PointCloudRenderer) layer;
			}
		}
		return null;
	}

	protected static List<PointCloudObject> rendered() {
		return renderer().getPointClouds();
	}

	/** The properties the engine last received for the cloud. */
	protected static XStreamEngineStandIn.Properties engine(PointCloudObject cloud) {
		return ((XStreamEngineStandIn) XStreamEngineBridge.INSTANCE).getProperties(cloud.getUID());
	}

	/** Selects the object and shows its sheet in a window, as the viewer's side pane does. */
	protected static void show(DataObject object) throws Exception {
		select(object);
		// Runs on the event thread; validate lays out the new sheet before the frame is shown.
		SwingUtilities.invokeAndWait(() -> {
			if (sheetWindow == null) {
				sheetWindow = new JFrame();
				sheetWindow.setSize(400, 600);
			}
			sheetWindow.getContentPane().removeAll();
			sheetWindow.getContentPane().add(object.sheet);
			sheetWindow.validate();
			sheetWindow.setVisible(true);
		});
	}

	protected static Map<String, ToolInterface> tools(String toolbar) throws Exception {
		Map<String, ToolInterface> result = new HashMap<>();
		// Only tools whose toolbar service property equals the argument; a later tool with the
		// same English name replaces an earlier one.
		for (ServiceReference<ToolInterface> ref : context.getServiceReferences(ToolInterface.class, null)) {
			if (toolbar.equals(ref.getProperty("toolbar"))) {
				ToolInterface tool = context.getService(ref);
				result.put(tool.getEnglishToolName(), tool);
			}
		}
		return result;
	}

	protected static void select(DataObject... objects) {
		// The selection is shared static state; it is cleared first so an earlier test's choice
		// does not carry over.
		DataObject.selectedObjects.clear();
		for (DataObject object : objects) {
			DataObject.selectedObjects.add(object);
		}
	}

	/** Clicks the context-menu item with that text, offered for the current selection. */
	protected static void click(String text) throws Exception {
		for (JMenuItem item : handler.getContextualItems(new ArrayList<>(DataObject.selectedObjects))) {
			if (item.getText().equals(text)) {
				// The click is queued rather than run here, so a modal dialog it opens blocks the
				// event thread and not the test thread, which can then answer it.
				SwingUtilities.invokeLater(item::doClick);
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	protected static List<String> menu(DataObject... objects) {
		select(objects);
		List<String> result = new ArrayList<>();
		ArrayList<DataObject> selection = new ArrayList<>(List.of(objects));
		for (JMenuItem item : handler.getContextualItems(selection)) {
			result.add(item.getText());
		}
		return result;
	}

	/** Waits for a new showing window holding a component of that type and acts on it on the event thread. */
	protected static <T extends Component> void answer(Class<T> type, Consumer<T> action) {
		List<T> found = new ArrayList<>();
		// A lambda cannot assign a local, so each poll appends find's result and the condition
		// checks the newest; add always returns true on an ArrayList, so only the null check
		// decides.
		waitFor(() -> found.add(find(type)) && found.get(found.size() - 1) != null);
		try {
			// The action runs on the event thread while the test thread waits; a failure inside it
			// comes back wrapped in a RuntimeException.
			SwingUtilities.invokeAndWait(() -> action.accept(found.get(found.size() - 1)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static <T extends Component> T find(Class<T> type) {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && !answered.contains(window)) {
				T found = find(window, type);
				if (found != null) {
					// Marked on first find so a later answer looks past this window.
					answered.add(window);
					return found;
				}
			}
		}
		return null;
	}

	protected static <T extends Component> T find(Container container, Class<T> type) {
		// Depth-first in component order: a child's nested components are searched before its
		// later siblings, and the first match wins.
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static Component named(Container container, String name) {
		for (Component child : container.getComponents()) {
			// The same depth-first search as find, matched by component name instead of type.
			if (name.equals(child.getName())) {
				return child;
			}
			if (child instanceof Container) {
				Component found = named((Container) child, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static void waitFor(BooleanSupplier condition) {
		// Polls every 50 ms and fails with timed out after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
