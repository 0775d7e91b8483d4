// Stand-in for the maker's converter bundle: reads text points, `x y z [r g b [i]]` (or `x y z i`) a line.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ASCII extends PointReader {

	public ASCII(File file) {
		super(file);
	}

	/** Any file not taken by another reader is read as text. */
	public static boolean supportsFile(File file) {
		return true;
	}

	@Override
	public List<KPoint> readPoints() throws IOException {
		List<KPoint> points = new ArrayList<>();
		for (double[] v : numberLines()) {
			if (v.length < 3) {
				continue;
			}
			KPoint p = point(v[0], v[1], v[2]);
			if (v.length == 4 || v.length == 5) {
				p.intensity = clamp(v[3]);
			} else if (v.length >= 6) {
				p.r = clamp(v[3]);
				p.g = clamp(v[4]);
				p.b = clamp(v[5]);
				if (v.length >= 7) {
					p.intensity = clamp(v[6]);
				}
			}
			points.add(p);
		}
		return points;
	}
}
