// Stand-in for the Belteza viewer's clip box: counts how often it is handed to the engine.
package com.belteza.api.rendering;

public class Clipbox {

	private int activations = 0;

	public void activateXStreamEngine() {
		activations++;
	}

	public int getActivations() {
		return activations;
	}
}
