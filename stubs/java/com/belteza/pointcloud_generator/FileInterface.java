// Stand-in for the maker's converter bundle: the reading method every file reader offers.
package com.belteza.pointcloud_generator;

import com.belteza.pointcloud_api.KPoint;

import java.io.IOException;
import java.util.List;

public interface FileInterface {

	/**
	 * Reads every point of the file: x, y, z, r, g, b, intensity and classification as 0..255
	 * bytes, or x, y, z and the 59 floats in gaussian (gaussian[0..2] = x, y, z) for a Gaussian
	 * file. Returns null when the file cannot be read here.
	 */
	List<KPoint> readPoints() throws IOException;
}
