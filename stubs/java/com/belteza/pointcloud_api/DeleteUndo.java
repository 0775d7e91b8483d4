// Stand-in for the delete undo entry of the maker's point-cloud API bundle: a plain history entry.
package com.belteza.pointcloud_api;

public class DeleteUndo {

	public DeleteUndo() {
	}
}
