// Stand-in for the Belteza viewer's file chooser: a plain JFileChooser.
package com.belteza.api.ui;

import javax.swing.JFileChooser;

public class BeltezaFileChooser extends JFileChooser {

	public BeltezaFileChooser(String defaultExtension, Class<?> callingClass) {
		super();
	}
}
