// Stand-in for the Belteza viewer's data handler interface, the service the plug-in registers.
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JMenuItem;

public interface DataObjectHandlerInterface {

	void createObject(File[] files, Vec4 selectedPosition);

	void createObjectWithProperties(File[] files, Vec4 selectedPosition, Object properties);

	DataObject createObjectDBNode(DBNode node);

	boolean canRead(File file);

	boolean supports(DataObject object);

	void cancelAddingDataObject();

	JMenuItem[] getContextualItems(ArrayList<DataObject> objects);

	void unload(DataObject object);

	boolean isWorldWindOnly();
}
