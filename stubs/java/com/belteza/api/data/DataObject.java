// Stand-in for the Belteza viewer's data object: the base of every object placed in the scene.
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.history.HistoryTracker;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public abstract class DataObject {

	public static final ArrayList<DataObject> selectedObjects = new ArrayList<>();

	protected BundleContext context;
	protected String name;
	protected final List<DBResource> resources = new ArrayList<>();
	public final PropertySheetPanel sheet = new PropertySheetPanel();
	protected Quaternion rotation = Quaternion.IDENTITY;
	protected Vec4 location = Vec4.ZERO;
	private final ImageIcon icon;

	private boolean notifySelectedPeers = true;
	private boolean historyTracking = false;
	private boolean enabled = true;
	private boolean clipSafe = false;
	private boolean correctForEarth = false;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

	public DataObject(BundleContext context, ImageIcon icon, boolean a, boolean b, boolean c, boolean d) {
		this.context = context;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		historySnapshot();
		this.name = name;
		firePropertyChanged();
	}

	@Override
	public String toString() {
		return name;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	public List<DBResource> getResources() {
		return resources;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public void firePropertyChanged() {
		changes.firePropertyChange(new PropertyChangeEvent(this, "properties", null, null));
		sheet.readFromObject(this);
	}

	public void updatePropertySheet() {
		sheet.readFromObject(this);
	}

	public void populateBeanInfo(BaseBeanInfo info) {
		info.addProperty("name");
		info.addProperty("enabled");
	}

	public Vec4 getLocationAsVec4() {
		return location;
	}

	public void setLocationAsVec4(Vec4 location) {
		historySnapshot();
		this.location = location;
	}

	public Quaternion getRotationQuaternion() {
		return rotation;
	}

	public void setRotationQuaternion(Quaternion rotation) {
		historySnapshot();
		this.rotation = rotation;
	}

	public void setMatrix(Matrix matrix) {
		historySnapshot();
		location = matrix.getTranslation();
		rotation = Quaternion.fromMatrix(matrix);
	}

	// Only the lead of the selection (the first selected, whose sheet is shown) passes its edits on, so a peer's
	// own setter does not pass them back.
	public boolean getNotifySelectedPeers() {
		return notifySelectedPeers && !selectedObjects.isEmpty() && selectedObjects.get(0) == this;
	}

	public void setNotifySelectedPeers(boolean notify) {
		notifySelectedPeers = notify;
	}

	public void enableHistoryTracking(boolean enable) {
		historyTracking = enable;
	}

	// While tracking, the object's current state goes to the history as a node.
	public void historySnapshot() {
		if (historyTracking) {
			HistoryTracker.addToHistory(toDBNode());
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		historySnapshot();
		this.enabled = enabled;
		firePropertyChanged();
	}

	public boolean getClipSafe() {
		return clipSafe;
	}

	public void setClipSafe(boolean clip) {
		clipSafe = clip;
	}

	public boolean getCorrectForEarth() {
		return correctForEarth;
	}

	public void setCorrectForEarth(boolean earth) {
		correctForEarth = earth;
	}

	public void resetProperties() {
		historySnapshot();
		rotation = Quaternion.IDENTITY;
		enabled = true;
		clipSafe = false;
	}

	protected void timeChanged() {
	}

	public boolean isSymbolicLink() {
		return !resources.isEmpty() && Files.isSymbolicLink(resources.get(0).getFile().toPath());
	}

	// Location blends linearly, rotation by slerp; enabled switches past half way.
	public void animate(DBNode from, DBNode to, double percentage) {
		Vec4 a = readLocation(from, location), b = readLocation(to, location);
		location = Vec4.mix3(percentage, a, b);
		rotation = Quaternion.slerp(percentage, readRotation(from, rotation), readRotation(to, rotation));
		if (percentage > 0.5 && to.getProperty("Enabled") != null) {
			enabled = Boolean.parseBoolean(to.getProperty("Enabled"));
		}
	}

	public DBNode toDBNode() {
		DBNode node = new DBNode();
		node.setTagID(getClass().getSimpleName());
		node.setProperty("Name", name);
		node.setProperty("LocationX", "" + location.x);
		node.setProperty("LocationY", "" + location.y);
		node.setProperty("LocationZ", "" + location.z);
		node.setProperty("RotationX", "" + rotation.getX());
		node.setProperty("RotationY", "" + rotation.getY());
		node.setProperty("RotationZ", "" + rotation.getZ());
		node.setProperty("RotationW", "" + rotation.getW());
		node.setProperty("Enabled", "" + enabled);
		node.setProperty("ClipSafe", "" + clipSafe);
		node.setProperty("CorrectForEarth", "" + correctForEarth);
		node.getResources().addAll(resources);
		return node;
	}

	public void fromDBNode(DBNode node) {
		if (node.getProperty("Name") != null) {
			name = node.getProperty("Name");
		}
		location = readLocation(node, location);
		rotation = readRotation(node, rotation);
		if (node.getProperty("Enabled") != null) {
			enabled = Boolean.parseBoolean(node.getProperty("Enabled"));
		}
		if (node.getProperty("ClipSafe") != null) {
			clipSafe = Boolean.parseBoolean(node.getProperty("ClipSafe"));
		}
		if (node.getProperty("CorrectForEarth") != null) {
			correctForEarth = Boolean.parseBoolean(node.getProperty("CorrectForEarth"));
		}
		resources.clear();
		resources.addAll(node.getResources());
	}

	public void close() {
		selectedObjects.remove(this);
	}

	private static double read(DBNode node, String key, double fallback) {
		String value = node.getProperty(key);
		return value == null ? fallback : Double.parseDouble(value);
	}

	private static Vec4 readLocation(DBNode node, Vec4 fallback) {
		return new Vec4(read(node, "LocationX", fallback.x), read(node, "LocationY", fallback.y), read(node, "LocationZ", fallback.z));
	}

	private static Quaternion readRotation(DBNode node, Quaternion fallback) {
		return new Quaternion(read(node, "RotationX", fallback.getX()), read(node, "RotationY", fallback.getY()),
				read(node, "RotationZ", fallback.getZ()), read(node, "RotationW", fallback.getW()));
	}
}
