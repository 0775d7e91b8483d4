/*
 * Exports point clouds through the native RCP library. writeData opens a file with saveFile,
 * passes every node of each cloud through writeBatch, and closes the file with endSave. writeBatch
 * packs the points into flat arrays for writePoints. With mergeFiles set, all clouds go into one
 * file named after the first cloud; otherwise each cloud gets its own file and its own
 * progress-bar run.
 */
package com.belteza.pointcloud.export;

import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud.export.RCP.RCPLibraryBridge;
import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

public class RCPExporter extends PointExporter {

	/**
	 * Counts the points written since the last progress step; the count carries across nodes and
	 * clouds.
	 */
	private int count = 0;
	
	public RCPExporter(List<PointCloudObject> pointClouds) {

		super();

		this.pointClouds = pointClouds;		
		
		count = 0;
		
		for(PointCloudObject pco : pointClouds) {
			
			System.out.println("NodesRCP: "+XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()));
			
		}
	}
	
	protected void writeData(File outputFolder) {
		
		if(mergeFiles) {
			
			long totalPoints = 0;
			
			for(PointCloudObject pco : pointClouds) {
				
				totalPoints += pco.getPointCount();
				
			}
			
			// The total is summed over all clouds, so the merged file is declared with the
			// combined point count; a backslash is appended to the folder path as the separator
			// passed to the library.
			RCPLibraryBridge.INSTANCE.saveFile(outputFolder.getAbsolutePath()+"\\", pointClouds.get(0).getName(), totalPoints);
			
			for(PointCloudObject pco : pointClouds) {
			
				// Once isFinished is true the loop still runs to the node count but writes nothing
				// more, and endSave still closes the file.
				for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
					
					if (!isFinished()) writeBatch(pco, i);
					
				}
				
			}
			
			LayoutHelper.setupProgressBar("", -1);
			RCPLibraryBridge.INSTANCE.endSave();
			
		} else {
			
			for(PointCloudObject pco : pointClouds) {
				
				LayoutHelper.setupProgressBar("Exporting Point Cloud(s)", 100);
				
				RCPLibraryBridge.INSTANCE.saveFile(outputFolder.getAbsolutePath()+"\\", pco.getName(), pco.getPointCount());
				
				for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
					
					if (!isFinished()) writeBatch(pco, i);
					
				}
				
				LayoutHelper.setupProgressBar("", -1);
				RCPLibraryBridge.INSTANCE.endSave();
				
			}
			
		}
		
	}
	
	protected void writeBatch(PointCloudObject pco, int nodeNumber) {
		
		super.writeBatch(pco, nodeNumber);
		
		if (points.size() > 0) {
			
			// Each point takes three doubles (x, y, z) and five bytes (r, g, b, intensity,
			// classification); 4 points give 12 doubles and 20 bytes.
			double[] coordinates = new double[points.size()*3];
			byte[] pointColours = new byte[points.size()*5];
			
			int i = 0;
			
			for (KPoint point : points) {
				
				coordinates[i*3 + 0] = point.x;
				coordinates[i*3 + 1] = point.y;
				coordinates[i*3 + 2] = point.z;
				
				pointColours[i*5 + 0] = point.r;
				pointColours[i*5 + 1] = point.g;
				pointColours[i*5 + 2] = point.b;
				pointColours[i*5 + 3] = point.intensity;
				pointColours[i*5 + 4] = point.classification;
				
				i++;
				count++;
				
				if (count == limit)	{ 
					count = 0;
					LayoutHelper.incrementProgressBar();
				}
				
			}
			
			RCPLibraryBridge.INSTANCE.writePoints(coordinates, pointColours, points.size());
			
		}
		
	}
	
	public void run() {
		
		fileChooser = new BeltezaFileChooser(".rcp", this.getClass());
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		super.run();
		
	}
	
}
