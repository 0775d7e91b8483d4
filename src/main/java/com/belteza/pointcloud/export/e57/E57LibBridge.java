/*
 * Loads the native E57 library through JNA when the class initialises, choosing the Windows build
 * on Windows and the dylib on every other system.
 */
package com.belteza.pointcloud.export.e57;

import com.sun.jna.Native;
import com.belteza.api.Api;

public class E57LibBridge
{
	public static E57LibIf INSTANCE = Native.loadLibrary(getNative(), E57LibIf.class);

	private static String getNative()
	{
		if (!Api.isWindowsOS())
		{
			return "lib/e57/libE57Java.dylib";
		}
		else
		{
			return "lib/e57/e57Java_x64";
		}
	}
}
