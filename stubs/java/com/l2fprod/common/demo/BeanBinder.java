// Stand-in for the l2fprod bean binder (not served): fills a property sheet from a BeanInfo and keeps it in step with the bean.
package com.l2fprod.common.demo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.BeanInfo;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

public class BeanBinder {

	private final Object bean;
	private final PropertySheetPanel sheet;

	public BeanBinder(Object bean, PropertySheetPanel sheet, BeanInfo info) {
		this.bean = bean;
		this.sheet = sheet;
		for (PropertyDescriptor d : info.getPropertyDescriptors()) {
			bind(d);
		}
		sheet.readFromObject(bean);
		try {
			bean.getClass().getMethod("addPropertyChangeListener", PropertyChangeListener.class)
					.invoke(bean, (PropertyChangeListener) e -> sheet.readFromObject(bean));
		} catch (ReflectiveOperationException e) {
			// the bean has no listeners; the sheet is re-read after each edit only
		}
	}

	private void bind(PropertyDescriptor d) {
		Class<?> type = d.getPropertyType();
		Class<?> editorClass = editorClass(d);
		Component comp;
		Consumer<Object> reader;
		if (editorClass != null) {
			PropertyEditor[] current = new PropertyEditor[1];
			// Each time the sheet is shown the row gets a new editor, as the l2fprod sheet makes one for each edit.
			comp = new JPanel(new BorderLayout()) {
				@Override
				public void addNotify() {
					removeAll();
					current[0] = null;
					try {
						PropertyEditor editor = (PropertyEditor) editorClass.getDeclaredConstructor().newInstance();
						editor.setValue(read(d, bean));
						editor.addPropertyChangeListener(e -> {
							if (current[0] == editor) {
								write(d, editor.getValue());
							}
						});
						editor.getCustomEditor().setEnabled(isEnabled());
						add(editor.getCustomEditor());
						current[0] = editor;
					} catch (ReflectiveOperationException | RuntimeException e) {
						e.printStackTrace();
					}
					super.addNotify();
				}
			};
			reader = b -> {
				if (current[0] != null) {
					current[0].setValue(read(d, b));
				}
			};
		} else if (type == boolean.class || type == Boolean.class) {
			JCheckBox box = new JCheckBox();
			box.addActionListener(e -> write(d, box.isSelected()));
			reader = b -> box.setSelected(Boolean.TRUE.equals(read(d, b)));
			comp = box;
		} else {
			JTextField field = new JTextField();
			// Only String, int, long, float, double and Color properties can be typed here; any
			// other type without an editor class, such as Font, Dimension or Insets, which the
			// l2fprod editor registry does edit, stays a read-only text field in this stub.
			field.setEditable(convert("0", type) != null);
			Runnable commit = () -> {
				if (field.isEditable() && !field.getText().equals(format(read(d, bean)))) {
					try {
						write(d, convert(field.getText(), type));
					} catch (IllegalArgumentException e) {
						System.err.println(d.getName() + ": " + e);
						sheet.readFromObject(bean);
					}
				}
			};
			field.addActionListener(e -> commit.run());
			field.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					commit.run();
				}
			});
			reader = b -> field.setText(format(read(d, b)));
			comp = field;
		}
		boolean readOnly = d.getWriteMethod() == null
				|| (d instanceof ExtendedPropertyDescriptor && ((ExtendedPropertyDescriptor) d).isReadOnly());
		comp.setName(d.getName());
		comp.setEnabled(!readOnly);
		sheet.addRow(label(bean.getClass(), d.getName()), comp, reader);
	}

	// The descriptor's editor class, else the editor named after a non-JDK type, as the editor registry finds it.
	private static Class<?> editorClass(PropertyDescriptor d) {
		Class<?> type = d.getPropertyType();
		if (d.getPropertyEditorClass() != null || type == null || type.getClassLoader() == null) {
			return d.getPropertyEditorClass();
		}
		try {
			// Only the type name plus Editor, loaded from the type's own loader, is tried here;
			// unlike PropertyEditorManager.findEditor, registered editors and the editor search
			// path are never consulted.
			return Class.forName(type.getName() + "Editor", false, type.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static String label(Class<?> c, String name) {
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return ResourceBundle.getBundle(c.getName() + "RB", Locale.getDefault(), c.getClassLoader()).getString(name);
			} catch (MissingResourceException e) {
				// try the superclass's bundle
			}
		}
		return name;
	}

	private static Object read(PropertyDescriptor d, Object b) {
		try {
			return d.getReadMethod() == null ? null : d.getReadMethod().invoke(b);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void write(PropertyDescriptor d, Object value) {
		if (sheet.isReading() || d.getWriteMethod() == null) {
			return;
		}
		try {
			d.getWriteMethod().invoke(bean, value);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (ReflectiveOperationException | RuntimeException e) {
			e.printStackTrace();
		}
		sheet.readFromObject(bean);
	}

	private static String format(Object value) {
		if (value instanceof Color) {
			return String.format("#%06x", ((Color) value).getRGB() & 0xffffff);
		}
		return value == null ? "" : value.toString();
	}

	// Text to the property type; null when the type is not edited as text.
	private static Object convert(String text, Class<?> type) {
		String t = text.trim();
		if (type == String.class) {
			return text;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(t);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(t);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(t);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(t);
		} else if (type == Color.class) {
			// A colour is typed as text that Integer.decode reads, such as the #ff0000 that format
			// writes, where the l2fprod colour editor offers a colour chooser instead.
			return new Color(Integer.decode(t));
		}
		return null;
	}
}
