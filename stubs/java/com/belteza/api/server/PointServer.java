// Stand-in for the Belteza viewer's point server: a named URL; a file: URL serves the clouds in that folder.
package com.belteza.api.server;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PointServer {

	private String url;
	private String name;

	public PointServer(String url, String name) {
		this.url = url;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return name;
	}

	// Only file: URLs are served here; any other URL gives no clouds.
	public List<ServerCloud> getAvailablePointClouds() {
		List<ServerCloud> clouds = new ArrayList<>();
		File[] files = null;
		try {
			URI uri = new URI(url);
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				files = new File(uri).listFiles();
			}
		} catch (Exception e) {
		}
		if (files == null) {
			return clouds;
		}
		Arrays.sort(files);
		for (File file : files) {
			String lower = file.getName().toLowerCase();
			if (file.isFile() && (lower.endsWith(".vpc") || lower.endsWith(".vpcr") || lower.endsWith(".vpcx"))) {
				clouds.add(new ServerCloud(file.getName(), file.getParentFile().getAbsolutePath(), file.lastModified(), file.toURI().toString()));
			}
		}
		return clouds;
	}
}
