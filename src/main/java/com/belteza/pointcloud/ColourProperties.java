package com.belteza.pointcloud;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Holds the colour adjustments for a point cloud. Every setter fires a "value" change event, so
 * copying a whole set fires five events.
 */
public class ColourProperties {

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public float brightness = 0f;
	public float contrast = 0f;
	public float r = 0f;
	public float g = 0f;
	public float b = 0f;

	@Override
	public String toString() {

		return "R: " + getR() + ", G: " + getG() + ", B: " + getB();
	}

	/**
	 * Add PropertyChangeListener.
	 * 
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	/**
	 * Compares all five fields with exact float equality. A NaN field never compares equal, even
	 * to itself.
	 */
	public boolean equals(ColourProperties props) {

		if (props.getBrightness() != getBrightness()) {

			return false;
		}

		if (props.getContrast() != getContrast()) {

			return false;
		}

		if (props.getR() != getR()) {

			return false;
		}

		if (props.getG() != getG()) {

			return false;
		}

		if (props.getB() != getB()) {

			return false;
		}

		return true;
	}

	public void copyValues(ColourProperties props) {

		setBrightness(props.getBrightness());
		setContrast(props.getContrast());
		setR(props.getR());
		setG(props.getG());
		setB(props.getB());

	}

	/**
	 * @return the brightness
	 */
	public float getBrightness() {

		return brightness;
	}

	/**
	 * @param brightness
	 *            the brightness to set
	 */
	public void setBrightness(float brightness) {
		this.brightness = brightness;
		// The old value is given as the new value minus one, so the two always differ and the
		// event is never dropped as a no-change.
		pcs.firePropertyChange("value", brightness - 1, brightness);
	}

	/**
	 * @return the contrast
	 */
	public float getContrast() {
		return contrast;
	}

	/**
	 * @param contrast
	 *            the contrast to set
	 */
	public void setContrast(float contrast) {
		this.contrast = contrast;
		pcs.firePropertyChange("value", contrast - 1, contrast);
	}

	/**
	 * @return the r
	 */
	public float getR() {
		return r;
	}

	/**
	 * @param r
	 *            the r to set
	 */
	public void setR(float r) {
		this.r = r;
		pcs.firePropertyChange("value", r - 1, r);
	}

	/**
	 * @return the g
	 */
	public float getG() {
		return g;
	}

	/**
	 * @param g
	 *            the g to set
	 */
	public void setG(float g) {
		this.g = g;
		pcs.firePropertyChange("value", g - 1, g);
	}

	/**
	 * @return the b
	 */
	public float getB() {
		return b;
	}

	/**
	 * @param b
	 *            the b to set
	 */
	public void setB(float b) {
		this.b = b;
		pcs.firePropertyChange("value", b - 1, b);
	}

	/**
	 * Does the same as copyValues and fires one event per field.
	 */
	public void update(ColourProperties cp) {

		this.setBrightness(cp.getBrightness());
		this.setContrast(cp.getContrast());
		this.setR(cp.getR());
		this.setG(cp.getG());
		this.setB(cp.getB());
	}
}
