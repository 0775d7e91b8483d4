// Stand-in for the Belteza viewer's location helper: view centre, mouse, snap point and projection to the window.
package com.belteza.api.ui.helpers;

import com.belteza.api.rendering.RenderSettings;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Point;

public class LocationHelper {

	private static Point mousePosition;
	private static Vec4 snapPoint;

	/** The point the camera looks at. */
	public static Vec4 getCenterPositionAsVector() {
		return RenderSettings.camera.center;
	}

	/** The last mouse position on the render view; the viewport's centre until the mouse moves there. */
	public static Point getMousePosition() {
		Point p = mousePosition;
		if (p == null) {
			int[] v = RenderSettings.viewport;
			return new Point(v[0] + v[2] / 2, v[1] + v[3] / 2);
		}
		return new Point(p);
	}

	public static void setMousePosition(Point position) {
		mousePosition = position == null ? null : new Point(position);
	}

	/** No position is saved here, so this is the view centre. */
	public static Vec4 getSavedPosition() {
		return getCenterPositionAsVector();
	}

	public static Vec4 getSnapPoint() {
		return snapPoint;
	}

	public static void setSnapPoint(Vec4 point) {
		snapPoint = point;
	}

	/** Window coordinates (x, y from the bottom, depth 0..1) of a model point; null when it cannot be projected. */
	public static Vec4 project(Vec4 point) {
		if (point == null) {
			return null;
		}
		double[] eye = multiply(RenderSettings.getModelViewMatrix(false), new double[] {point.x, point.y, point.z, 1});
		double[] clip = multiply(RenderSettings.getProjectionMatrix(), eye);
		if (clip[3] == 0) {
			return null;
		}
		int[] v = RenderSettings.viewport;
		return new Vec4(v[0] + v[2] * (clip[0] / clip[3] + 1) / 2, v[1] + v[3] * (clip[1] / clip[3] + 1) / 2, (clip[2] / clip[3] + 1) / 2);
	}

	private static double[] multiply(double[] m, double[] p) {
		double[] r = new double[4];
		for (int row = 0; row < 4; row++) {
			r[row] = m[row] * p[0] + m[4 + row] * p[1] + m[8 + row] * p[2] + m[12 + row] * p[3];
		}
		return r;
	}
}
