// Stand-in for the select undo entry of the maker's point-cloud API bundle: a plain history entry.
package com.belteza.pointcloud_api;

public class SelectUndo {

	public SelectUndo() {
	}
}
