/*
 * Edits a ColourProperties value through a compact editor made of a text field and a mini button.
 * The button opens a dialog holding five sliders from -100 to 100, plus reset and close buttons.
 * setValue binds the object being edited and moves the sliders to match it. Each slider change
 * writes straight back into that object, and close reports the object through firePropertyChange.
 * The static refresh resyncs the sliders of every editor still alive after the values were changed
 * elsewhere.
 */
package com.belteza.pointcloud;

import com.l2fprod.common.beans.editor.AbstractPropertyEditor;
import com.l2fprod.common.swing.ComponentFactory;
import com.l2fprod.common.swing.LookAndFeelTweaks;
import com.l2fprod.common.swing.PercentLayout;
import com.belteza.api.Language;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for ColourProperties. Each editor instance has its own sliders, labels, buttons and edited
 * properties.
 */
public class ColourPropertiesEditor extends AbstractPropertyEditor {

	private JButton button;
	private JTextField textfield;

	/**
	 * One panel serves every dialog this editor opens; adding it to a new dialog's content pane
	 * takes it out of any earlier dialog, because a Swing component has only one parent.
	 */
	private final JPanel colourPanel = new JPanel();

	/**
	 * Every editor made so far, held weakly, so that refresh reaches each of them.
	 */
	private static final Set<ColourPropertiesEditor> editors = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ColourPropertiesEditor, Boolean>()));

	private ColourProperties properties;

	private final JLabel brightnessLabel = new JLabel(Language
			.getTranslatedText("PointCloud", "brightness"));
	private JSlider brightnessSlider = new JSlider(-100, 100, 0);

	private final JLabel contrastLabel = new JLabel(Language
			.getTranslatedText("PointCloud", "contrast"));
	private JSlider contrastSlider = new JSlider(-100, 100, 0);

	private final JLabel redLabel = new JLabel(Language
			.getTranslatedText("PointCloud", "red"));
	private JSlider redSlider = new JSlider(-100, 100, 0);

	private final JLabel greenLabel = new JLabel(Language
			.getTranslatedText("PointCloud", "green"));
	private JSlider greenSlider = new JSlider(-100, 100, 0);

	private final JLabel blueLabel = new JLabel(Language
			.getTranslatedText("PointCloud", "blue"));
	private JSlider blueSlider = new JSlider(-100, 100, 0);

	private final JButton resetButton = new JButton(Language.getTranslatedText("PointCloud", "reset"));

	private final JButton closeButton = new JButton(Language.getTranslatedText("PointCloud", "close"));

	public ColourPropertiesEditor() {

		// The set holds editors weakly, so refresh can reach this editor while it stays
		// collectable once nothing else refers to it.
		editors.add(this);

		// Seven rows of two cells: five label and slider pairs, then reset and close, each with a
		// blank label before it so the buttons sit in the right column.
		colourPanel.setLayout(new GridLayout(7, 2));

		colourPanel.add(brightnessLabel);
		colourPanel.add(brightnessSlider);

		colourPanel.add(contrastLabel);
		colourPanel.add(contrastSlider);

		colourPanel.add(redLabel);
		colourPanel.add(redSlider);

		colourPanel.add(greenLabel);
		colourPanel.add(greenSlider);

		colourPanel.add(blueLabel);
		colourPanel.add(blueSlider);

		colourPanel.add(new JLabel(""));
		colourPanel.add(resetButton);

		colourPanel.add(new JLabel(""));
		colourPanel.add(closeButton);

		// Each slider writes its whole-number value straight into the edited properties and
		// redraws, so edits show at once rather than on close. This runs only after setValue has
		// supplied properties.
		brightnessSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				properties.setBrightness(brightnessSlider.getValue());
				LayoutHelper.forceRedraw();
			}
		});

		contrastSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				properties.setContrast(contrastSlider.getValue());
				LayoutHelper.forceRedraw();
			}
		});

		redSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				properties.setR(redSlider.getValue());
				LayoutHelper.forceRedraw();
			}
		});

		greenSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				properties.setG(greenSlider.getValue());
				LayoutHelper.forceRedraw();
			}
		});

		blueSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				properties.setB(blueSlider.getValue());
				LayoutHelper.forceRedraw();
			}
		});

		// With ticks every 50 over -100 to 100, the labels shown are -100, -50, 0, 50 and 100.
		brightnessSlider.setMajorTickSpacing(50);
		brightnessSlider.setPaintLabels(true);
		brightnessSlider.setPaintTicks(true);

		contrastSlider.setMajorTickSpacing(50);
		contrastSlider.setPaintLabels(true);
		contrastSlider.setPaintTicks(true);

		redSlider.setMajorTickSpacing(50);
		redSlider.setPaintLabels(true);
		redSlider.setPaintTicks(true);

		greenSlider.setMajorTickSpacing(50);
		greenSlider.setPaintLabels(true);
		greenSlider.setPaintTicks(true);

		blueSlider.setMajorTickSpacing(50);
		blueSlider.setPaintLabels(true);
		blueSlider.setPaintTicks(true);

		resetButton.addActionListener(new ActionListener() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(ActionEvent e) {

				// The properties are zeroed first, and each setter fires its own change event.
				properties.setBrightness	(0);
				properties.setContrast	(0);
				properties.setR(0);
				properties.setG(0);
				properties.setB(0);
				
				// The sliders then follow the properties; each slider whose value changes fires
				// its listener, which writes the same zero back and redraws again.
				brightnessSlider.setValue((int) properties.getBrightness());
				contrastSlider.setValue((int) properties.getContrast());
				redSlider.setValue((int) properties.getR());
				greenSlider.setValue((int) properties.getG());
				blueSlider.setValue((int) properties.getB());
				
				LayoutHelper.forceRedraw();
			}
		});

		// The inherited editor field is the component the property sheet shows; this setEnabled
		// override passes the enabled state on to the text field and button, which the two add
		// calls below assign.
		editor = new JPanel(new PercentLayout(0, 0)) {

			@Override
			public void setEnabled(boolean enabled) {

				super.setEnabled(enabled);
				button.setEnabled(enabled);
				textfield.setEnabled(enabled);
			}
		};
		((JPanel) editor).add("*", textfield = new JTextField());
		((JPanel) editor).add(button = ComponentFactory.Helper.getFactory().createMiniButton());

		// The field shows only a fixed marker, and nothing in this editor reads its text back;
		// values change only through the dialog.
		textfield.setBorder(LookAndFeelTweaks.EMPTY_BORDER);
		textfield.setText("---->");

		button.addActionListener(new ActionListener() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(ActionEvent e) {

				// Each press builds and opens another dialog.
				setColours();
				LayoutHelper.forceRedraw();
			}
		});
	}

	/**
	 * Each call builds a new modal-less dialog around this editor's colour panel. Closing it from the
	 * window frame or the close button disposes it.
	 */
	protected void setColours() {

		final JDialog frame = new JDialog((JFrame) LayoutHelper.getMainFrame());
		frame.setResizable(false);
		frame.setSize(300, 400);
		frame.getContentPane().add(colourPanel);
		// pack resizes the dialog to the panel's preferred size, replacing the 300 by 400 set
		// above.
		frame.pack();
		frame.setLocationRelativeTo(editor);

		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setAlwaysOnTop(true);
		frame.setVisible(true);

		// The close button serves only the newest dialog.
		for (ActionListener listener : closeButton.getActionListeners()) {
			closeButton.removeActionListener(listener);
		}
		// Without the removal above, the listener from every earlier call would also run on one
		// click, reporting the value again and disposing older dialogs as well.
		closeButton.addActionListener(new ActionListener() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(ActionEvent e) {

				// Passing null as the old value makes the change fire even though the object was
				// edited in place; PropertyChangeSupport skips an event whose old and new values
				// are equal and non-null.
				firePropertyChange(null, properties);
				frame.dispose();
			}
		});

	}

	
	@Override
	public Object getValue() {

		// Returns the bound object itself, already changed in place by the sliders, or null before
		// the first setValue.
		return properties;
	}

	@Override
	public void setValue(Object value) {

		// A null value is ignored, so the earlier object and slider positions stay.
		if (value != null) {

			properties = (ColourProperties) value;
			// JSlider clamps to its range and the cast truncates; a slider that moves fires its
			// listener, which writes the whole number back, so a brightness of 150 becomes 100,
			// and 12.7 becomes 12.
			brightnessSlider.setValue((int) properties.getBrightness());
			contrastSlider.setValue((int) properties.getContrast());
			redSlider.setValue((int) properties.getR());
			greenSlider.setValue((int) properties.getG());
			blueSlider.setValue((int) properties.getB());
		}
		

	}

	/**
	 * Resyncs every editor's sliders after the properties were changed elsewhere. An editor is left
	 * alone before its first setValue.
	 */
	public static void refresh() {

		// Iterating a synchronized set needs its lock held; without it, a constructor adding an
		// editor at the same time could throw ConcurrentModificationException.
		synchronized (editors) {
			for (ColourPropertiesEditor editor : editors) {
				if (editor.properties != null) {
					// As in setValue, any slider that moves fires its listener, which writes the
					// value back into the properties and redraws.
					editor.brightnessSlider.setValue((int) editor.properties.getBrightness());
					editor.contrastSlider.setValue((int) editor.properties.getContrast());
					editor.redSlider.setValue((int) editor.properties.getR());
					editor.greenSlider.setValue((int) editor.properties.getG());
					editor.blueSlider.setValue((int) editor.properties.getB());
				}
			}
		}
	}

}
