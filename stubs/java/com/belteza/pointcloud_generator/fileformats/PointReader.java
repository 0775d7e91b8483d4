// Stand-in for the maker's converter bundle: the parsing the file readers share.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_api.KPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class PointReader implements FileInterface {

	protected final File file;

	PointReader(File file) {
		this.file = file;
	}

	static boolean hasExtension(File file, String... extensions) {
		String name = file.getName().toLowerCase();
		for (String extension : extensions) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/** The numbers a line starts with, split at whitespace, commas or semicolons; null if it starts with none. */
	static double[] numbers(String line) {
		String[] parts = line.trim().split("[\\s,;]+");
		double[] values = new double[parts.length];
		int n = 0;
		try {
			for (; n < parts.length; n++) {
				values[n] = Double.parseDouble(parts[n]);
			}
		} catch (NumberFormatException e) {
		}
		return n == 0 ? null : Arrays.copyOf(values, n);
	}

	/** The numbers of each line of the file that starts with one. */
	List<double[]> numberLines() throws IOException {
		List<double[]> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			for (String line; (line = reader.readLine()) != null;) {
				double[] values = numbers(line);
				if (values != null) {
					lines.add(values);
				}
			}
		}
		return lines;
	}

	static byte clamp(double value) {
		return (byte) Math.max(0, Math.min(255, (int) Math.floor(value)));
	}

	/** A point with the plain defaults: white, intensity 0, class 0. */
	static KPoint point(double x, double y, double z) {
		KPoint p = new KPoint(x, y, z);
		p.r = p.g = p.b = (byte) 255;
		return p;
	}

	static List<KPoint> cannotRead(File file, String why) {
		LogHelper.logMessage("Cannot read " + file + ": " + why);
		return null;
	}
}
