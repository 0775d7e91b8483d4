// Stand-in for the maker's converter bundle: reads the given files and writes them as one cloud in the engine's text format.
package com.belteza.pointcloud_generator;

import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.pointcloud_api.KPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class KDTreeGenerator extends LongRunningProcess {

	private final BundleContext context;
	private final FileInterface[] readers;
	private final ProcessDetails details;
	private final boolean open;

	public KDTreeGenerator(BundleContext context, FileInterface[] readers, ProcessDetails details, boolean open) {
		this.context = context;
		this.readers = readers;
		this.details = details;
		this.open = open;
	}

	@Override
	public void run() {
		try {
			List<KPoint> points = new ArrayList<>();
			for (FileInterface reader : readers) {
				List<KPoint> read = reader.readPoints();
				if (read == null || read.isEmpty() || abort) {
					LogHelper.logMessage("Nothing converted to " + details.outputName);
					return;
				}
				points.addAll(read);
			}
			File out = new File(details.outputName);
			write(points, out);
			if (open && !abort) {
				open(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stop();
			LongRunningProcesses.removeLongRunningProcess(this);
		}
	}

	private void write(List<KPoint> points, File out) throws Exception {
		boolean gaussian = points.get(0).gaussian != null;
		try (BufferedWriter w = new BufferedWriter(new FileWriter(out))) {
			w.write(gaussian ? "VPC 21\n" : "VPC 20\n");
			StringBuilder line = new StringBuilder();
			for (KPoint p : points) {
				line.setLength(0);
				if (gaussian) {
					line.append((float) p.x).append(' ').append((float) p.y).append(' ').append((float) p.z);
					for (int i = 3; i < 59; i++) {
						line.append(' ').append(p.gaussian[i]);
					}
				} else {
					line.append(p.x).append(' ').append(p.y).append(' ').append(p.z);
					line.append(' ').append(p.r & 0xFF).append(' ').append(p.g & 0xFF).append(' ').append(p.b & 0xFF);
					line.append(' ').append(p.intensity & 0xFF).append(' ').append(p.classification & 0xFF);
				}
				w.write(line.append('\n').toString());
			}
		}
	}

	private void open(File out) throws Exception {
		ServiceReference<?>[] refs = context.getServiceReferences(DataObjectHandlerInterface.class.getName(), null);
		if (refs == null) {
			return;
		}
		for (ServiceReference<?> ref : refs) {
			DataObjectHandlerInterface handler = (DataObjectHandlerInterface) context.getService(ref);
			try {
				if (handler != null && handler.canRead(out)) {
					handler.createObject(new File[] {out}, LocationHelper.getCenterPositionAsVector());
					return;
				}
			} finally {
				context.ungetService(ref);
			}
		}
	}
}
