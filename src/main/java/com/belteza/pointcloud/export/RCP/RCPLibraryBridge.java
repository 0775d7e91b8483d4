/*
 * Loads the native RCP library through JNA when the class initialises, exposing one shared
 * instance.
 */
package com.belteza.pointcloud.export.RCP;

import com.sun.jna.Native;

public class RCPLibraryBridge {
	public static RCPLibraryIf INSTANCE = Native.loadLibrary("lib/rcp/RCPLibrary",RCPLibraryIf.class);}
