/*
 * Supplies a resource bundle's key and label pairs: the parent's rows followed by 19 point-cloud
 * property rows. Most labels are translated from the PointCloud language file, and a few are fixed
 * text. The merged array is built on the first call and cached in a static volatile field. Every
 * later call, from any instance, gets that cached array.
 */
package com.belteza.pointcloud;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

public class PointCloudObjectRB extends DataObjectRB {

	/**
	 * Null means not built yet; volatile makes a thread that sees the array also see all of its
	 * filled rows.
	 */
	private static volatile Object[][] results = null;
	
	@Override
	protected Object[][] getContents() {
		
		// Two threads can both find null and both build; each builds its own complete array, and
		// the last assignment is kept.
		if(results == null) {
			
			// The labels, translated ones included, are fixed at this first call, and every later
			// call returns that same array.
			final Object[][] dataArray = super.getContents();
			
			// The 19 must match the number of rows added below. One more row needs this count
			// raised, or the array index goes out of bounds. The rows are filled in this local array,
			// which is shared only once it is complete.
			final Object[][] results = new Object[dataArray.length + 19][2];
			
			// Parent rows are copied first, cell by cell, keeping their positions; with 10 parent
			// rows, the new rows take indexes 10 to 28, for 29 rows in all.
			for (int i = 0; i < dataArray.length; i++) {
				for (int t = 0; t < dataArray[i].length; t++) {
					results[i][t] = dataArray[i][t];
				}
			}
			
			// Column 0 holds the key, and column 1 the label shown for it.
			results[dataArray.length][0] = "version";
			results[dataArray.length][1] = Language.getTranslatedText("PointCloud", "version");
			
			results[dataArray.length + 1][0] = "pointCount";
			results[dataArray.length + 1][1] = Language.getTranslatedText("PointCloud", "point_count");
			
			results[dataArray.length + 2][0] = "pointSize";
			results[dataArray.length + 2][1] = Language.getTranslatedText("PointCloud", "point_size");
			
			results[dataArray.length + 3][0] = "pointQuality";
			results[dataArray.length + 3][1] = Language.getTranslatedText("PointCloud", "point_quality");
			
			results[dataArray.length + 4][0] = "pointRatio";
			results[dataArray.length + 4][1] = Language.getTranslatedText("PointCloud", "point_ratio");
			
			results[dataArray.length + 5][0] = "scale";
			results[dataArray.length + 5][1] = Language.getTranslatedText("PointCloud", "scale");
			
			results[dataArray.length + 6][0] = "opacity";
			// This label is fixed text, not looked up in the language file, as are the labels for
			// whitePoint, epsg and masterRGB.
			results[dataArray.length + 6][1] = "X-Ray Sample";
			
			results[dataArray.length + 7][0] = "resolution";
			results[dataArray.length + 7][1] = Language.getTranslatedText("PointCloud", "resolution");
			
			results[dataArray.length + 8][0] = "range";
			results[dataArray.length + 8][1] = Language.getTranslatedText("PointCloud", "range");
			
			results[dataArray.length + 9][0] = "strength";
			// The label comes from the "opacity" entry though the key is "strength"; the key in
			// column 0 ties the row to a property.
			results[dataArray.length + 9][1] = Language.getTranslatedText("PointCloud", "opacity");
			
			results[dataArray.length + 10][0] = "whitePoint";
			results[dataArray.length + 10][1] = "White Point";
			
			results[dataArray.length + 11][0] = "renderGaussian";
			results[dataArray.length + 11][1] = Language.getTranslatedText("PointCloud", "gaussian");
			
			results[dataArray.length + 12][0] = "epsg";
			results[dataArray.length + 12][1] = "EPSG";
			
			results[dataArray.length + 13][0] = "colourMode";
			results[dataArray.length + 13][1] = Language.getTranslatedText("PointCloud", "colour");
			
			results[dataArray.length + 14][0] = "masterRGB";
			results[dataArray.length + 14][1] = "RGB";
			
			results[dataArray.length + 15][0] = "colourPropertiesEdit";
			results[dataArray.length + 15][1] = Language.getTranslatedText("PointCloud", "properties");
			
			results[dataArray.length + 16][0] = "colourRamp";
			results[dataArray.length + 16][1] = Language.getTranslatedText("PointCloud", "ramp");
			
			results[dataArray.length + 17][0] = "renderLAS";
			results[dataArray.length + 17][1] = Language.getTranslatedText("PointCloud", "class");
			
			results[dataArray.length + 18][0] = "server";
			results[dataArray.length + 18][1] = Language.getTranslatedText("PointCloud", "server");
			
			// The array is published only once every row is filled; the local of the same name
			// shadows the field, so the field needs the class name.
			PointCloudObjectRB.results = results;
		}

		// Callers all share this array, so a change to it would reach every later caller.
		return results;
	}

}
