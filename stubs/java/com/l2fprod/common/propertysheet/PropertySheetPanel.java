// Stand-in for the l2fprod property sheet panel (not served): rows of label and editor, re-read from the bean.
package com.l2fprod.common.propertysheet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PropertySheetPanel extends JPanel {

	private final JPanel rows = new JPanel(new GridBagLayout());
	private final List<Consumer<Object>> readers = new ArrayList<>();
	private volatile int reading;

	public PropertySheetPanel() {
		super(new BorderLayout());
		add(rows, BorderLayout.NORTH);
	}

	// Adds a row; the reader copies the property's value from a bean into the editor.
	public void addRow(String label, Component editor, Consumer<Object> reader) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = readers.size();
		c.insets = new Insets(1, 4, 1, 4);
		c.anchor = GridBagConstraints.WEST;
		JLabel name = new JLabel(label);
		rows.add(name, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		rows.add(editor, c);
		name.setLabelFor(editor);
		readers.add(reader);
		revalidate();
	}

	// True while the rows are being re-read, so editors changed by the reading write nothing back.
	public boolean isReading() {
		return reading > 0;
	}

	public void readFromObject(Object bean) {
		reading++;
		try {
			for (Consumer<Object> reader : new ArrayList<>(readers)) {
				try {
					reader.accept(bean);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} finally {
			reading--;
		}
		repaint();
	}
}
