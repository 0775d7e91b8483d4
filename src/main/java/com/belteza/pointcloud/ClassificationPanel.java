/*
 * Builds a read-only table of classification numbers and names from NAMES, followed by two range
 * rows that cover the rest of the unsigned byte. The static getMetaData maps one classification
 * byte onto the same numbering, so the table and the lookup always agree.
 */
package com.belteza.pointcloud;

import com.belteza.api.Language;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.osgi.framework.BundleContext;

/**
 * Lists the LAS 1.4 classification classes, number and standard name.
 */
public class ClassificationPanel extends JPanel {

	/**
	 * The array index is the class number, so order matters: position 2 is shown as row "2" and
	 * returned for byte 2.
	 */
	private static final String[] NAMES = { "Created, never classified", "Unclassified", "Ground", "Low Vegetation",
			"Medium Vegetation", "High Vegetation", "Building", "Low Point (noise)", "Reserved", "Water", "Rail",
			"Road Surface", "Reserved", "Wire - Guard (Shield)", "Wire - Conductor (Phase)", "Transmission Tower",
			"Wire-structure Connector (e.g. Insulator)", "Bridge Deck", "High Noise" };
	private static final String RESERVED = "Reserved";
	private static final String USER_DEFINABLE = "User definable";

	public ClassificationPanel(BundleContext context) {
		super(new BorderLayout());
		// Both headers come from the PointCloud language bundle, and the model starts with zero
		// rows.
		DefaultTableModel model = new DefaultTableModel(new Object[] { Language.getTranslatedText("PointCloud", "class_number"),
				Language.getTranslatedText("PointCloud", "name") }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Cells are never editable, since the table is only a reference list.
				return false;
			}
		};
		for (int i = 0; i < NAMES.length; i++) {
			model.addRow(new Object[] { String.valueOf(i), NAMES[i] });
		}
		// With 19 names this row reads "19-63", so adding a name shifts where the reserved range
		// starts.
		model.addRow(new Object[] { NAMES.length + "-63", RESERVED });
		model.addRow(new Object[] { "64-255", USER_DEFINABLE });
		JTable table = new JTable(model);
		table.setName("classes");
		table.getColumnModel().getColumn(0).setMaxWidth(80);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * The class number (the byte read unsigned) and its standard name.
	 */
	public static String[] getMetaData(byte classification) {
		// Masking reads the byte unsigned: (byte) -56 becomes 200 rather than a negative index.
		int number = classification & 0xFF;
		// Worked cases: 2 gives "Ground", 40 gives "Reserved" and 200 gives "User definable".
		String name = number < NAMES.length ? NAMES[number] : number < 64 ? RESERVED : USER_DEFINABLE;
		return new String[] { String.valueOf(number), name };
	}

}
