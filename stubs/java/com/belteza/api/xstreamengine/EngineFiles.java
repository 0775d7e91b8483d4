// Stand-in for the Belteza native point-cloud engine: its file services (Zappcha folder, splat and new-cloud writing).
package com.belteza.api.xstreamengine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.jna.WString;

abstract class EngineFiles implements XStreamEngineIf {

	private final Object uploadLock = new Object();
	private Thread upload;
	private AtomicBoolean uploadStop;
	private volatile float uploadProgress = 0;

	private final Object vpcLock = new Object();
	private File vpcFile, vpcPart;
	private BufferedWriter vpcOut;
	private boolean vpcGaussian;
	private volatile float vpcProgress = 0;

	static File zappchaFolder() {
		String folder = System.getProperty("zappcha.folder");
		return folder == null || folder.isEmpty() ? null : new File(folder);
	}

	@Override
	public WString listZappchaFiles() {
		File folder = zappchaFolder();
		File[] files = folder == null ? null : folder.listFiles(File::isFile);
		StringJoiner list = new StringJoiner(",");
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (!f.getName().endsWith(".part")) {
					list.add(f.getName() + "," + Instant.ofEpochMilli(f.lastModified()) + "," + f.length());
				}
			}
		}
		return new WString(list.toString());
	}

	@Override
	public void uploadZappchaFile(WString path) {
		abortZappchaUpload();
		synchronized (uploadLock) {
			uploadProgress = 0;
			AtomicBoolean stop = uploadStop = new AtomicBoolean();
			File source = new File(path.toString()), folder = zappchaFolder();
			upload = new Thread(() -> copy(source, folder, stop), "Zappcha upload");
			upload.setDaemon(true);
			upload.start();
		}
	}

	// Copies in at least 100 chunks (the first 100 paced by 10 ms) so the progress moves; a failed upload ends at 1
	// as well, so that pollers stop.
	private void copy(File source, File folder, AtomicBoolean stop) {
		File part = null;
		try {
			if (folder == null) {
				throw new IOException("zappcha.folder is not set");
			}
			folder.mkdirs();
			part = new File(folder, source.getName() + ".part");
			long size = source.length(), done = 0;
			byte[] buffer = new byte[(int) Math.max(1, Math.min(1 << 20, (size + 99) / 100))];
			try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(part)) {
				for (int r, chunk = 0; !stop.get() && (r = in.read(buffer)) > 0; chunk++) {
					out.write(buffer, 0, r);
					done += r;
					uploadProgress = Math.min(0.99f, (float) done / size);
					if (chunk < 100) {
						Thread.sleep(10);
					}
				}
			}
			if (stop.get()) {
				part.delete();
				return;
			}
			Files.move(part.toPath(), new File(folder, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | InterruptedException e) {
			System.err.println("Zappcha upload failed: " + e);
			if (part != null) {
				part.delete();
			}
		}
		uploadProgress = 1;
	}

	@Override
	public float getZappchaUploadProgress() {
		return uploadProgress;
	}

	@Override
	public void abortZappchaUpload() {
		Thread t;
		synchronized (uploadLock) {
			t = upload;
			if (uploadStop != null) {
				uploadStop.set(true);
			}
			upload = null;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void SaveSplat(WString file, float[] floats, int count, boolean spz) {
		int per = count > 0 ? floats.length / count : 0;
		File out = new File(file.toString());
		if (out.getAbsoluteFile().getParentFile() != null) {
			out.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(out.toPath()))) {
			w.println("# splat (plain text stand-in for " + (spz ? "SPZ" : "splat") + "): " + count + " points, " + per
					+ " floats a point, one point a line");
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < count && per > 0; i++) {
				line.setLength(0);
				for (int k = 0; k < per; k++) {
					line.append(k == 0 ? "" : " ").append(floats[i * per + k]);
				}
				w.println(line);
			}
		} catch (IOException e) {
			System.err.println("Splat save failed: " + e);
		}
	}

	@Override
	public void createVPC(WString path, double[] bounds, int length, String guid, int mode, float value) {
		synchronized (vpcLock) {
			closeVPC();
			vpcFile = new File(path.toString());
			vpcPart = new File(path.toString() + ".part");
			vpcProgress = 1;
		}
	}

	private void closeVPC() {
		try {
			if (vpcOut != null) {
				vpcOut.close();
			}
		} catch (IOException e) {
			System.err.println("VPC write failed: " + e);
		}
		if (vpcPart != null) {
			vpcPart.delete();
		}
		vpcOut = null;
		vpcFile = vpcPart = null;
	}

	private void openVPC(boolean gaussian) throws IOException {
		if (vpcOut == null) {
			File parent = vpcPart.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			vpcOut = Files.newBufferedWriter(vpcPart.toPath());
			vpcGaussian = gaussian;
			vpcOut.write("VPC " + (gaussian ? 21 : 20) + "\n");
		}
	}

	@Override
	public void addPoints(double[] positions, byte[] colours, float[] gaussian, int count) {
		synchronized (vpcLock) {
			if (vpcFile == null) {
				return;
			}
			try {
				openVPC(gaussian != null);
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < count; i++) {
					line.setLength(0);
					line.append(positions[i * 3]).append(' ').append(positions[i * 3 + 1]).append(' ').append(positions[i * 3 + 2]);
					for (int k = 0; k < (vpcGaussian ? EngineCloud.GAUSS : 5); k++) {
						line.append(' ');
						if (vpcGaussian) {
							line.append(gaussian == null ? 0f : gaussian[i * EngineCloud.GAUSS + k]);
						} else {
							line.append(colours == null ? 0 : colours[i * 5 + k] & 0xFF);
						}
					}
					vpcOut.write(line.append('\n').toString());
				}
			} catch (IOException e) {
				System.err.println("VPC write failed: " + e);
			}
		}
	}

	@Override
	public void indexVPC(float a, float b, float c) {
		synchronized (vpcLock) {
			if (vpcFile == null) {
				return;
			}
			try {
				openVPC(false);
				vpcOut.close();
				vpcOut = null;
				Files.move(vpcPart.toPath(), vpcFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				System.err.println("VPC write failed: " + e);
			} finally {
				closeVPC();
				vpcProgress = 0;
			}
		}
	}

	@Override
	public float getVPCProgress(int stage) {
		return vpcProgress;
	}

}
