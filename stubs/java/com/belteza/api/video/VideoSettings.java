// Stand-in for the Belteza viewer's video capture settings.
package com.belteza.api.video;

public class VideoSettings {

	public static volatile boolean enabled = false;
	public static volatile int pointQuality = 100;
	public static volatile double pointSizeMultiplier = 1;
	public static volatile double pointRatioMultiplier = 1;
}
