// Stand-in for the maker's converter bundle: reads Gaussian splats from binary little-endian PLY (as SPLATExporter writes them); .spz cannot be read here.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Gaussian extends PointReader {

	public Gaussian(File file) {
		super(file);
	}

	public static boolean supportsFile(File file) {
		return hasExtension(file, ".ply", ".spz");
	}

	@Override
	public List<KPoint> readPoints() throws IOException {
		if (hasExtension(file, ".spz")) {
			return cannotRead(file, "SPZ needs a library that cannot be had here");
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("end_header\n");
		if (!text.startsWith("ply\n") || end < 0 || !text.contains("format binary_little_endian 1.0\n")) {
			return cannotRead(file, "not a binary little-endian PLY");
		}
		long count = 0;
		List<String> names = new ArrayList<>();
		for (String line : text.substring(0, end).split("\n")) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 3 && words[0].equals("element") && words[1].equals("vertex")) {
				count = Long.parseLong(words[2]);
			} else if (words.length == 3 && words[0].equals("property")) {
				if (!words[1].equals("float") && !words[1].equals("float32")) {
					return cannotRead(file, "PLY properties other than float");
				}
				names.add(words[2]);
			}
		}
		if (!names.contains("f_dc_0")) {
			return cannotRead(file, "no Gaussian splats in this PLY");
		}
		// Where each property goes in the engine's 59 floats (x, y, z, then its 56).
		int rest = 0;
		for (String name : names) {
			rest += name.startsWith("f_rest_") ? 1 : 0;
		}
		int perChannel = Math.max(1, rest / 3);
		int[] target = new int[names.size()];
		for (int i = 0; i < target.length; i++) {
			String name = names.get(i);
			int k = name.matches(".*_\\d+") ? Integer.parseInt(name.substring(name.lastIndexOf('_') + 1)) : 0;
			if (name.equals("x") || name.equals("y") || name.equals("z")) {
				target[i] = name.charAt(0) - 'x';
			} else if (name.startsWith("f_dc_")) {
				target[i] = 3 + k;
			} else if (name.equals("opacity")) {
				target[i] = 6;
			} else if (name.startsWith("scale_")) {
				target[i] = 7 + k;
			} else if (name.startsWith("rot_")) {
				target[i] = k == 0 ? 13 : 9 + k;
			} else if (name.startsWith("f_rest_") && k / perChannel < 3 && k % perChannel < 15) {
				target[i] = 14 + (k % perChannel) * 3 + k / perChannel;
			} else {
				target[i] = -1;
			}
		}
		ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		bb.position(end + "end_header\n".length());
		count = Math.min(count, bb.remaining() / (4L * names.size()));
		List<KPoint> points = new ArrayList<>();
		for (long n = 0; n < count; n++) {
			float[] g = new float[59];
			for (int t : target) {
				float value = bb.getFloat();
				if (t >= 0 && t < 59) {
					g[t] = value;
				}
			}
			KPoint p = new KPoint(g[0], g[1], g[2]);
			p.gaussian = g;
			points.add(p);
		}
		return points;
	}
}
