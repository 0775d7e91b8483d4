// Stand-in for the l2fprod extended property descriptor (not served): category, read-only flag, table renderer.
package com.l2fprod.common.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class ExtendedPropertyDescriptor extends PropertyDescriptor {

	private String category;
	private boolean readOnly;
	private Class<?> rendererClass;

	public ExtendedPropertyDescriptor(String name, Class<?> beanClass) throws IntrospectionException {
		super(name, beanClass);
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * Here this only sets a flag and the write method stays, so callers must check isReadOnly as
	 * well; the l2fprod descriptor makes the property read-only by clearing its write method.
	 */
	public void setReadOnly() {
		readOnly = true;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setPropertyTableRendererClass(Class<?> rendererClass) {
		this.rendererClass = rendererClass;
	}

	public Class<?> getPropertyTableRendererClass() {
		return rendererClass;
	}
}
