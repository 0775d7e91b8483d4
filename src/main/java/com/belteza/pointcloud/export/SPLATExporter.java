/*
 * Writes Gaussian-splat point clouds in one of two ways: as a binary little-endian PLY written
 * here, or, when spz is set, as one float array handed to the native SaveSplat. The public
 * writeData chooses the output files, either one merged file named after the first cloud or one
 * file per cloud, and counts points from Gaussian clouds only. The private writeData then fetches
 * each node through the inherited writeBatch and reads the points it leaves. The progress bar
 * advances one step every limit points through the shared count field.
 */
package com.belteza.pointcloud.export;

import com.sun.jna.WString;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_api.KPoint;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

public class SPLATExporter extends PointExporter {

	private boolean spz = false;
	
	public SPLATExporter(List<PointCloudObject> pointClouds, boolean spz) {

		super();

		this.pointClouds = pointClouds;
		this.spz = spz;
		
		count = 0;
		
	}
	
	/**
	 * Counts the points since the last progress step; both output branches share it, and it is not
	 * reset between files.
	 */
	int count = 0;
	
	private void writeData(File outputFile, List<PointCloudObject> pClouds, int totalPoints) {
		
		if (!spz) {
			
			try {
			
				// Holds one PLY row of 62 floats: 3 position, 3 normal, 3 f_dc, 45 f_rest, 1
				// opacity, 3 scale and 4 rot, so 62 × 4 = 248 bytes; the buffer is reused and
				// written in full for every point.
				ByteBuffer bb = ByteBuffer.allocate(248);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				
				try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)))) {
					
				
					dos.write("ply\n".getBytes());
					
					dos.write("format binary_little_endian 1.0\n".getBytes());
				
					// The vertex count must match the number of rows written below, which is why
					// callers pass only the Gaussian point total.
					dos.write(("element vertex "+totalPoints+"\n").getBytes());
					dos.write("property float x\n".getBytes());
					dos.write("property float y\n".getBytes());
					dos.write("property float z\n".getBytes());
		
					dos.write("property float nx\n".getBytes());
					dos.write("property float ny\n".getBytes());
					dos.write("property float nz\n".getBytes());
					
					dos.write("property float f_dc_0\n".getBytes());
					dos.write("property float f_dc_1\n".getBytes());
					dos.write("property float f_dc_2\n".getBytes());
					
					for (int i = 0; i < 45; i++) {
						dos.write(("property float f_rest_"+i+"\n").getBytes());
					}
					
					dos.write("property float opacity\n".getBytes());
		
					dos.write("property float scale_0\n".getBytes());
					dos.write("property float scale_1\n".getBytes());
					dos.write("property float scale_2\n".getBytes());
		
					dos.write("property float rot_0\n".getBytes());
					dos.write("property float rot_1\n".getBytes());
					dos.write("property float rot_2\n".getBytes());
					dos.write("property float rot_3\n".getBytes());
					
					dos.write("end_header\n".getBytes());
					
					for (PointCloudObject pco : pClouds) {
						
						// Only Gaussian clouds are exported. Others add no rows.
						if (pco.isGaussian()) {
							
							for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
								
								if (!isFinished()) {
									
									writeBatch(pco, i);
									
									for (KPoint point : points) {
										
										bb.clear();
										
										// As mapped here, point.gaussian holds 59 floats: 0–2
										// position, 3–5 f_dc, 6 opacity, 7–9 scale, 10–13 rotation
										// and 14–58 the f_rest values.
										bb.putFloat(point.gaussian[0]);
										bb.putFloat(point.gaussian[1]);
										bb.putFloat(point.gaussian[2]);
										
										bb.putFloat(0.0f);
										bb.putFloat(0.0f);
										bb.putFloat(0.0f);
										
										bb.putFloat(point.gaussian[3]);
										bb.putFloat(point.gaussian[4]);
										bb.putFloat(point.gaussian[5]);
										
										// The source interleaves the rest coefficients by channel
										// at 14 + j*3 + c, but the PLY lists all 15 of channel 0,
										// then channel 1, then channel 2; coefficient j = 2 of
										// channel 1 is read from 14 + 6 + 1 = 21.
										for (int j = 0; j < 15; j++) bb.putFloat(point.gaussian[14 + j*3]);
										for (int j = 0; j < 15; j++) bb.putFloat(point.gaussian[14 + j*3 + 1]);
										for (int j = 0; j < 15; j++) bb.putFloat(point.gaussian[14 + j*3 + 2]);
										
										bb.putFloat(point.gaussian[6]);
										
										bb.putFloat(point.gaussian[7]);
										bb.putFloat(point.gaussian[8]);
										bb.putFloat(point.gaussian[9]);
										
										// Index 13 becomes rot_0 and indices 10–12 follow, which
										// reorders the stored rotation for the PLY layout.
										bb.putFloat(point.gaussian[13]);
										bb.putFloat(point.gaussian[10]);
										bb.putFloat(point.gaussian[11]);
										bb.putFloat(point.gaussian[12]);
										
										dos.write(bb.array());
										
										count++;
										
										if (count == limit) {
											LayoutHelper.incrementProgressBar();
											count = 0;
										}
											
										
									}
									
								}
								
							}
							
						}
						
					}
					
					
				}
				
				
			} catch (Exception e) {
				
				e.printStackTrace();
				showError(e);
				
			}
		
		} else {
		
			// Each point takes 59 floats at offset pos*59, so the array is sized from the same
			// Gaussian-only total the caller computed.
			float[] gaussianArray = new float[totalPoints*59];
			int pos = 0;
			
			for (PointCloudObject pco : pClouds) {
				
				if (pco.isGaussian()) {
					
					for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
						
						if (!isFinished()) {
							
							writeBatch(pco, i);
							
							for (KPoint point : points) {
								
								System.arraycopy(point.gaussian, 0, gaussianArray, pos*59, 59);
								pos++;
								
								count++;
								
								if (count == limit) {
									LayoutHelper.incrementProgressBar();
									count = 0;
								}
									
								
							}
							
						}
						
					}
					
				}
				
			}
			
		
			// The whole array, the point count and the spz flag go to the native writer in a
			// single call, after every node has been copied.
			XStreamEngineBridge.INSTANCE.SaveSplat(new WString(outputFile.toString()), gaussianArray, totalPoints, spz);
	
		}
		
	}
	
	protected void writeData(File outputFolder) {
		
		try {
		
			String extension = ".ply";
		
			if (spz) extension = ".spz";
			
			if(mergeFiles) {
				
				File outputFile = new File(outputFolder.getAbsolutePath()+"/"+pointClouds.get(0).getName()+extension);
				
				int totalPoints = 0;
				
				// Only Gaussian clouds add rows, so only they are counted.
				for(PointCloudObject pco : pointClouds) {
					
					if (pco.isGaussian()) totalPoints += pco.getPointCount();
					
				}
				
				writeData(outputFile, pointClouds, totalPoints);
				
			} else {
				
				for(PointCloudObject pco : pointClouds) {
				
					File outputFile = new File(outputFolder.getAbsolutePath()+"/"+pco.getName()+extension);
					
					List<PointCloudObject> pCloud = new ArrayList<PointCloudObject>();
					pCloud.add(pco);
					
					// The cast narrows the point count to int. A cloud that is not Gaussian adds no rows.
					writeData(outputFile, pCloud, pco.isGaussian() ? (int)pco.getPointCount() : 0);
					
				}
				
			}
			
		} finally {

			// Runs even when writing throws, so the process is always stopped and removed from the
			// long-running list.
			stop();
			
			LongRunningProcesses.removeLongRunningProcess(this);
			
		}
		
	}
	
	public void run() {
		
		// The chooser picks only a folder; the file names and the extension are built in
		// writeData.
		fileChooser = new BeltezaFileChooser(".spz;.ply", this.getClass());
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		super.run();
		
	}
	
}
