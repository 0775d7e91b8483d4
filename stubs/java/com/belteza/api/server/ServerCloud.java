// Stand-in for the Belteza viewer's point-server cloud entry: one cloud a server offers.
package com.belteza.api.server;

public class ServerCloud {

	public final String name;
	public final String folder;
	public final long date;
	public final String link;

	public ServerCloud(String name, String folder, long date, String link) {
		this.name = name;
		this.folder = folder;
		this.date = date;
		this.link = link;
	}

	@Override
	public String toString() {
		return name;
	}
}
