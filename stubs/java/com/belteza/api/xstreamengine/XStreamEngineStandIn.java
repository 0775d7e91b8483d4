// Stand-in for the Belteza native point-cloud engine: the loaded clouds in memory (format: see EngineCloud).
package com.belteza.api.xstreamengine;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.jna.WString;

/**
 * Tests read the kept state through the public getters below (cast XStreamEngineBridge.INSTANCE).
 */
public class XStreamEngineStandIn extends EngineFiles {

	/** The last properties sent for a cloud, in the order of setPointCloudProperties. */
	public record Properties(int quality, float pointSize, float ratio, int colourMode, boolean smoothing, float r,
			float g, float b, float brightness, float contrast, int opacity, boolean las, boolean clipSafe, float range,
			float strength, float whitePoint, float resolution, boolean gaussian, float masterR, float masterG,
			float masterB, float masterA) {
	}

	private record Voxel(long i, long j, long k) {
	}

	private static final int NODE = 1000, GAUSS = EngineCloud.GAUSS;
	private static final double SH0 = EngineCloud.SH0;
	private static final String[] VOXEL_TYPES = {"OBJ", "Minecraft", "STL"};

	private final Map<Integer, EngineCloud> clouds = new LinkedHashMap<>();
	private int nextUid = 1;
	private double[] viewMatrix, projectionMatrix, eye;
	private int renderCount;
	private boolean recording, historyChanged;
	private volatile double voxelProgress = 0;

	private synchronized int load(File f) {
		EngineCloud c = EngineCloud.read(f);
		if (c == null) {
			return -1;
		}
		clouds.put(nextUid, c);
		return nextUid++;
	}

	@Override
	public synchronized void initEngine(String key) {
	}

	@Override
	public int loadPointCloudFile(WString path, boolean flag) {
		return path == null ? -1 : load(new File(path.toString()));
	}

	@Override
	public int loadPointCloudURL(WString url) {
		File folder = zappchaFolder();
		if (url == null || folder == null) {
			return -1;
		}
		String s = url.toString().replaceAll("[?#].*$", "");
		String name = s.substring(s.lastIndexOf('/') + 1);
		File f = new File(folder, name);
		return name.isEmpty() || !f.isFile() ? -1 : load(f);
	}

	@Override
	public synchronized void closePointCloud(int uid) {
		clouds.remove(uid);
	}

	@Override
	public synchronized int getVersion(int uid) {
		EngineCloud c = clouds.get(uid);
		return c == null ? -1 : c.version;
	}

	@Override
	public synchronized long getPointCount(int uid) {
		EngineCloud c = clouds.get(uid);
		return c == null ? 0 : c.n;
	}

	@Override
	public synchronized void getOrigin(int uid, double[] bounds) {
		getBoundingBox(uid, bounds);
	}

	@Override
	public synchronized void getBoundingBox(int uid, double[] bounds) {
		EngineCloud c = clouds.get(uid);
		if (c != null) {
			System.arraycopy(c.box, 0, bounds, 0, Math.min(6, bounds.length));
		}
	}

	@Override
	public synchronized int getNodeCount(int uid) {
		EngineCloud c = clouds.get(uid);
		return c == null ? 0 : (c.n + NODE - 1) / NODE;
	}

	@Override
	public synchronized int getNodePoints(double[] positions, byte[] colours, int uid, int node, boolean transform) {
		EngineCloud c = clouds.get(uid);
		if (c == null || node < 0 || node >= (c.n + NODE - 1) / NODE) {
			return 0;
		}
		int from = node * NODE, count = Math.min(NODE, c.n - from);
		ByteBuffer b = ByteBuffer.wrap(colours).order(ByteOrder.LITTLE_ENDIAN);
		for (int k = 0; k < count; k++) {
			c.place(from + k, transform, positions, k * 3);
			if (c.gauss == null) {
				c.colour(from + k, colours, k * 5);
			} else {
				for (int f = 0; f < GAUSS; f++) {
					b.putFloat((k * GAUSS + f) * 4, c.gauss[(from + k) * GAUSS + f]);
				}
			}
		}
		return count;
	}

