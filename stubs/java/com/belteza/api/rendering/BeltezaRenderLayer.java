// Stand-in for the Belteza viewer's render layer: one thing drawn each frame, in order.
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

public abstract class BeltezaRenderLayer {

	private final int order;
	private String name;
	private boolean renderFirst = false;

	public BeltezaRenderLayer(int order, boolean a, boolean b) {
		this.order = order;
	}

	public abstract void render(GL2 gl, Vec4 eye, boolean picking);

	public int getOrder() {
		return order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRenderFirst() {
		return renderFirst;
	}

	public void setRenderFirst(boolean renderFirst) {
		this.renderFirst = renderFirst;
	}
}
