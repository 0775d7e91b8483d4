// Stand-in for the point record of the maker's point-cloud API bundle.
package com.belteza.pointcloud_api;

public class KPoint {

	public double x, y, z;
	public byte r, g, b, intensity, classification;
	public int raw_r, raw_g, raw_b, raw_intensity;
	public float[] gaussian;

	public KPoint() {
	}

	public KPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
