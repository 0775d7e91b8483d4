// Stand-in for the Belteza viewer's data handler base: keeps the objects a handler created.
package com.belteza.api.data;

import com.belteza.api.ui.BeltezaFileChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public abstract class DataObjectHandler implements DataObjectHandlerInterface {

	protected BundleContext context;
	protected String name, englishName;
	protected ImageIcon icon;
	protected BeltezaFileChooser fileChooser;
	protected boolean requiresFile;
	protected final Map<DataObject, ServiceRegistration> objects = new ConcurrentHashMap<>();
	protected static final ArrayList<DataObject> selectedObjects = DataObject.selectedObjects;

	public DataObjectHandler(BundleContext context) {
		this.context = context;
	}

	public void open() {
	}

	// Unloads whatever objects are still held.
	public void close() {
		for (DataObject object : objects.keySet()) {
			unload(object);
		}
	}

	@Override
	public void unload(DataObject object) {
		ServiceRegistration registration = objects.remove(object);
		if (registration != null) {
			try {
				registration.unregister();
			} catch (IllegalStateException alreadyGone) {
			}
		}
		object.close();
	}

	@Override
	public boolean canRead(File file) {
		return fileChooser != null && fileChooser.accept(file);
	}

	@Override
	public void cancelAddingDataObject() {
	}

	@Override
	public JMenuItem[] getContextualItems(ArrayList<DataObject> objects) {
		return new JMenuItem[0];
	}

	public String getName() {
		return name;
	}

	public ImageIcon getIcon() {
		return icon;
	}
}
