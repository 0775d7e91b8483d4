// Stand-in for the Belteza native point-cloud engine: one cloud held in memory and its plain text file reader.
package com.belteza.api.xstreamengine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * File format (.vpc, .vpcr, .vpcx): first line "VPC <version>", then a point a line, "x y z r g b intensity
 * classification" (the last five 0..255); for Gaussian versions (200, 21, 31) "x y z" and 56 floats.
 */
final class EngineCloud {

	static final int GAUSS = 56;
	static final double SH0 = 0.28209479177387814;

	File file;
	int version, n;
	double[] xyz;
	byte[] attr;
	float[] gauss;
	final double[] box = new double[6];
	long modified, length;
	double[] position = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	double scale = 1;
	boolean enabled = true;
	XStreamEngineStandIn.Properties properties;
	String password;

	void take(EngineCloud o) {
		version = o.version;
		n = o.n;
		xyz = o.xyz;
		attr = o.attr;
		gauss = o.gauss;
		System.arraycopy(o.box, 0, box, 0, 6);
		modified = o.modified;
		length = o.length;
	}

	void place(int i, boolean transform, double[] out, int o) {
		double x = xyz[3 * i], y = xyz[3 * i + 1], z = xyz[3 * i + 2];
		if (transform) {
			x = (box[0] + box[3]) / 2 + (x - (box[0] + box[3]) / 2) * scale;
			y = (box[1] + box[4]) / 2 + (y - (box[1] + box[4]) / 2) * scale;
			z = (box[2] + box[5]) / 2 + (z - (box[2] + box[5]) / 2) * scale;
			double[] m = position;
			out[o] = m[0] * x + m[4] * y + m[8] * z + m[12];
			out[o + 1] = m[1] * x + m[5] * y + m[9] * z + m[13];
			out[o + 2] = m[2] * x + m[6] * y + m[10] * z + m[14];
		} else {
			out[o] = x;
			out[o + 1] = y;
			out[o + 2] = z;
		}
	}

	// r, g, b, intensity, class; a Gaussian point's colour comes from its first three (DC) coefficients.
	void colour(int i, byte[] out, int o) {
		if (gauss == null) {
			System.arraycopy(attr, 5 * i, out, o, 5);
			return;
		}
		int sum = 0;
		for (int k = 0; k < 3; k++) {
			int v = (int) Math.round(clamp(0.5 + SH0 * gauss[GAUSS * i + k]) * 255);
			out[o + k] = (byte) v;
			sum += v;
		}
		out[o + 3] = (byte) (sum / 3);
		out[o + 4] = 0;
	}

	static double clamp(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	static EngineCloud read(File f) {
		try (BufferedReader in = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
			long modified = f.lastModified(), length = f.length();
			String first = in.readLine();
			String[] head = first == null ? new String[0] : first.trim().split("\\s+");
			if (head.length != 2 || !head[0].equals("VPC")) {
				return null;
			}
			EngineCloud c = new EngineCloud();
			c.version = Integer.parseInt(head[1]);
			boolean gaussian = c.version == 200 || c.version == 21 || c.version == 31;
			int cap = 1024;
			c.xyz = new double[cap * 3];
			c.attr = gaussian ? null : new byte[cap * 5];
			c.gauss = gaussian ? new float[cap * GAUSS] : null;
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				String[] t = line.split("\\s+");
				if (t.length != (gaussian ? 3 + GAUSS : 8)) {
					return null;
				}
				if (c.n == cap) {
					cap *= 2;
					c.xyz = Arrays.copyOf(c.xyz, cap * 3);
					if (gaussian) {
						c.gauss = Arrays.copyOf(c.gauss, cap * GAUSS);
					} else {
						c.attr = Arrays.copyOf(c.attr, cap * 5);
					}
				}
				for (int k = 0; k < 3; k++) {
					c.xyz[c.n * 3 + k] = Double.parseDouble(t[k]);
				}
				for (int k = 3; k < t.length; k++) {
					if (gaussian) {
						c.gauss[c.n * GAUSS + k - 3] = Float.parseFloat(t[k]);
					} else {
						int v = Integer.parseInt(t[k]);
						if (v < 0 || v > 255) {
							return null;
						}
						c.attr[c.n * 5 + k - 3] = (byte) v;
					}
				}
				c.n++;
			}
			c.xyz = Arrays.copyOf(c.xyz, c.n * 3);
			if (gaussian) {
				c.gauss = Arrays.copyOf(c.gauss, c.n * GAUSS);
			} else {
				c.attr = Arrays.copyOf(c.attr, c.n * 5);
			}
			for (int k = 0; k < 3 && c.n > 0; k++) {
				c.box[k] = Double.POSITIVE_INFINITY;
				c.box[k + 3] = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < c.n; i++) {
					c.box[k] = Math.min(c.box[k], c.xyz[i * 3 + k]);
					c.box[k + 3] = Math.max(c.box[k + 3], c.xyz[i * 3 + k]);
				}
			}
			c.file = f;
			c.modified = modified;
			c.length = length;
			return c;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

}
