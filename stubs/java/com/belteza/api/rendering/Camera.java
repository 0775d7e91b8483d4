// Stand-in for the Belteza viewer's camera: where the eye is and what it looks at.
package com.belteza.api.rendering;

import gov.nasa.worldwind.geom.Vec4;

public class Camera {

	public Vec4 eye = Vec4.ZERO;
	public Vec4 center = new Vec4(0, 0, -1);
	public Vec4 shadowEye = Vec4.ZERO;
}
