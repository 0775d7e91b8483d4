/*
 * JNA mapping for the native Livox scanner's start, stop and point-fetch calls.
 */
package com.belteza.pointcloud.livox;

import com.sun.jna.Library;

public interface LivoxInterface extends Library 
{
	public int StartScanner();
	public int StopScanner();
	public int GetScannedPoints(int[] Points,int max);
}
