// Stand-in for the Belteza viewer's project resource: a file named by a URI.
package com.belteza.api.data.management;

import java.io.File;
import java.net.URI;

public class DBResource {

	private final URI uri;

	public DBResource(URI uri) {
		this.uri = uri;
	}

	public File getFile() {
		return new File(uri);
	}

	public String getFileName() {
		return getFile().getName();
	}

	// Nothing is held open.
	public void close() {
	}
}
