// Stand-in for the maker's converter bundle: recognises LCC files, which need a library that cannot be had here.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.util.List;

public class LCC extends PointReader {

	public LCC(File file) {
		super(file);
	}

	public static boolean supportsFile(File file) {
		return hasExtension(file, ".lcc");
	}

	@Override
	public List<KPoint> readPoints() {
		return cannotRead(file, "LCC files need a library that cannot be had here");
	}
}
