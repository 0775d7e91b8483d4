// Stand-in for the maker's converter bundle: recognises E57 files, which need a library that cannot be had here.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.util.List;

public class E57Java extends PointReader {

	public E57Java(File file) {
		super(file);
	}

	public static boolean supportsFile(File file) {
		return hasExtension(file, ".e57");
	}

	@Override
	public List<KPoint> readPoints() {
		return cannotRead(file, "E57 files need a library that cannot be had here");
	}
}
