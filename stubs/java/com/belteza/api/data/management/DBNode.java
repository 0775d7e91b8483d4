// Stand-in for the Belteza viewer's project node: a tag, string properties and file resources.
package com.belteza.api.data.management;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBNode {

	private String tagID = "";
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final List<DBResource> resources = new ArrayList<>();

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public List<DBResource> getResources() {
		return resources;
	}
}
