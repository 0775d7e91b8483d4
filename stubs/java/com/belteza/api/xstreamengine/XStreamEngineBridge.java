// Stand-in for the Belteza native engine's JNA binding: the single engine instance, in memory.
package com.belteza.api.xstreamengine;

public final class XStreamEngineBridge {

	public static final XStreamEngineIf INSTANCE = new XStreamEngineStandIn();

	private XStreamEngineBridge() {
	}
}
