// Stand-in for the maker's converter bundle: reads LAS 1.0-1.4 files of point formats 0-3.
package com.belteza.pointcloud_generator.fileformats;

import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class LAS_Reader extends PointReader {

	public LAS_Reader(File file) {
		super(file);
	}

	public static boolean supportsFile(File file) {
		return hasExtension(file, ".las");
	}

	@Override
	public List<KPoint> readPoints() throws IOException {
		ByteBuffer bb;
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
			bb = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
		}
		if (bb.limit() < 227 || bb.get(0) != 'L' || bb.get(1) != 'A' || bb.get(2) != 'S' || bb.get(3) != 'F') {
			return cannotRead(file, "not a LAS file");
		}
		long offset = bb.getInt(96) & 0xFFFFFFFFL;
		int format = bb.get(104) & 0xFF;
		int length = bb.getShort(105) & 0xFFFF;
		long count = bb.getInt(107) & 0xFFFFFFFFL;
		if (count == 0 && bb.get(25) >= 4 && bb.limit() >= 255) {
			count = bb.getLong(247);
		}
		if (format > 3 || length < (format == 0 ? 20 : format == 1 ? 28 : format == 2 ? 26 : 34)) {
			return cannotRead(file, "LAS point format " + format + " is not read here");
		}
		count = Math.min(count, (bb.limit() - offset) / length);
		double[] scale = {bb.getDouble(131), bb.getDouble(139), bb.getDouble(147)};
		double[] shift = {bb.getDouble(155), bb.getDouble(163), bb.getDouble(171)};
		int rgbAt = format == 2 ? 20 : format == 3 ? 28 : -1;
		List<KPoint> points = new ArrayList<>();
		int maxIntensity = 0, maxColour = 0;
		for (long n = 0; n < count; n++) {
			int at = (int) (offset + n * length);
			KPoint p = point(bb.getInt(at) * scale[0] + shift[0], bb.getInt(at + 4) * scale[1] + shift[1], bb.getInt(at + 8) * scale[2] + shift[2]);
			p.raw_intensity = bb.getShort(at + 12) & 0xFFFF;
			p.classification = (byte) (bb.get(at + 15) & 0x1F);
			maxIntensity = Math.max(maxIntensity, p.raw_intensity);
			if (rgbAt >= 0) {
				p.raw_r = bb.getShort(at + rgbAt) & 0xFFFF;
				p.raw_g = bb.getShort(at + rgbAt + 2) & 0xFFFF;
				p.raw_b = bb.getShort(at + rgbAt + 4) & 0xFFFF;
				maxColour = Math.max(maxColour, Math.max(p.raw_r, Math.max(p.raw_g, p.raw_b)));
			}
			points.add(p);
		}
		// 16-bit values are brought to 0..255 only when the file uses more than 8 bits.
		int intensityShift = maxIntensity > 255 ? 8 : 0, colourShift = maxColour > 255 ? 8 : 0;
		for (KPoint p : points) {
			p.intensity = (byte) (p.raw_intensity >> intensityShift);
			if (rgbAt >= 0) {
				p.r = (byte) (p.raw_r >> colourShift);
				p.g = (byte) (p.raw_g >> colourShift);
				p.b = (byte) (p.raw_b >> colourShift);
			}
		}
		return points;
	}
}