	@Override
	public synchronized boolean headerChanged(int uid) {
		EngineCloud c = clouds.get(uid);
		if (c == null || (c.file.lastModified() == c.modified && c.file.length() == c.length)) {
			return false;
		}
		EngineCloud fresh = EngineCloud.read(c.file);
		if (fresh != null) {
			c.take(fresh);
		} else {
			c.modified = c.file.lastModified();
			c.length = c.file.length();
		}
		return true;
	}

	@Override
	public synchronized void setEnabled(int uid, boolean enabled) {
		EngineCloud c = clouds.get(uid);
		if (c != null) {
			c.enabled = enabled;
		}
	}

	@Override
	public synchronized void setPointCloudProperties(int uid, int quality, float pointSize, float ratio, int colourMode,
			boolean smoothing, float r, float g, float b, float brightness, float contrast, int opacity, boolean las,
			boolean clipSafe, float range, float strength, float whitePoint, float resolution, boolean gaussian,
			float masterR, float masterG, float masterB, float masterA) {
		EngineCloud c = clouds.get(uid);
		if (c != null) {
			c.properties = new Properties(quality, pointSize, ratio, colourMode, smoothing, r, g, b, brightness, contrast,
					opacity, las, clipSafe, range, strength, whitePoint, resolution, gaussian, masterR, masterG, masterB,
					masterA);
		}
	}

	@Override
	public synchronized void setPointCloudPosition(int uid, double[] matrix) {
		EngineCloud c = clouds.get(uid);
		if (c != null && matrix != null && matrix.length >= 16) {
			c.position = Arrays.copyOf(matrix, 16);
		}
	}

	@Override
	public synchronized void setScale(int uid, double scale) {
		EngineCloud c = clouds.get(uid);
		if (c != null) {
			c.scale = scale;
		}
	}

	@Override
	public synchronized int getWindowPointCount(int window) {
		long sum = 0;
		for (EngineCloud c : clouds.values()) {
			sum += c.enabled ? c.n : 0;
		}
		return (int) Math.min(sum, Integer.MAX_VALUE);
	}

	@Override
	public synchronized void activateShader(float[] planeNormal, float[] pointOnPlane, float opacity, float offset,
			float distance, boolean repeat, boolean hue, float[] colour1, float[] colour2, float[] colour3) {
		// Nothing is shaded here.
	}

	@Override
	public synchronized void setCamera(int window, double[] viewMatrix, double[] projectionMatrix, double[] eye,
			double factor, int width, boolean video, boolean force) {
		this.viewMatrix = viewMatrix.clone();
		this.projectionMatrix = projectionMatrix.clone();
		this.eye = eye.clone();
	}

	@Override
	public synchronized void setRenderCamera(int window, double[] viewMatrix, double[] projectionMatrix, int[] viewport,
			int[] renderViewport, int lighting, float[] lightDirection, boolean flag) {
		this.viewMatrix = viewMatrix.clone();
		this.projectionMatrix = projectionMatrix.clone();
	}

	@Override
	public synchronized void render() {
		renderCount++;
	}

	private static void multiply(double[] m, double[] v, double[] out) {
		for (int r = 0; r < 4; r++) {
			out[r] = m[r] * v[0] + m[4 + r] * v[1] + m[8 + r] * v[2] + m[12 + r] * v[3];
		}
	}

