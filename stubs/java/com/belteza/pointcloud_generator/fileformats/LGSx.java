// Stand-in for the maker's converter bundle: recognises LGSx files, which need a library that cannot be had here.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.util.List;

public class LGSx extends PointReader {

	public LGSx(File file) {
		super(file);
	}

	public static boolean supportsFile(File file) {
		return hasExtension(file, ".lgsx");
	}

	@Override
	public List<KPoint> readPoints() {
		return cannotRead(file, "LGSx files need a library that cannot be had here");
	}
}
