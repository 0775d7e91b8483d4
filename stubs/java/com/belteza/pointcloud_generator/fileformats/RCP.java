// Stand-in for the maker's converter bundle: recognises ReCap files, which need a library that cannot be had here.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.util.List;

public class RCP extends PointReader {

	public RCP(File file) {
		super(file);
	}

	public static boolean supportsFile(File file) {
		return hasExtension(file, ".rcp", ".rcs");
	}

	@Override
	public List<KPoint> readPoints() {
		return cannotRead(file, "ReCap files need a library that cannot be had here");
	}
}
