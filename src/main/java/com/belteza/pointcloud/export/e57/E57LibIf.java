package com.belteza.pointcloud.export.e57;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Buffers returned by getPointData are allocated inside the native library, so they must go back
 * through freeMemory.
 */
public interface E57LibIf extends Library
{
//open a e57 file and return number of points
	public long openFile(String fileName);
//get all the data form the e57 file
	public int getPointData(PointerByReference xData,
							PointerByReference yData,
							PointerByReference zData,
							PointerByReference colData,
							PointerByReference intData);
//needed to clean up memory allocated in e57lib
	public void freeMemory(Pointer xData,
							Pointer yData,
							Pointer zData,
							Pointer colData,
							Pointer intData);
//close the file
	public void closeFile();
	public void openWriter(String fileName, long length, double x, double y, double z);
	/**
	 * dataLength is passed separately because native code cannot see the buffer sizes.
	 */
	public void writeData(int dataLength, Pointer data, Pointer colData);
	public void closeWriter();
}
