/*
 * Declares the JNA mapping for the native RCP export calls, which JNA binds to library functions
 * by method name.
 */
package com.belteza.pointcloud.export.RCP;

import com.sun.jna.Library;

public interface RCPLibraryIf extends Library {

	public void saveFile(String projectPath, String newFilePath, long length);
	public void writePoints(double p[], byte c[], int length);
	public void endSave();
}
