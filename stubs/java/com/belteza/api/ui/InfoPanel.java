// Stand-in for the Belteza viewer's info panel: shows in the status line what is caching data.
package com.belteza.api.ui;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class InfoPanel extends JLabel {

	private static InfoPanel instance;
	private final Set<Object> caching = ConcurrentHashMap.newKeySet();

	public static synchronized InfoPanel getInstance() {
		if (instance == null) {
			instance = new InfoPanel();
		}
		return instance;
	}

	public void setDataCaching(Object key, boolean on) {
		if (on ? caching.add(key) : caching.remove(key)) {
			String text = caching.isEmpty() ? "" : "Caching: " + caching;
			SwingUtilities.invokeLater(() -> setText(text));
		}
	}
}
