/*
 * Checks that the cloud property sheet clamps typed values, applies an edit to every selected
 * cloud and passes the result to the engine, and that the colour editor dialog changes only the
 * cloud it was opened for. edit types into a named sheet field and fires its action; openColours
 * shows a sheet, presses the colour row's button and captures the dialog through answer;
 * editColours sets the dialog's sliders and presses its close button. engine reads back what the
 * bridge last received for a cloud.
 */
package com.belteza.pointcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.belteza.api.xstreamengine.XStreamEngineStandIn;

public class PropertySheetTest extends PluginTestBase {

	/**
	 * One point at the origin with colour 10, 20, 30, intensity 40 and class 2.
	 */
	private static final double[] A = { 0, 0, 0, 10, 20, 30, 40, 2 };

	/**
	 * a and b are both selected, so every edit typed into a's sheet also lands on b. Out-of-range
	 * values are clamped: quality to 0 to 500, ratio to 0.01 to 100, strength to at most 1, white
	 * point to at least 0, opacity 80 to 50, while point size 7 is kept. The engine receives the
	 * clamped values, e.g. quality 0 after typing -3.
	 */
	@Test
	public void sheetEditsAreClampedFollowedByPeersAndSentToTheEngine() throws Exception {
		PointCloudObject a = open(cloudFile("a.vpc", 20, A)).get(0);
		PointCloudObject b = open(cloudFile("b.vpc", 20, A)).get(0);
		select(a, b);
		edit(a, "pointQuality", "600");
		assertEquals(500, a.getPointQuality());
		assertEquals(500, b.getPointQuality());
		edit(a, "pointQuality", "-3");
		assertEquals(0, b.getPointQuality());
		edit(a, "pointRatio", "0.001");
		assertEquals(0.01, a.getPointRatio(), 1e-9);
		edit(a, "pointRatio", "250");
		assertEquals(100, b.getPointRatio(), 1e-9);
		edit(a, "strength", "2");
		assertEquals(1, a.getStrength(), 1e-9);
		edit(a, "whitePoint", "-1");
		assertEquals(0, b.getWhitePoint(), 1e-9);
		edit(a, "opacity", "80");
		assertEquals(50, b.getOpacity());
		edit(a, "pointSize", "7");
		assertEquals(7, b.getPointSize(), 0);
		assertEquals(7, engine(b).pointSize(), 0);
		assertEquals(0, engine(a).quality());
		assertEquals(50, engine(a).opacity());
	}

	@Test
	public void colourEditorDialogEditsTheCloudWhoseSheetIsShown() throws Exception {
		PointCloudObject first = open(cloudFile("c.vpc", 20, A)).get(0);
		PointCloudObject second = open(cloudFile("d.vpc", 20, A)).get(0);
		XStreamEngineStandIn.Properties secondBefore = engine(second);
		// The five values go to brightness, contrast, red, green and blue, in slider order.
		editColours(first, 40, -20, 10, 20, 30);
		ColourProperties edited = first.getColourPropertiesEdit();
		assertEquals(40, edited.getBrightness(), 0);
		assertEquals(-20, edited.getContrast(), 0);
		assertEquals(10, edited.getR(), 0);
		assertEquals(20, edited.getG(), 0);
		assertEquals(30, edited.getB(), 0);
		assertNotEquals(secondBefore.brightness(), engine(first).brightness(), 0);
		assertEquals(0, second.getColourPropertiesEdit().getBrightness(), 0);
		// The other cloud's engine properties are unchanged, so the edit reached only the shown
		// cloud.
		assertEquals(secondBefore, engine(second));

		XStreamEngineStandIn.Properties firstBefore = engine(first);
		editColours(second, -50);
		assertEquals(-50, second.getColourPropertiesEdit().getBrightness(), 0);
		assertNotEquals(secondBefore.brightness(), engine(second).brightness(), 0);
		assertEquals(40, first.getColourPropertiesEdit().getBrightness(), 0);
		assertEquals(firstBefore, engine(first));

		// A dialog left open keeps its sliders and its cloud while another cloud's sheet is shown.
		Window open = openColours(first);
		show(second);
		editColours(open, -30);
		assertEquals(-30, first.getColourPropertiesEdit().getBrightness(), 0);
		assertEquals(-50, second.getColourPropertiesEdit().getBrightness(), 0);
		for (Window window : Window.getWindows()) {
			// Each close button disposed its dialog, so no displayable dialog holding sliders
			// remains.
			assertFalse(window instanceof Dialog && window.isDisplayable() && find(window, JSlider.class) != null);
		}
	}

	/** Shows the cloud's sheet, presses its colour row's button, moves the first sliders and closes the dialog. */
	private static void editColours(PointCloudObject cloud, int... values) throws Exception {
		editColours(openColours(cloud), values);
	}

	private static void editColours(Window dialog, int... values) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JSlider[] sliders = sliders(dialog);
			// Only the first values.length sliders are moved; the rest keep their values.
			for (int i = 0; i < values.length; i++) {
				sliders[i].setValue(values[i]);
			}
			// The last cell of the colour panel is the close button.
			((JButton) sliders[0].getParent().getComponent(13)).doClick();
		});
	}

	private static Window openColours(PointCloudObject cloud) throws Exception {
		show(cloud);
		Component row = named(cloud.sheet, "colourPropertiesEdit");
		// Queued because the dialog may block the event thread; the window of the captured slider
		// is the dialog.
		SwingUtilities.invokeLater(find((java.awt.Container) row, JButton.class)::doClick);
		List<Window> dialog = new ArrayList<>();
		answer(JSlider.class, slider -> dialog.add(SwingUtilities.getWindowAncestor(slider)));
		return dialog.get(0);
	}

	private static JSlider[] sliders(Window window) {
		JSlider[] result = new JSlider[5];
		int i = 0;
		// Looks two levels into the content pane; more than five sliders there would overflow the
		// array, and fewer leave nulls at its end.
		for (Component c : ((javax.swing.JDialog) window).getContentPane().getComponents()) {
			for (Component inner : ((java.awt.Container) c).getComponents()) {
				if (inner instanceof JSlider) {
					result[i++] = (JSlider) inner;
				}
			}
		}
		return result;
	}

	private static void edit(PointCloudObject cloud, String property, String value) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = (JTextField) named(cloud.sheet, property);
			field.setText(value);
			// Fires the field's action listeners as Enter would; this runs inside invokeAndWait,
			// so the sheet has reacted by the time edit returns.
			field.postActionEvent();
		});
	}
}
