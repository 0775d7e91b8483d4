// Stand-in for the maker's converter bundle: reads PTX scans, each a 10-line header with its transform, then `x y z i [r g b]`.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PTX extends PointReader {

	public PTX(File file) {
		super(file);
	}

	public static boolean supportsFile(File file) {
		return hasExtension(file, ".ptx");
	}

	@Override
	public List<KPoint> readPoints() throws IOException {
		List<KPoint> points = new ArrayList<>();
		List<double[]> lines = numberLines();
		int at = 0;
		while (at + 10 <= lines.size()) {
			// Columns, rows, scanner position, three scanner axes, then the 4x4 matrix whose last row is the translation.
			long count = (long) lines.get(at)[0] * (long) lines.get(at + 1)[0];
			double[][] m = new double[4][];
			for (int i = 0; i < 4; i++) {
				m[i] = lines.get(at + 6 + i);
				if (m[i].length < 4) {
					return null;
				}
			}
			at += 10;
			for (long n = 0; n < count && at < lines.size(); n++, at++) {
				double[] v = lines.get(at);
				if (v.length < 3 || (v[0] == 0 && v[1] == 0 && v[2] == 0)) {
					continue;
				}
				KPoint p = point(v[0] * m[0][0] + v[1] * m[1][0] + v[2] * m[2][0] + m[3][0],
						v[0] * m[0][1] + v[1] * m[1][1] + v[2] * m[2][1] + m[3][1],
						v[0] * m[0][2] + v[1] * m[1][2] + v[2] * m[2][2] + m[3][2]);
				if (v.length >= 4) {
					p.intensity = clamp(Math.round(v[3] * 255));
				}
				if (v.length >= 7) {
					p.r = clamp(v[4]);
					p.g = clamp(v[5]);
					p.b = clamp(v[6]);
				}
				points.add(p);
			}
		}
		return points;
	}
}
