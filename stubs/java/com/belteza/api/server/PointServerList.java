// Stand-in for the Belteza viewer's point-server list: kept in memory.
package com.belteza.api.server;

import java.util.ArrayList;
import java.util.List;

public class PointServerList {

	private static final List<PointServer> servers = new ArrayList<>();

	public static synchronized List<PointServer> getAllPointServers() {
		return new ArrayList<>(servers);
	}

	public static synchronized void addServer(PointServer server) {
		servers.add(server);
	}

	public static synchronized void removeServer(PointServer server) {
		servers.remove(server);
	}
}
