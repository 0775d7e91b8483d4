/*
 * Wraps one point cloud held by a native engine, identified by an integer handle (uid) from
 * XStreamEngineBridge, as an editable scene object. The constructors load the cloud from a local
 * file or a remote name, then setup binds the property sheet and the colour listeners. Most
 * setters store their field, forward the value to other selected point clouds, and call
 * setEngineProperties, which pushes every rendering parameter and the transform to the engine.
 * animate blends two saved DBNode states, and toDBNode and fromDBNode write and read the same
 * property keys. Nested classes supply property-sheet metadata, editors and table renderers.
 */
package com.belteza.pointcloud;

import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;
import com.l2fprod.common.demo.BeanBinder;
import com.sun.jna.WString;
import com.belteza.api.ImageUtils;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.video.VideoSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.api.xstreamengine.XStreamEngineIf;
import com.belteza.pointcloud_api.DeleteUndo;
import com.belteza.pointcloud_api.PaintUndo;
import com.belteza.pointcloud_api.SelectUndo;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.osgi.framework.BundleContext;

public class PointCloudObject extends DataObject {

	protected BeltezaFileChooser fileChooser = new BeltezaFileChooser("", this.getClass());
	protected int mdx, mdy;

	/**
	 * There are two independent adjustment sets: rgbProperties is used when the engine colour code
	 * is 1, and intensityProperties when it is 0 or 2. Both are saved, loaded and animated
	 * separately.
	 */
	private final ColourProperties rgbProperties = new ColourProperties();
	private final ColourProperties intensityProperties = new ColourProperties();
	private float pointSize = 2;
	private boolean showArcBall = false;

	/**
	 * These are the only two strings ColourEditor returns for colourMode. ColourListRenderer
	 * lowercases them to get its translation keys.
	 */
	public static final String COLOUR = "COLOUR", INTENSITY = "INTENSITY";

	private String colourMode = INTENSITY;

	private boolean renderGaussian = true;

	/**
	 * setPointRatio clamps this to 0.01..100.
	 */
	private double pointRatio = 5;
	/**
	 * setOpacity clamps this to 0..50. fromDBNode forces it to 0 for files saved with an older
	 * version number than toDBNode writes.
	 */
	private int opacity = 0;

	private float range = 250;
	/**
	 * strength and whitePoint are clamped to 0..1 by their setters, but animate and fromDBNode
	 * assign them directly.
	 */
	private double strength = 0.25;
	private double whitePoint = 0.5;
	private float resolution = 0;
	
	/**
	 * timeChanged reads and advances this; nothing else in this class reads it.
	 */
	private long previousTime = System.currentTimeMillis();
	private boolean colourRamp = false;
	private boolean masked = false;
	/**
	 * One of PointCloudTool.PointColour's modes: MIXED_MODE follows colourMode, COLOUR_MODE forces
	 * RGB and INTENSITY_MODE forces intensity.
	 */
	private int colourOveride = PointCloudTool.PointColour.MIXED_MODE;
	/**
	 * setPointQuality clamps this to 0..500. Video mode sends the larger of this value and
	 * VideoSettings.pointQuality.
	 */
	private int pointQuality = 100;
	/**
	 * While picked, and outside video mode, the engine receives three times pointSize: a size of 2
	 * is drawn as 6.
	 */
	private boolean picked = false;
	private boolean renderColour = false;

	/**
	 * The default is black with alpha 0. Every component is sent to the engine divided by 255, so
	 * it arrives in 0..1.
	 */
	private Color masterRGB = new Color(0, 0, 0, 0);
	private boolean renderLAS = false;
	/**
	 * This is set only for network clouds. A name that fails to parse as a URL leaves it null.
	 */
	private URL server;
	/**
	 * currentIconType starts at -1, which no computed iconType equals, so the first getIcon call
	 * always loads an image.
	 */
	private short currentIconType = -1;
	private short iconType = 0;
	private ImageIcon ii;
	/**
	 * A value of -1 means no cloud is loaded. It is checked after each load call, and close resets
	 * it to -1.
	 */
	private int uid = -1;

	private static final XStreamEngineIf XEngine = XStreamEngineBridge.INSTANCE;
	private boolean network = false;

	private double scale = 1;
	/**
	 * This is true only when the engine reports one of three specific version codes. getIcon uses
	 * it to choose the gaussian icon for local clouds.
	 */
	public boolean isGaussian() {
		return getVersion() == 200 || getVersion() == 21 || getVersion() == 31;
	}
	
