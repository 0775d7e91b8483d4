/*
 * Loads the native Livox scanner library through JNA when the class initialises, as one shared
 * instance.
 */
package com.belteza.pointcloud.livox;

import com.sun.jna.Native;

public class LivoxBridge 
{
	public static LivoxInterface INSTANCE = Native.loadLibrary(getNative(), LivoxInterface.class);

	private static String getNative()
	{
		return "lib/belteza/Livox";
	}
}
