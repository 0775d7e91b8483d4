// Stand-in for the l2fprod combo box property editor (not served): a JComboBox of values with optional icons.
package com.l2fprod.common.beans.editor;

import java.awt.Component;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;

public class ComboBoxPropertyEditor extends AbstractPropertyEditor {

	private Icon[] icons;
	private Object last;
	private boolean setting;

	public ComboBoxPropertyEditor() {
		JComboBox<Object> combo = new JComboBox<>();
		combo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				super.getListCellRendererComponent(list, value, index, selected, focus);
				int i = index >= 0 ? index : combo.getSelectedIndex();
				setIcon(icons != null && i >= 0 && i < icons.length ? icons[i] : null);
				return this;
			}
		});
		combo.addActionListener(e -> {
			if (setting) {
				return;
			}
			Object value = getValue();
			if (!Objects.equals(last, value)) {
				Object old = last;
				last = value;
				firePropertyChange(old, value);
			}
		});
		editor = combo;
	}

	@SuppressWarnings("unchecked")
	private JComboBox<Object> combo() {
		return (JComboBox<Object>) editor;
	}

	public void setAvailableValues(Object[] values) {
		setting = true;
		combo().removeAllItems();
		for (Object value : values) {
			combo().addItem(value);
		}
		setting = false;
		last = getValue();
	}

	public void setAvailableIcons(Icon[] icons) {
		this.icons = icons;
		combo().repaint();
	}

	@Override
	public Object getValue() {
		return combo().getSelectedItem();
	}

	@Override
	public void setValue(Object value) {
		JComboBox<Object> combo = combo();
		int index = -1;
		for (int i = 0; i < combo.getItemCount() && index < 0; i++) {
			if (Objects.equals(combo.getItemAt(i), value)) {
				index = i;
			}
		}
		// Editors whose value is the chosen index (e.g. an Integer) select by position.
		if (index < 0 && value instanceof Integer && (Integer) value >= 0 && (Integer) value < combo.getItemCount()) {
			index = (Integer) value;
		}
		// This case-insensitive text match and the Integer-index fallback above are extra in this
		// stub; the l2fprod editor selects only an item equal to the value, and otherwise selects
		// nothing.
		for (int i = 0; i < combo.getItemCount() && index < 0 && value != null; i++) {
			if (String.valueOf(combo.getItemAt(i)).equalsIgnoreCase(value.toString())) {
				index = i;
			}
		}
		setting = true;
		combo.setSelectedIndex(index);
		setting = false;
		last = getValue();
	}
}
