// Stand-in for the Belteza viewer's image helpers: the shortcut (link) overlay on an icon.
package com.belteza.api;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class ImageUtils {

	// Draws a small arrow in the lower-left corner, as a file shortcut is marked.
	public static void createShortcut(ImageIcon icon) {
		int w = Math.max(1, icon.getIconWidth()), h = Math.max(1, icon.getIconHeight());
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, null);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int s = Math.max(6, Math.min(w, h) / 2), y = h - s;
		g.setColor(Color.WHITE);
		g.fillRect(0, y, s, s);
		g.setColor(Color.BLACK);
		g.drawRect(0, y, s - 1, s - 1);
		g.setStroke(new BasicStroke(Math.max(1f, s / 8f)));
		int m = s / 5;
		g.drawLine(m, y + s - m, s - m, y + m);
		g.drawLine(s - m, y + m, s / 2, y + m);
		g.drawLine(s - m, y + m, s - m, y + s / 2);
		g.dispose();
		icon.setImage(image);
	}
}
