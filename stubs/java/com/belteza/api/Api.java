// Stand-in for the Belteza viewer's API entry point: platform checks, icons, toolbar registration.
package com.belteza.api;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class Api {

	public static volatile boolean applicationRunning = true;

	public static final String ARENA_PROCESSING_FOLDER = processingFolder();

	private static String processingFolder() {
		File folder = new File(System.getProperty("java.io.tmpdir"), "belteza-processing");
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isStandAlone() {
		return false;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static ImageIcon resizeIcon(ImageIcon icon) {
		return resizeIcon(icon, 16);
	}

	public static ImageIcon resizeIcon(ImageIcon icon, int size) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(icon.getImage(), 0, 0, size, size, null);
		g.dispose();
		return new ImageIcon(image);
	}

	// Service properties for a tool on the named toolbar.
	public static Hashtable<String, Object> addToolbarComponent(String toolbar, boolean flag) {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("toolbar", toolbar);
		return properties;
	}
}
