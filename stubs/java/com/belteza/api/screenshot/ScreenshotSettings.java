// Stand-in for the Belteza viewer's screenshot settings.
package com.belteza.api.screenshot;

public class ScreenshotSettings {

	public static volatile boolean forceDraw = true;

	public static boolean getForceDraw() {
		return forceDraw;
	}
}
