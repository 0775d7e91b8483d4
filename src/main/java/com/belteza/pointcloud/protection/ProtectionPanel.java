/*
 * Shows each given cloud's name and a protected flag that is read live from XStreamEngineBridge,
 * and lets the user protect or unprotect clouds with the typed password. Both buttons go through
 * apply, which picks the rows and skips clouds already in the wanted state. It then calls the
 * bridge once per cloud and lists failed names in the status label. Finally it repaints the table
 * and the wider UI so that lock icons follow. The cloud list is copied at construction, so model
 * row i always means clouds.get(i).
 */
package com.belteza.pointcloud.protection;

import com.belteza.api.Language;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.sun.jna.WString;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Protects and unprotects the given clouds with a password. Acts on the chosen rows, or on all of
 * them when none is chosen.
 */
public class ProtectionPanel extends JPanel {

	/**
	 * Private copy of the caller's list; the model's row count and row order come from it and
	 * never change.
	 */
	private final List<PointCloudObject> clouds;
	private final JTable table;
	private final JPasswordField password = new JPasswordField(16);
	private final JLabel status = new JLabel(" ");
	private final AbstractTableModel model = new AbstractTableModel() {
		@Override
		public int getRowCount() {
			return clouds.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return text(column == 0 ? "name" : "protected");
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? String.class : Boolean.class;
		}

		@Override
		public Object getValueAt(int row, int column) {
			PointCloudObject pco = clouds.get(row);
			// The protected flag is asked of the engine on every paint and never cached, so
			// fireTableRowsUpdated is enough to show a change.
			return column == 0 ? pco.getName() : XStreamEngineBridge.INSTANCE.isProtected(pco.getUID());
		}
	};

	public ProtectionPanel(List<PointCloudObject> clouds) {
		super(new BorderLayout());
		this.clouds = new ArrayList<>(clouds);
		table = new JTable(model);
		table.setName("clouds");
		password.setName("password");
		status.setName("status");
		JButton protect = new JButton(text("protect"));
		protect.setName("protect");
		protect.addActionListener(e -> apply(true));
		JButton unprotect = new JButton(text("unprotect"));
		unprotect.setName("unprotect");
		unprotect.addActionListener(e -> apply(false));
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.add(new JLabel(text("password") + ":"));
		controls.add(password);
		controls.add(protect);
		controls.add(unprotect);
		JPanel south = new JPanel(new BorderLayout());
		south.add(controls, BorderLayout.CENTER);
		south.add(status, BorderLayout.SOUTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	private void apply(boolean protect) {
		char[] chars = password.getPassword();
		// With an empty password nothing reaches the engine; only the prompt is shown.
		if (chars.length == 0) {
			status.setText(text("enter_password"));
			return;
		}
		WString pass = new WString(new String(chars));
		int[] rows = table.getSelectedRows();
		// No selection means every cloud, in model order.
		if (rows.length == 0) {
			rows = new int[clouds.size()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
		}
		StringBuilder failed = new StringBuilder();
		for (int row : rows) {
			// Maps the view index to the model index so the right cloud is used even if the table
			// is sorted.
			PointCloudObject pco = clouds.get(table.convertRowIndexToModel(row));
			int uid = pco.getUID();
			// A cloud already in the wanted state is skipped and counted neither as done nor as
			// failed, so unprotecting an unprotected cloud with any password reports nothing.
			if (XStreamEngineBridge.INSTANCE.isProtected(uid) == protect) {
				continue;
			}
			boolean done = protect ? XStreamEngineBridge.INSTANCE.protectPointCloud(uid, pass)
					: XStreamEngineBridge.INSTANCE.unprotectPointCloud(uid, pass);
			if (!done) {
				// The first name gets a leading space and later ones ", ", giving a message such
				// as "<text>: a, b".
				failed.append(failed.length() == 0 ? " " : ", ").append(pco.getName());
			}
		}
		// A single space rather than empty text keeps the label's height when there is nothing to
		// report.
		status.setText(failed.length() == 0 ? " " : text("protection_failed") + ":" + failed);
		// Guarded because an empty list would give the range 0 to -1.
		if (!clouds.isEmpty()) {
			model.fireTableRowsUpdated(0, clouds.size() - 1);
		}
		LayoutHelper.forceRedraw();
		DBManager.forceUIRefresh();
	}

	/**
	 * All labels and messages come from the PointCloud language bundle.
	 */
	private static String text(String key) {
		return Language.getTranslatedText("PointCloud", key);
	}

}
