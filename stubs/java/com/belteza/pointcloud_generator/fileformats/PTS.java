// Stand-in for the maker's converter bundle: reads PTS, count lines then `x y z i r g b` with i in -2048..2047.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PTS extends PointReader {

	public PTS(File file) {
		super(file);
	}

	public static boolean supportsFile(File file) {
		return hasExtension(file, ".pts");
	}

	@Override
	public List<KPoint> readPoints() throws IOException {
		List<KPoint> points = new ArrayList<>();
		for (double[] v : numberLines()) {
			if (v.length < 3) {
				continue;
			}
			KPoint p = point(v[0], v[1], v[2]);
			if (v.length >= 4) {
				p.intensity = clamp((v[3] + 2048) / 16);
			}
			if (v.length >= 7) {
				p.r = clamp(v[4]);
				p.g = clamp(v[5]);
				p.b = clamp(v[6]);
			}
			points.add(p);
		}
		return points;
	}
}
