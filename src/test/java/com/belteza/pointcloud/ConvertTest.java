/*
 * Checks that the handler converts foreign point files into .vpcr files beside them and opens
 * them. One test covers a LAS file built byte by byte, reading back positions and attribute bytes
 * through the engine. The other covers the text readers for pts, dat, xyz and ptx, comparing the
 * written point lines. Each createObject call raises one "Generating" notice that must be answered
 * before results appear.
 */
package com.belteza.pointcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Test;

public class ConvertTest extends PluginTestBase {

	@Test
	public void lasFileIsConvertedBesideItAndOpened() throws Exception {
		File las = new File(dir, "scan.las");
		ByteBuffer bb = ByteBuffer.allocate(227 + 2 * 26).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("LASF".getBytes()).put(24, (byte) 1).put(25, (byte) 2).putShort(94, (short) 227).putInt(96, 227);
		bb.put(104, (byte) 2).putShort(105, (short) 26).putInt(107, 2);
		bb.putDouble(131, 0.01).putDouble(139, 0.001).putDouble(147, 0.5);
		bb.putDouble(155, 1000).putDouble(163, -50).putDouble(171, 2);
		// Raw values per point: three integer coordinates, a 16-bit value, a byte and three 16-bit
		// colour words.
		int[][] raw = { { 12345, -2000, 8, 200, 2, 0x1200, 0x3400, 0x5600 }, { -100, 7000, -4, 7, 6, 0xFF00, 0x0100, 0 } };
		for (int n = 0; n < 2; n++) {
			int at = 227 + n * 26;
			int[] p = raw[n];
			bb.putInt(at, p[0]).putInt(at + 4, p[1]).putInt(at + 8, p[2]).putShort(at + 12, (short) p[3]).put(at + 15, (byte) p[4]);
			bb.putShort(at + 20, (short) p[5]).putShort(at + 22, (short) p[6]).putShort(at + 24, (short) p[7]);
		}
		Files.write(las.toPath(), bb.array());
		handler.createObject(new File[] { las }, Vec4.ZERO);
		notice();
		PointCloudObject cloud = cloud("scan.vpcr");
		assertTrue(new File(dir, "scan.vpcr").isFile());
		assertTrue(rendered().contains(cloud));
		double[] xyz = new double[6];
		byte[] colours = new byte[10];
		assertEquals(2, XStreamEngineBridge.INSTANCE.getNodePoints(xyz, colours, cloud.getUID(), 0, false));
		// Each raw coordinate is scaled and offset, for example 12345 × 0.01 + 1000 = 1123.45 and
		// -2000 × 0.001 - 50 = -52.
		assertArrayEquals(new double[] { 1123.45, -52, 6, 999, -43, 0 }, xyz, 1e-9);
		// Five bytes a point: the high byte of each colour word, then the low byte of the 16-bit
		// value and the single byte, so 0x1200 becomes 0x12.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, (byte) 200, 2, (byte) 0xFF, 1, 0, 7, 6 }, colours);
	}

	@Test
	public void readersFollowTheirFormatRules() throws Exception {
		// The fourth value maps -2048..2047 onto 0..255, with 0 giving 128, as the expected lines
		// show.
		String pts = "3\n1 2 3 -2048 10 20 30\n4 5 6 2047 40 50 60\n7 8 9 0 70 80 90\n";
		File[] files = { text("a.pts", pts), text("d.dat", pts), text("c.xyz", "7 8 9 1 2 3\n1.5 2.5 3.5\n"),
				text("b.ptx", "2\n1\n0 0 0\n1 0 0\n0 1 0\n0 0 1\n0 -1 0 0\n1 0 0 0\n0 0 1 0\n10 20 30 1\n"
						+ "1 2 3 0.2 100 110 120\n3 0 0 1 200 210 220\n") };
		handler.createObject(files, Vec4.ZERO);
		notice();
		assertEquals(List.of("1.0 2.0 3.0 10 20 30 0 0", "4.0 5.0 6.0 40 50 60 255 0", "7.0 8.0 9.0 70 80 90 128 0"), points("a", 3));
		// The same text read as .dat puts that byte before the colour instead of after it.
		assertEquals(List.of("1.0 2.0 3.0 0 10 20 30 0", "4.0 5.0 6.0 255 40 50 60 0", "7.0 8.0 9.0 0 70 80 90 0"), points("d", 3));
		// An .xyz line without colour gets white.
		assertEquals(List.of("7.0 8.0 9.0 1 2 3 0 0", "1.5 2.5 3.5 255 255 255 0 0"), points("c", 2));
		assertEquals(List.of("12.0 19.0 33.0 100 110 120 51 0", "10.0 17.0 30.0 200 210 220 255 0"), points("b", 2));
		double[] box = new double[6];
		XStreamEngineBridge.INSTANCE.getBoundingBox(cloud("b.vpcr").getUID(), box);
		// The box is the min and max corners of the two transformed points.
		assertArrayEquals(new double[] { 10, 17, 30, 12, 19, 33 }, box, 1e-9);
	}

	private static File text(String name, String content) throws Exception {
		return Files.writeString(new File(dir, name).toPath(), content).toFile();
	}

	/** The "Generating" notice, shown once per createObject call, answered. */
	private static void notice() {
		answer(JOptionPane.class, pane -> {
			assertTrue(String.valueOf(pane.getMessage()).startsWith("Generating"));
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}

	private static PointCloudObject cloud(String name) {
		PointCloudObject[] found = new PointCloudObject[1];
		// Polls the open clouds until one has the name; checked exceptions are rethrown unchecked
		// because the lambda cannot throw them.
		waitFor(() -> {
			try {
				clouds().stream().filter(c -> c.getName().equals(name)).findFirst().ifPresent(c -> found[0] = c);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The point lines written to name.vpcr, once it is open as a cloud with that many points. */
	private static List<String> points(String name, int count) throws Exception {
		assertEquals(count, cloud(name + ".vpcr").getPointCount());
		List<String> lines = Files.readAllLines(new File(dir, name + ".vpcr").toPath());
		// Converted files always carry version 20, whatever their source.
		assertEquals("VPC 20", lines.get(0));
		return lines.subList(1, lines.size());
	}
}