	@Override
	public synchronized int findClosestPoint(double[] viewMatrix, double[] projectionMatrix, int[] viewport, int mouseX,
			int mouseY, double[] resultPosition, byte[] resultColour) {
		double mx = mouseX, my = viewport[1] + viewport[3] - mouseY, best = 10, bestDepth = Double.POSITIVE_INFINITY;
		double[] p = {0, 0, 0, 1}, e = new double[4], clip = new double[4];
		int bestUid = -1, bestPoint = -1;
		for (Map.Entry<Integer, EngineCloud> entry : clouds.entrySet()) {
			EngineCloud c = entry.getValue();
			for (int i = 0; c.enabled && i < c.n; i++) {
				c.place(i, true, p, 0);
				multiply(viewMatrix, p, e);
				multiply(projectionMatrix, e, clip);
				double z = clip[2] / clip[3];
				if (clip[3] <= 0 || z < -1 || z > 1) {
					continue;
				}
				double wx = viewport[0] + (clip[0] / clip[3] + 1) / 2 * viewport[2];
				double wy = viewport[1] + (clip[1] / clip[3] + 1) / 2 * viewport[3];
				double d = Math.hypot(wx - mx, wy - my);
				if (d < best || (d == best && z < bestDepth)) {
					best = d;
					bestDepth = z;
					bestUid = entry.getKey();
					bestPoint = i;
				}
			}
		}
		if (bestUid != -1) {
			EngineCloud c = clouds.get(bestUid);
			c.place(bestPoint, true, p, 0);
			System.arraycopy(p, 0, resultPosition, 0, Math.min(3, resultPosition.length));
			byte[] colour = new byte[5];
			c.colour(bestPoint, colour, 0);
			System.arraycopy(colour, 0, resultColour, 0, Math.min(5, resultColour.length));
		}
		return bestUid;
	}

	@Override
	public synchronized boolean isProtected(int uid) {
		EngineCloud c = clouds.get(uid);
		return c != null && c.password != null;
	}

	@Override
	public synchronized boolean protectPointCloud(int uid, WString password) {
		EngineCloud c = clouds.get(uid);
		if (c == null || c.password != null || password == null) {
			return false;
		}
		c.password = password.toString();
		return true;
	}

	@Override
	public synchronized boolean unprotectPointCloud(int uid, WString password) {
		EngineCloud c = clouds.get(uid);
		if (c == null || c.password == null || password == null || !c.password.equals(password.toString())) {
			return false;
		}
		c.password = null;
		return true;
	}

	@Override
	public synchronized void startHistoryRecording(WString folder, int type) {
		recording = true;
		historyChanged = false;
	}

	@Override
	public synchronized boolean stopHistoryRecording() {
		boolean changed = recording && historyChanged;
		recording = false;
		historyChanged = false;
		return changed;
	}

	@Override
	public synchronized void bakeColours(int uid, double liftR, double liftG, double liftB, double gainR, double gainG,
			double gainB, double offsetR, double offsetG, double offsetB, double gammaR, double gammaG, double gammaB,
			double contrast, double pivot, double saturation, double hue, double temperature, boolean aces) {
		EngineCloud c = clouds.get(uid);
		if (c == null) {
			return;
		}
		double[] lift = {liftR + offsetR, liftG + offsetG, liftB + offsetB}, gain = {gainR, gainG, gainB},
				gamma = {gammaR, gammaG, gammaB}, v = new double[3], o = new double[3];
		// Hue turns the colour about the grey axis (degrees); temperature moves red against blue.
		double cs = Math.cos(Math.toRadians(hue)), a = (1 - cs) / 3, s = Math.sqrt(1 / 3.0) * Math.sin(Math.toRadians(hue));
		for (int i = 0; i < c.n; i++) {
			for (int k = 0; k < 3; k++) {
				v[k] = c.gauss == null ? (c.attr[i * 5 + k] & 0xFF) / 255.0 : 0.5 + SH0 * c.gauss[i * GAUSS + k];
				v[k] = Math.max(0, v[k] * gain[k] + lift[k] + (k == 0 ? temperature : k == 2 ? -temperature : 0));
				v[k] = (Math.pow(v[k], gamma[k] > 0 ? 1 / gamma[k] : 1) - pivot) * contrast + pivot;
				v[k] = aces ? Math.max(0, v[k]) * (2.51 * v[k] + 0.03) / (v[k] * (2.43 * v[k] + 0.59) + 0.14) : v[k];
			}
			for (int k = 0; k < 3; k++) {
				o[k] = v[k] * (cs + a) + v[(k + 1) % 3] * (a - s) + v[(k + 2) % 3] * (a + s);
			}
			double luma = 0.2126 * o[0] + 0.7152 * o[1] + 0.0722 * o[2];
			for (int k = 0; k < 3; k++) {
				double x = EngineCloud.clamp(luma + (o[k] - luma) * saturation);
				if (c.gauss == null) {
					c.attr[i * 5 + k] = (byte) Math.round(x * 255);
				} else {
					c.gauss[i * GAUSS + k] = (float) ((x - 0.5) / SH0);
				}
			}
		}
		historyChanged = true;
	}

