// Stand-in for the Belteza viewer's clip box: none is active here, so nothing calls it.
package com.belteza.api.rendering;

public class Clipbox {

	public void activateXStreamEngine() {
	}
}
