// Stand-in for the maker's converter bundle: what a conversion writes and how.
package com.belteza.pointcloud_generator;

public class ProcessDetails {

	public boolean combine;
	public String outputName;
	public int compressionMode;
}
