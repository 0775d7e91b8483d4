// Stand-in for the l2fprod base bean info (not served): keeps the added property descriptors in order.
package com.l2fprod.common.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

public class BaseBeanInfo extends SimpleBeanInfo {

	private final Class<?> type;
	private final List<ExtendedPropertyDescriptor> properties = new ArrayList<>();

	public BaseBeanInfo(Class<?> type) {
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}

	public ExtendedPropertyDescriptor addProperty(String name) {
		try {
			ExtendedPropertyDescriptor descriptor = new ExtendedPropertyDescriptor(name, type);
			properties.add(descriptor);
			return descriptor;
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException("No property " + name + " in " + type.getName(), e);
		}
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		return properties.toArray(new PropertyDescriptor[0]);
	}
}
