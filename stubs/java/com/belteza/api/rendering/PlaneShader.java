// Stand-in for the Belteza viewer's plane shader: colours points by their distance from a plane.
package com.belteza.api.rendering;

public class PlaneShader {

	public static boolean enabled = false;
	public static float[] planeNormal = {0, 0, 1};
	public static float[] pointOnPlane = {0, 0, 0};
	public static int blend = 0;
	public static double offset = 0;
	public static double distance = 1;
	public static boolean repeat = false;
	public static int hue = 0;
	public static float[] colour1 = {1, 0, 0};
	public static float[] colour2 = {0, 1, 0};
	public static float[] colour3 = {0, 0, 1};
}
