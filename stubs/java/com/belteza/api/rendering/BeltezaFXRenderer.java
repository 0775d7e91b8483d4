// Stand-in for the Belteza viewer's post-processing renderer: its colour-grading values, neutral by default.
package com.belteza.api.rendering;

import gov.nasa.worldwind.geom.Vec4;

public class BeltezaFXRenderer {

	public static Vec4 uLift = new Vec4(0, 0, 0);
	public static Vec4 uGain = new Vec4(1, 1, 1);
	public static Vec4 uOffset = new Vec4(0, 0, 0);
	public static Vec4 uGamma = new Vec4(1, 1, 1);
	public static double uContrast = 1;
	public static double uContrastPivot = 0.5;
	public static double uSaturation = 1;
	public static double uHue = 0;
	public static double uTemperature = 0;
	public static boolean enableACES = false;
}