	@Override
	public synchronized void restorePointCloud(int uid) {
		EngineCloud c = clouds.get(uid);
		EngineCloud fresh = c == null ? null : EngineCloud.read(c.file);
		if (fresh != null) {
			c.take(fresh);
			historyChanged = true;
		}
	}

	@Override
	public synchronized void clearHistory() {
		recording = false;
		historyChanged = false;
	}

	@Override
	public void exportVoxelModel(int uid, int type, double resolution, WString file, boolean intensity, double scale) {
		voxelProgress = 0;
		Map<Voxel, long[]> voxels = new LinkedHashMap<>();
		try {
			double[] p;
			byte[] colour;
			synchronized (this) {
				EngineCloud c = clouds.get(uid);
				if (c == null || resolution <= 0) {
					return;
				}
				p = new double[c.n * 3];
				colour = new byte[c.n * 5];
				for (int i = 0; i < c.n; i++) {
					c.place(i, true, p, i * 3);
					c.colour(i, colour, i * 5);
				}
			}
			int n = p.length / 3;
			for (int i = 0; i < n; i++) {
				long[] sum = voxels.computeIfAbsent(new Voxel((long) Math.floor(p[i * 3] / resolution),
						(long) Math.floor(p[i * 3 + 1] / resolution), (long) Math.floor(p[i * 3 + 2] / resolution)),
						k -> new long[5]);
				sum[0]++;
				for (int k = 0; k < 4; k++) {
					sum[k + 1] += colour[i * 5 + k] & 0xFF;
				}
				if (i % 1000 == 0) {
					voxelProgress = 0.9 * i / n;
				}
			}
			File out = new File(file.toString());
			if (out.getAbsoluteFile().getParentFile() != null) {
				out.getAbsoluteFile().getParentFile().mkdirs();
			}
			try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(out.toPath()))) {
				w.println("# voxel model (plain text stand-in for " + (type >= 0 && type < 3 ? VOXEL_TYPES[type] : "type " + type)
						+ "), edge " + resolution + ", scale " + scale + ", " + voxels.size() + " voxels; columns: x y z "
						+ (intensity ? "intensity" : "r g b"));
				for (Map.Entry<Voxel, long[]> e : voxels.entrySet()) {
					Voxel v = e.getKey();
					long[] s = e.getValue();
					w.print(((v.i() + 0.5) * resolution * scale) + " " + ((v.j() + 0.5) * resolution * scale) + " "
							+ ((v.k() + 0.5) * resolution * scale));
					w.println(intensity ? " " + s[4] / s[0] : " " + s[1] / s[0] + " " + s[2] / s[0] + " " + s[3] / s[0]);
				}
			}
		} catch (IOException e) {
			System.err.println("Voxel export failed: " + e);
		} finally {
			voxelProgress = 1;
		}
	}

	@Override
	public double getVoxelProgress() {
		return voxelProgress;
	}

	// State kept for tests.

	public synchronized Properties getProperties(int uid) {
		EngineCloud c = clouds.get(uid);
		return c == null ? null : c.properties;
	}

	public synchronized int getRenderCount() {
		return renderCount;
	}

	public synchronized double[] getViewMatrix() {
		return viewMatrix;
	}

	public synchronized double[] getProjectionMatrix() {
		return projectionMatrix;
	}

	public synchronized double[] getEye() {
		return eye;
	}
}