	/**
	 * Opens a local cloud file. When file is null or the engine returns -1, the object still goes
	 * through setup but has no resources and no loaded cloud.
	 */
	public PointCloudObject(BundleContext context, String name, DBResource file) {
		super(context, new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/pointcloud.png")), true, true, true, true);
		this.name = name;
		if (file != null) {
			// The second argument to loadPointCloudFile is passed as true here and in fromDBNode.
			uid = XEngine.loadPointCloudFile(new WString(file.getFile().getAbsolutePath()), true);
			System.out.println(file.getFile().getAbsolutePath() + " " + uid);
			if (uid != -1) {
				// The header is refreshed and the file recorded only after a successful load.
				// Earth correction is enabled only when PointCloudUtils reports that the cloud is
				// not geo-referenced.
				refreshHeader();
				resources.clear();
				resources.add(file);
				this.setCorrectForEarth(!PointCloudUtils.isGeoReferenced(this));
			}
		}
		// setup ends by moving the location to the cloud's centre, which already pushes the first
		// set of properties to the engine.
		setup();
	}

	/**
	 * Opens a remote cloud. The server field keeps a full URL for display and saving, while the
	 * engine is given the name exactly as passed.
	 */
	public PointCloudObject(BundleContext context, String ZappchaName) {
		super(context, new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/pointcloudnet.png")), true, true, true, true);
		name = ZappchaName;
		try {
			if (ZappchaName.toLowerCase().startsWith("https://")) {
				server = new URL(ZappchaName);
			} else {
				server = new URL("https://www.cloudhost.example/" + ZappchaName);
			}
		} catch (Exception exception) {
		}
		network = true;
		// The engine result is checked for -1 before the header is refreshed. getIcon later shows
		// the error icon for a network cloud whose uid is -1.
		uid = XStreamEngineBridge.INSTANCE.loadPointCloudURL(new WString(ZappchaName));
		if (uid != -1) {
			refreshHeader();
		}
		setup();
	}

	public int getUID() {
		return uid;
	}

	public boolean getRenderGaussian() {
		return renderGaussian;
	}

	public void setRenderGaussian(boolean gaussian) {
		// historySnapshot runs before the field is assigned, so whatever it captures holds the
		// previous value.
		historySnapshot();
		renderGaussian = gaussian;
		// The peer pattern, repeated in most setters, forwards the new value to every other
		// PointCloudObject in selectedObjects, each through its own setter.
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setRenderGaussian(renderGaussian);
					}
				}
			}
		}
		setEngineProperties(true);
		firePropertyChanged();
	}
	@Override
	public void setCorrectForEarth(boolean earth) {
		super.setCorrectForEarth(earth);
		setEngineProperties(true);
	}

	@Override
	public void resetProperties() {
		super.resetProperties();
		pointSize = 1;
		pointQuality = 30;
		pointRatio = 5;
		opacity = 0;
		firePropertyChanged();
		setEngineProperties(true);
	}
	
	public Color getMasterRGB() {
		return masterRGB;
	}

	public void setMasterRGB(Color value) {
		masterRGB = value;
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setMasterRGB(value);
					}
				}
			}
		}
		setEngineProperties(true);
		firePropertyChanged();
	}

	/**
	 * Sends the full state to the engine in one call: enabled flag, colour code, adjustment set,
	 * size, quality, ratio, opacity, clipping and filter values, master colour, then the transform
	 * and scale. redraw=false lets animate and setPicked skip the forced repaint.
	 */
	public void setEngineProperties(boolean redraw) {
		XEngine.setEnabled(uid, isEnabled());
		int colour = 0;

		// The colour code is 0 for intensity, 1 for RGB and 2 for a ramp over intensity. The
		// override replaces colourMode unless it is MIXED_MODE.
		if (colourMode.equals(COLOUR)) {
			// colour rgb
			colour = 1;
		}
				
		if (colourOveride == PointCloudTool.PointColour.COLOUR_MODE) {
			colour = 1;
		} else if (colourOveride == PointCloudTool.PointColour.INTENSITY_MODE) {
			colour = 0;
		}
				
		// A ramp applies only to intensity. For example, colourMode COLOUR with override
		// INTENSITY_MODE and colourRamp true gives 1, then 0, then 2.
		if (colourRamp && colour == 0) {
			colour = 2;
		}


		// The adjustment set must match the colour code. Codes 0 and 2 both use
		// intensityProperties.
		ColourProperties p = rgbProperties;
		if (colour == 0 || colour == 2) {
			p = intensityProperties;
		}

		// Video mode multiplies size and ratio by the VideoSettings factors and ignores picked.
		// The size is truncated to int, so pointSize 2 with a 1.5 multiplier sends 3.
		if (VideoSettings.enabled) {
			int maxQual = (int) Math.max(pointQuality, VideoSettings.pointQuality);
			XEngine.setPointCloudProperties(uid, maxQual, (int)(VideoSettings.pointSizeMultiplier * pointSize) , (float)pointRatio * (float)VideoSettings.pointRatioMultiplier, colour,
					RenderSettings.isOrtho() ? false : RenderSettings.SMOOTHING, p.r, p.g, p.b, p.brightness, p.contrast, opacity, renderLAS, this.getClipSafe(), range, (float) strength, (float)whitePoint, resolution, renderGaussian, masterRGB.getRed() / 255f, masterRGB.getGreen() / 255f, masterRGB.getBlue() / 255f, masterRGB.getAlpha() / 255f);
		} else {
			// Orthographic rendering always disables smoothing. Otherwise RenderSettings.SMOOTHING
			// is passed through.
			XEngine.setPointCloudProperties(uid, pointQuality, picked ? pointSize * 3 : pointSize , (float)pointRatio, colour,
					RenderSettings.isOrtho() ? false : RenderSettings.SMOOTHING, p.r, p.g, p.b, p.brightness, p.contrast, opacity, renderLAS, this.getClipSafe(), range, (float) strength, (float)whitePoint, resolution, renderGaussian, masterRGB.getRed() / 255f, masterRGB.getGreen() / 255f, masterRGB.getBlue() / 255f, masterRGB.getAlpha() / 255f);
		}

		// m0 times m1 reduces to a translation to location, so m moves the bounding-box centre to
		// the origin, rotates about it, and then translates it to location. With the centre at
		// (10,0,0) and location (10,0,0), the cloud rotates in place.
		Matrix m0 = Matrix.fromTranslation(getOriginAsVec4());
		Matrix m1 = Matrix.fromTranslation(getLocationAsVec4().subtract3(getOriginAsVec4()));
		Matrix m2 = Matrix.fromQuaternion(getRotationQuaternion());
		Matrix m = m0.multiply(m1).multiply(m2).multiply(m0.getInverse());
		double[] position = new double[16];
		// The matrix is flattened into 16 doubles; the final false argument is the column-major
		// flag of Matrix.toArray.
		m.toArray(position, 0, false);
		XEngine.setPointCloudPosition(uid, position);
		XEngine.setScale(uid, scale);
		if (redraw)
			LayoutHelper.forceRedraw();
	}

	@Override
	public void setMatrix(Matrix matrix) {
		super.setMatrix(matrix);
		setEngineProperties(true);
	}

	@Override
	public void animate(DBNode from, DBNode to, double percentage) {
		super.animate(from, to, percentage);

		float fromV, toV;

		// Every key read here must be present in both nodes, because Float.parseFloat rejects
		// null. toDBNode writes all of these keys.
		fromV = Float.parseFloat(from.getProperty("BrightnessColour"));
		toV = Float.parseFloat(to.getProperty("BrightnessColour"));
		rgbProperties.setBrightness((float) (fromV + (toV - fromV) * percentage));
		fromV = Float.parseFloat(from.getProperty("ContrastColour"));
		toV = Float.parseFloat(to.getProperty("ContrastColour"));
		rgbProperties.setContrast((float) (fromV + (toV - fromV) * percentage));
		fromV = Float.parseFloat(from.getProperty("RedColour"));
		toV = Float.parseFloat(to.getProperty("RedColour"));
		rgbProperties.setR((float) (fromV + (toV - fromV) * percentage));
		fromV = Float.parseFloat(from.getProperty("GreenColour"));
		toV = Float.parseFloat(to.getProperty("GreenColour"));
		rgbProperties.setG((float) (fromV + (toV - fromV) * percentage));
		fromV = Float.parseFloat(from.getProperty("BlueColour"));
		toV = Float.parseFloat(to.getProperty("BlueColour"));
		rgbProperties.setB((float) (fromV + (toV - fromV) * percentage));

		fromV = Float.parseFloat(from.getProperty("BrightnessIntensity"));
		toV = Float.parseFloat(to.getProperty("BrightnessIntensity"));
		intensityProperties.setBrightness((float) (fromV + (toV - fromV) * percentage));
		fromV = Float.parseFloat(from.getProperty("ContrastIntensity"));
		toV = Float.parseFloat(to.getProperty("ContrastIntensity"));
		intensityProperties.setContrast((float) (fromV + (toV - fromV) * percentage));
		fromV = Float.parseFloat(from.getProperty("RedIntensity"));
		toV = Float.parseFloat(to.getProperty("RedIntensity"));
		intensityProperties.setR((float) (fromV + (toV - fromV) * percentage));
		fromV = Float.parseFloat(from.getProperty("GreenIntensity"));
		toV = Float.parseFloat(to.getProperty("GreenIntensity"));
		intensityProperties.setG((float) (fromV + (toV - fromV) * percentage));
		fromV = Float.parseFloat(from.getProperty("BlueIntensity"));
		toV = Float.parseFloat(to.getProperty("BlueIntensity"));
		intensityProperties.setB((float) (fromV + (toV - fromV) * percentage));

		fromV = Float.parseFloat(from.getProperty("PointSize"));
		toV = Float.parseFloat(to.getProperty("PointSize"));
		pointSize = (float) (fromV + (toV - fromV) * percentage);
		fromV = Float.parseFloat(from.getProperty("PointRatio"));
		toV = Float.parseFloat(to.getProperty("PointRatio"));
		pointRatio = (float) (fromV + (toV - fromV) * percentage);
		fromV = Float.parseFloat(from.getProperty("PointQuality"));
		toV = Float.parseFloat(to.getProperty("PointQuality"));
		pointQuality = (int) (fromV + (toV - fromV) * percentage);

		fromV = Float.parseFloat(from.getProperty("Scale"));
		toV = Float.parseFloat(to.getProperty("Scale"));
		scale = (float) (fromV + (toV - fromV) * percentage);

		fromV = Float.parseFloat(from.getProperty("Resolution"));
		toV = Float.parseFloat(to.getProperty("Resolution"));
		resolution = (float) (fromV + (toV - fromV) * percentage);
		fromV = Float.parseFloat(from.getProperty("Range"));
		toV = Float.parseFloat(to.getProperty("Range"));
		range = (float) (fromV + (toV - fromV) * percentage);
		fromV = Float.parseFloat(from.getProperty("Strength"));
		toV = Float.parseFloat(to.getProperty("Strength"));
		strength = (float) (fromV + (toV - fromV) * percentage);
		fromV = Float.parseFloat(from.getProperty("WhitePoint"));
		toV = Float.parseFloat(to.getProperty("WhitePoint"));
		whitePoint = (float) (fromV + (toV - fromV) * percentage);
		
		// Colours are blended per channel, including alpha. From (0,0,0,0) to (200,100,50,255) at
		// 0.5 gives (100,50,25,127). A missing or unparsable MasterRGB leaves masterRGB unchanged.
		try {
			Color fromColor = new Color(Integer.parseInt(from.getProperty("MasterRGB")), true);
			Color toColor = new Color(Integer.parseInt(to.getProperty("MasterRGB")), true);
			float fP = (float) (1.0 - percentage);
			float r = fromColor.getRed() * fP;
			r += toColor.getRed() * percentage;
			float g = fromColor.getGreen() * fP;
			g += toColor.getGreen() * percentage;
			float b = fromColor.getBlue() * fP;
			b += toColor.getBlue() * percentage;
			float a = fromColor.getAlpha() * fP;
			a += toColor.getAlpha() * percentage;
			masterRGB = new Color((int) r, (int) g, (int) b, (int) a);
		} catch (Exception e) {
		}

		// Booleans, opacity and the mode cannot be blended, so they switch to the target state
		// once the blend passes halfway.
		if (percentage > 0.5) {
			colourRamp = Boolean.valueOf(to.getProperty("ColourRamp"));
			renderLAS = Boolean.valueOf(to.getProperty("LAS"));
			colourMode = to.getProperty("ColourMode");
			opacity = Integer.valueOf(to.getProperty("Opacity"));
			renderGaussian = Boolean.valueOf(to.getProperty("RenderGaussian"));
		}
		// No forced redraw is requested here.
		setEngineProperties(false);


		// The static refresh lets an open colour editor show the interpolated values.
		ColourPropertiesEditor.refresh();
	}
	@Override
	public ImageIcon getIcon() {
		// get icon type and if different to current, refresh
		iconType = 0;
		if (network) {
			iconType = 2;
			if (uid == -1) {
				iconType = 4;
			} else if (XStreamEngineBridge.INSTANCE.isProtected(getUID())) {
				iconType = 3;
			}
		} else {
			// its local, lets check if it protected
			if (XStreamEngineBridge.INSTANCE.isProtected(getUID())) {
				iconType = 1;
			} else {
				if (isGaussian()) iconType = 5; else iconType = 0;
			}
		}
		if (iconType != currentIconType) {
			currentIconType = iconType;
			switch (iconType) {
			case 0:
				ii = new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/pointcloud.png"));
				break;
			case 1:
				ii = new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/pointcloud_lock.png"));
				break;
			case 2:
				ii = new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/pointcloudnet.png"));
				break;
			case 3:
				ii = new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/pointcloudnet_lock.png"));
				break;
			case 4:
				ii = new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/pointclouderror.png"));
				break;
			case 5:
				ii = new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/gaussian.png"));
				break;
			}
			
			// The shortcut overlay is applied only when a new image has just been loaded, so a
			// cached icon is not overlaid twice.
			if(isSymbolicLink()) {
				ImageUtils.createShortcut(ii);				
			}
		}

		return ii;
	}

	/**
	 * Returns the stored URL text for network clouds and the literal "Local File" otherwise.
	 * setServer ignores its argument.
	 */
	public String getServer() {
		if (isNetwork()) {
			return server.toString();
		}
		return "Local File";
	}

	public void setServer(String server) {

	}

	public boolean isNetwork() {
		return network;
	}

	private void setup() {
		// Binds this object to the property sheet using the descriptors built by
		// PointCloudBeanInfo.
		new BeanBinder(this, sheet, new PointCloudBeanInfo());
		rgbProperties.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Changes made while RenderSettings.animating is set, as in animate, are not
				// routed through updateColourProperties, so they take no history snapshot and are
				// not copied to peers.
				if (!RenderSettings.animating) {
					updateColourProperties(rgbProperties);
				}
			}
		});

		intensityProperties.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (!RenderSettings.animating) {
					updateColourProperties(intensityProperties);
				}
			}
		});

		// Placing the location at the bounding-box centre makes the translation in
		// setEngineProperties cancel out, so the cloud starts at its own coordinates.
		setLocationAsVec4(getOriginAsVec4());
	}

	public static String getXMLTag() {
		return "Point Cloud";
	}

	@Override
	public PointCloudObject clone() {
		try {
			return new PointCloudObject(context, name, resources.get(0));
		} catch (Exception exception) {
		}
		return null;
	}

	/**
	 * The engine is updated only when the flag actually changes, and no forced redraw is
	 * requested.
	 */
	public void setPicked(boolean picked) {
		if (this.picked != picked) {
			this.picked = picked;
			setEngineProperties(false);
		}
	}

	public void setMasked(boolean masked) {
		this.masked = masked;
	}

	public boolean isMasked() {
		return masked;
	}

	/**
	 * This value is read from the engine on every call. setVersion and setPointCount ignore their
	 * arguments.
	 */
	public int getVersion() {
		return XStreamEngineBridge.INSTANCE.getVersion(getUID());
	}

	public void setVersion(int version) {
	}

	public long getPointCount() {
		return XEngine.getPointCount(uid);
	}

	public void setPointCount(long pointCount) {
	}

	@Override
	protected void timeChanged() {
		super.timeChanged();
		long newTime = System.currentTimeMillis();
		if ((newTime - previousTime) > 1000) {
			previousTime = newTime;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setEngineProperties(true);
	}

	/**
	 * Only a redraw is requested; the arc-ball flag is not passed to the engine by
	 * setEngineProperties.
	 */
	public void setShowArcBall(boolean show) {
		historySnapshot();
		showArcBall = show;
		LayoutHelper.forceRedraw();

		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setShowArcBall(show);
					}
				}
			}
		}
	}

	public boolean getShowArcBall() {
		return showArcBall;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double s) {
		historySnapshot();
		scale = s;

		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setScale(s);
					}
				}
			}
		}
		setEngineProperties(true);

		firePropertyChanged();
	}

	public void setPointSize(float size) {
		pointSize = size;
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setPointSize(size);
					}
				}
			}
		}
		setEngineProperties(true);

		firePropertyChanged();
	}

	public float getPointSize() {
		return pointSize;
	}

	/**
	 * The value is clamped before it is stored and forwarded: 700 becomes 500, and -5 becomes 0.
	 */
	public void setPointQuality(int quality) {
		quality = Math.min(500, quality);
		quality = Math.max(0, quality);

		pointQuality = quality;

		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setPointQuality(quality);
					}
				}
			}
		}
		firePropertyChanged();
		setEngineProperties(true);
	}

	public int getPointQuality() {
		return pointQuality;
	}

	/**
	 * Ignores its argument. getColourPropertiesEdit hands out the live rgbProperties or
	 * intensityProperties object, whose listeners from setup react to edits.
	 */
	public void setColourPropertiesEdit(ColourProperties cp) {
	} // dummy setter

	/**
	 * Editing follows colourMode only, not colourOveride or colourRamp.
	 */
	public ColourProperties getColourPropertiesEdit() {
		// intensity or colour
		if (colourMode.equalsIgnoreCase(COLOUR)) {
			return rgbProperties;
		}
		return intensityProperties;
	}

	/**
	 * If cp is not the set for the current mode, its values are copied into that set. When peers
	 * receive another object's cp, that copy applies the values to the peer's own set.
	 */
	private void updateColourProperties(ColourProperties cp) {
		historySnapshot();
		// intensity or colour
		if (colourMode.equalsIgnoreCase(COLOUR)) {
			if (cp != rgbProperties) {
				rgbProperties.update(cp);
			}
		} else {
			if (cp != intensityProperties) {
				intensityProperties.update(cp);
			}
		}

		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).updateColourProperties(cp);
					}
				}
			}
		}

		firePropertyChanged();
		setEngineProperties(true);
	}

	/**
	 * Unlike most setters, this one is not forwarded to peers and takes no history snapshot.
	 */
	public void setColourOveride(int colourOveride) {
		this.colourOveride = colourOveride;
		setEngineProperties(true);
	}
	
	public int getColourOveride() {
		return colourOveride;
	}
	
	public void setColourMode(String cp) {
		colourMode = cp;
		
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setColourMode(colourMode);
					}
				}
			}
		}

		firePropertyChanged();
		setEngineProperties(true);
	}

	public String getColourMode() {
		return colourMode;
	}

	@Override
	public void close() {
		super.close();
		if (!resources.isEmpty()) {
			resources.get(0).close();
		}
		XEngine.closePointCloud(uid);
		XEngine.clearHistory();
		HistoryTracker.removeAllTypesFromHistory(SelectUndo.class);
		HistoryTracker.removeAllTypesFromHistory(DeleteUndo.class);
		HistoryTracker.removeAllTypesFromHistory(PaintUndo.class);
		uid = -1;
	}

	/**
	 * Returns the engine's headerChanged result. The constructors and fromDBNode ignore it.
	 */
	public boolean refreshHeader() {
		return XStreamEngineBridge.INSTANCE.headerChanged(getUID());
	}

	public void refreshLASColours() {
	}

	public double getPointRatio() {
		return pointRatio;
	}

	/**
	 * Out-of-range values are clamped and the sheet is updated to show the clamped value. Peers
	 * receive the raw ratio and clamp it themselves.
	 */
	public void setPointRatio(double ratio) {
		pointRatio = ratio;
		if (pointRatio < 0.01) {
			pointRatio = 0.01;
			updatePropertySheet();
		} else if (pointRatio > 100) {
			pointRatio = 100;
			updatePropertySheet();
		}

		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setPointRatio(ratio);
					}
				}
			}
		}

		setEngineProperties(true);
		firePropertyChanged();
	}

	public float getRange() {
		return range;
	}

	public void setRange(float range) {
		this.range = range;
		
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setRange(this.range);
					}
				}
			}
		}

		setEngineProperties(true);
		firePropertyChanged();
	}

	public float getResolution() {
		return resolution;
	}

	public void setResolution(float resolution) {
		this.resolution = resolution;
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setResolution(this.resolution);
					}
				}
			}
		}

		setEngineProperties(true);
		firePropertyChanged();
	}

	
	public double getStrength() {
		return strength;
	}

	/**
	 * Clamps to 0..1 before storing, so 1.4 becomes 1.
	 */
	public void setStrength(double strength) {
		strength = Math.max(0, strength);	
		strength = Math.min(1, strength);	
		
		this.strength = strength;
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setStrength(this.strength);
					}
				}
			}
		}
		setEngineProperties(true);
		firePropertyChanged();
	}

	public double getWhitePoint() {
		return whitePoint;
	}

	public void setWhitePoint(double whitePoint) {
		whitePoint = Math.max(0, whitePoint);	
		whitePoint = Math.min(1, whitePoint);	

		this.whitePoint = whitePoint;
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setWhitePoint(this.whitePoint);
					}
				}
			}
		}
		setEngineProperties(true);
		firePropertyChanged();
	}

	public int getOpacity() {
		return opacity;
	}

	/**
	 * Clamps to 0..50, so 80 becomes 50.
	 */
	public void setOpacity(int opacity) {
		this.opacity = opacity;
		this.opacity = Math.max(0, this.opacity);
		this.opacity = Math.min(50, this.opacity);
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setOpacity(this.opacity);
					}
				}
			}
		}
		setEngineProperties(true);
		firePropertyChanged();
	}

	public boolean getColourRamp() {
		return colourRamp;
	}

	public void setColourRamp(boolean ramp) {
		colourRamp = ramp;
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setColourRamp(colourRamp);
					}
				}
			}
		}
		firePropertyChanged();
		setEngineProperties(true);
	}

	@Override
	public void setLocationAsVec4(Vec4 location) {
		super.setLocationAsVec4(location);
		setEngineProperties(true);
	}

	@Override
	public void setRotationQuaternion(Quaternion rotation) {
		super.setRotationQuaternion(rotation);
		setEngineProperties(true);
	}

	/**
	 * The engine fills six doubles: min x, y, z, then max x, y, z. The centre is their average, so
	 * (0,0,0) and (10,20,4) give (5,10,2).
	 */
	public Vec4 getOriginAsVec4() {
		if (uid != -1) {
			double[] origin = new double[6];
			XStreamEngineBridge.INSTANCE.getOrigin(getUID(), origin);
			Vec4 min = new Vec4(origin[0], origin[1], origin[2]);
			Vec4 max = new Vec4(origin[3], origin[4], origin[5]);
			return min.add3(max).divide3(2.0);
		}
		return Vec4.ZERO;
	}

	/**
	 * Returns the bounding-box diagonal times scale. The box above gives about 22.72, or 45.43 at
	 * scale 2. Without a loaded cloud, it returns 10.
	 */
	public double getDiameter() {
		if (uid != -1) {
			double[] origin = new double[6];
			XStreamEngineBridge.INSTANCE.getOrigin(getUID(), origin);
			Vec4 min = new Vec4(origin[0], origin[1], origin[2]);
			Vec4 max = new Vec4(origin[3], origin[4], origin[5]);
			return (min.distanceTo3(max)) * scale;
		}
		return 10;
	}

	@Override
	public void setClipSafe(boolean clip) {
		super.setClipSafe(clip);
		setEngineProperties(true);
	}

	@Override
	public DBNode toDBNode() {
		DBNode node = super.toDBNode();
		node.setTagID(getXMLTag());
		// Remote or local is decided by the network flag. The query may be null and is then stored
		// as such.
		if (network) {
			// remote package
			node.setProperty("Network", "true");
			node.setProperty("Host", server.getHost());
			node.setProperty("Port", "" + server.getPort());
			node.setProperty("Path", server.getPath());
			node.setProperty("Query", server.getQuery());
		} else {
			node.setProperty("Network", "false");
		}
		node.setProperty("BrightnessColour", "" + rgbProperties.getBrightness());
		node.setProperty("ContrastColour", "" + rgbProperties.getContrast());
		node.setProperty("RedColour", "" + rgbProperties.getR());
		node.setProperty("GreenColour", "" + rgbProperties.getG());
		node.setProperty("BlueColour", "" + rgbProperties.getB());

		node.setProperty("BrightnessIntensity", "" + intensityProperties.getBrightness());
		node.setProperty("ContrastIntensity", "" + intensityProperties.getContrast());
		node.setProperty("RedIntensity", "" + intensityProperties.getR());
		node.setProperty("GreenIntensity", "" + intensityProperties.getG());
		node.setProperty("BlueIntensity", "" + intensityProperties.getB());

		node.setProperty("PointSize", "" + pointSize);
		node.setProperty("PointRatio", "" + pointRatio);
		node.setProperty("Scale", "" + scale);
		node.setProperty("Opacity", "" + opacity);
		node.setProperty("Range", "" + range);
		node.setProperty("Strength", "" + strength);
		node.setProperty("WhitePoint", "" + whitePoint);
		node.setProperty("Resolution", "" + resolution);
		node.setProperty("PointQuality", "" + pointQuality);
		node.setProperty("ColourRamp", "" + colourRamp);
		node.setProperty("LAS", "" + renderLAS);
		// This fixed version string is what fromDBNode compares against to decide whether Opacity
		// was saved.
		node.setProperty("Version", "2025.6");
		node.setProperty("ColourMode", "" + colourMode);
		node.setProperty("RenderGaussian", "" + renderGaussian);

		node.setProperty("MasterRGB", "" + masterRGB.getRGB());

		return node;
	}

	@Override
	public void fromDBNode(DBNode node) {
		super.fromDBNode(node);

		try {
			if (uid == -1) {
				// An object with no resources is taken to be remote and is rebuilt from Host,
				// Path, Query and Port.
				if (resources.isEmpty()) {
					// direct https connection to a remote server
					network = true;
					String host = node.getProperty("Host");
					String path = node.getProperty("Path");
					if (path.startsWith("/")) {
						path = path.substring(1);
					}
					String query = node.getProperty("Query");
					if (query != null && (!query.isBlank())) {
						path += "?" + query;
					}
					int port = Integer.parseInt(node.getProperty("Port"));

					System.out.println(host);
					System.out.println(path);
					// The stored port of -1 makes the URL use the https default port.
					server = new URL("https", host, port, "/" + path);
					uid = XEngine.loadPointCloudURL(new WString("https://" + host + "/" + path));
				} else {
					// local file
					if (((DBResource) node.getResources().get(0)).getFile().exists()) {
						uid = XEngine.loadPointCloudFile(new WString(((DBResource) node.getResources().get(0)).getFile().getAbsolutePath()), true);
					}
				}
			}

			refreshHeader();
			double version = Double.parseDouble(node.getProperty("Version"));
			rgbProperties.brightness = Float.parseFloat(node.getProperty("BrightnessColour"));
			rgbProperties.contrast = Float.parseFloat(node.getProperty("ContrastColour"));
			rgbProperties.r = Float.parseFloat(node.getProperty("RedColour"));
			rgbProperties.g = Float.parseFloat(node.getProperty("GreenColour"));
			rgbProperties.b = Float.parseFloat(node.getProperty("BlueColour"));

			intensityProperties.brightness = Float.parseFloat(node.getProperty("BrightnessIntensity"));
			intensityProperties.contrast = Float.parseFloat(node.getProperty("ContrastIntensity"));
			intensityProperties.r = Float.parseFloat(node.getProperty("RedIntensity"));
			intensityProperties.g = Float.parseFloat(node.getProperty("GreenIntensity"));
			intensityProperties.b = Float.parseFloat(node.getProperty("BlueIntensity"));

			pointSize = Float.parseFloat(node.getProperty("PointSize"));
			pointRatio = Double.parseDouble(node.getProperty("PointRatio"));

			// Files saved with a lower version number have no Opacity key, so opacity is set to 0
			// instead of being parsed.
			if (version < 2025.6) {
				opacity = 0;
			} else {
				opacity = Integer.parseInt(node.getProperty("Opacity"));
			}

			pointQuality = Integer.parseInt(node.getProperty("PointQuality"));
			
			colourRamp = Boolean.valueOf(node.getProperty("ColourRamp"));
			renderLAS = Boolean.valueOf(node.getProperty("LAS"));
			colourMode = node.getProperty("ColourMode");

			// Parsing stops at the first missing or bad value. A missing Range, for example, also
			// leaves strength, resolution, renderGaussian, whitePoint and masterRGB at their
			// current values.
			try {
				scale = Double.parseDouble(node.getProperty("Scale"));
				range = Float.parseFloat(node.getProperty("Range"));
				strength = Float.parseFloat(node.getProperty("Strength"));
				resolution = Float.parseFloat(node.getProperty("Resolution"));
				renderGaussian = Boolean.valueOf(node.getProperty("RenderGaussian"));
				whitePoint = Float.parseFloat(node.getProperty("WhitePoint"));
				masterRGB = new Color(Integer.parseInt(node.getProperty("MasterRGB")), true);
			} catch (Exception exception) {
			}
			// The rotation field is assigned directly; setEngineProperties below applies it.
			rotation = new Quaternion(Double.parseDouble(node.getProperty("RotationX")), Double.parseDouble(node.getProperty("RotationY")), Double.parseDouble(node.getProperty("RotationZ")), Double.parseDouble(node.getProperty("RotationW")));

			// Files below version 10.3 have their quality raised to at least 100.
			if (version < 10.3) {
				if (pointQuality < 100) {
					pointQuality = 100;
				}
			}
			setEngineProperties(true);
		} catch (IOException e) {
			e.printStackTrace();
			LogHelper.logError(this.getClass(), e.getStackTrace());
		}
	}

	public boolean getRenderLAS() {
		return renderLAS;
	}

	public void setRenderLAS(boolean las) {
		historySnapshot();
		renderLAS = las;
		
		if (this.getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this)) {
					if (object instanceof PointCloudObject) {
						((PointCloudObject) object).setRenderLAS(las);
					}
				}
			}
		}
		setEngineProperties(true);
		firePropertyChanged();
	}

	/**
	 * This is an inner class because it calls the outer instance's populateBeanInfo before adding
	 * this class's properties. Properties are grouped under the translated "advanced", "colour"
	 * and "server" categories.
	 */
	public class PointCloudBeanInfo extends BaseBeanInfo {
		public PointCloudBeanInfo() {
			super(PointCloudObject.class);
			PointCloudObject.this.populateBeanInfo(this);
			ExtendedPropertyDescriptor versionProperty = addProperty("version");
			versionProperty.setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			// version and pointCount are shown read-only; their setters are empty.
			versionProperty.setReadOnly();
			ExtendedPropertyDescriptor pointCountProperty = addProperty("pointCount");
			pointCountProperty.setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			pointCountProperty.setReadOnly();
			addProperty("pointSize").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			addProperty("pointRatio").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			addProperty("pointQuality").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			addProperty("resolution").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			addProperty("scale").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			addProperty("opacity").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			addProperty("range").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			addProperty("strength").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			addProperty("whitePoint").setCategory(Language.getTranslatedText("PointCloud", "advanced"));
			
			ExtendedPropertyDescriptor colourModeProperty = addProperty("colourMode");
			colourModeProperty.setCategory(Language.getTranslatedText("PointCloud", "colour"));
			// The mode is edited through ColourEditor, which returns the COLOUR or INTENSITY
			// constant, and is shown by ColourListRenderer.
			colourModeProperty.setPropertyEditorClass(ColourEditor.class);
			colourModeProperty.setPropertyTableRendererClass(ColourListRenderer.class);
			addProperty("colourPropertiesEdit").setCategory(Language.getTranslatedText("PointCloud", "colour"));
			addProperty("masterRGB").setCategory(Language.getTranslatedText("PointCloud", "colour"));
			addProperty("colourRamp").setCategory(Language.getTranslatedText("PointCloud", "colour"));
			addProperty("renderLAS").setCategory(Language.getTranslatedText("PointCloud", "colour"));
			addProperty("renderGaussian").setCategory(Language.getTranslatedText("PointCloud", "colour"));
			addProperty("server").setCategory(Language.getTranslatedText("PointCloud", "server"));
		}
	}

	/**
	 * The combo offers nine entries, and the editor's value is the selected index 0..8, not the
	 * label text.
	 */
	public static class OpacityEditor extends ComboBoxPropertyEditor {
		public OpacityEditor() {
			super();
			setAvailableValues(new String[] { "Off", "1", "2", "5", "10", "20", "30", "40", "50"});
		}

		@Override
		public Object getValue() {
			return ((JComboBox) editor).getSelectedIndex();
		}
	}

	/**
	 * Turns a combo index back into its label. Index 0 shows "Off", and indexes 1 and 2 show their
	 * own numbers.
	 */
	public static class OpacityRenderer extends JLabel implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				// The value must be an Integer; index 4 displays as "On (10)".
				int iValue = (int) value;
			
				setText("Off");
				
				if (iValue != 0) {
					// map combo index to displayed opacity value
					switch (iValue) {
					case 3: iValue = 5; break;
					case 4: iValue = 10; break;
					case 5: iValue = 20; break;
					case 6: iValue = 30; break;
					case 7: iValue = 40; break;
					case 8: iValue = 50; break;
					}
					setText("On (" + iValue + ")");
				}
			
				if (isSelected) {
					setBackground(table.getSelectionBackground());
					setForeground(table.getSelectionForeground());
				} else {
					setBackground(table.getBackground());
					setForeground(table.getForeground());
				}

			
			return this;
		}

	}

	public static class ColourEditor extends ComboBoxPropertyEditor {

		/**
		 * The two icons follow the order of the two translated labels: colour first, then
		 * intensity.
		 */
		public ColourEditor() {
			super();
			Icon[] icons = new Icon[2];
			icons[0] = new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/colour.png"));
			icons[1] = new ImageIcon(PointCloudObject.class.getClassLoader().getResource("icons/intensity.png"));
			setAvailableIcons(icons);

			setAvailableValues(new String[] { Language.getTranslatedText("PointCloud", "colour"), Language.getTranslatedText("PointCloud", "intensity") });
		}

		@Override
		public Object getValue() {
			// Index 0 maps to COLOUR, and any other selection maps to INTENSITY.
			if (((JComboBox) editor).getSelectedIndex() == 0) {
				return "COLOUR";
			}
			return "INTENSITY";
		}
	}

	public static class ColourListRenderer extends JLabel implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// The stored mode is lowercased to form the translation key, so COLOUR looks up
			// "colour".
			setText(Language.getTranslatedText("PointCloud", ((String) value).toLowerCase()));

			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			} else {
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}

			return this;
		}

	}
}
