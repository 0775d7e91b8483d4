// Stand-in for the Belteza viewer's project manager: a UI refresh re-reads the shown sheet and repaints the windows.
package com.belteza.api.data.management;

import com.belteza.api.data.DataObject;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class DBManager {

	public static void forceUIRefresh() {
		SwingUtilities.invokeLater(() -> {
			for (DataObject object : new ArrayList<>(DataObject.selectedObjects)) {
				if (object.sheet.isShowing()) {
					object.updatePropertySheet();
				}
			}
			for (Window window : Window.getWindows()) {
				window.repaint();
			}
		});
	}
}
