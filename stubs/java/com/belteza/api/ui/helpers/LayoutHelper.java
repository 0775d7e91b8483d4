// Stand-in for the Belteza viewer's layout helper: main frame, redraw, progress and processing status, editor area.
package com.belteza.api.ui.helpers;

import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.RenderSettings;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LayoutHelper {

	public static final String TOOLBAR_POINT_CLOUD = "Point Cloud";
	public static final String TOOLBAR_CONTROLLER = "Controller";

	private static JFrame mainFrame;
	private static JPanel editorArea;
	private static JLabel statusLine;
	private static volatile JComponent editor;
	private static volatile String progressText = "";
	private static volatile int progressMax = 0;
	private static volatile int progress = 0;
	private static volatile boolean processing = false;
	private static volatile String processingText = "";

	public static JFrame getMainFrame() {
		return mainFrame;
	}

	public static void setMainFrame(JFrame frame) {
		mainFrame = frame;
	}

	/** Asks the render view to repaint later; never renders now. */
	public static void forceRedraw() {
		RenderSettings.getRenderingComponent().repaint();
	}

	public static void setupProgressBar(String text, int max) {
		progressText = text == null ? "" : text;
		progressMax = max;
		progress = 0;
		showStatus();
	}

	public static synchronized void incrementProgressBar() {
		progress++;
		showStatus();
	}

	public static void setProcessing(boolean on, String text) {
		processing = on;
		processingText = text == null ? "" : text;
		showStatus();
	}

	public static synchronized JLabel getStatusLine() {
		if (statusLine == null) {
			statusLine = new JLabel(" ");
		}
		return statusLine;
	}

	private static void showStatus() {
		String text = processing ? processingText + " ..." : progressText.isEmpty() ? " "
				: progressText + (progressMax > 0 ? " " + progress + "/" + progressMax : " ...");
		SwingUtilities.invokeLater(() -> getStatusLine().setText(text));
	}

	public static synchronized JPanel getEditorArea() {
		if (editorArea == null) {
			editorArea = new JPanel(new BorderLayout());
		}
		return editorArea;
	}

	/** Shows the panel in the editor area when active; clears the area when the panel shown is deactivated. */
	public static void setEditor(boolean active, JComponent panel, ToolInterface tool) {
		if (active) {
			editor = panel;
		} else if (editor == panel) {
			editor = null;
		} else {
			return;
		}
		JComponent shown = editor;
		Runnable update = () -> {
			JPanel area = getEditorArea();
			area.removeAll();
			if (shown != null) {
				area.add(shown, BorderLayout.CENTER);
			}
			area.revalidate();
			area.repaint();
		};
		if (SwingUtilities.isEventDispatchThread()) {
			update.run();
		} else {
			SwingUtilities.invokeLater(update);
		}
	}

	public static JComponent getEditor() {
		return editor;
	}
}
