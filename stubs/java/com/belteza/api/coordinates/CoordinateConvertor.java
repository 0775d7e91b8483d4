// Stand-in for the Belteza viewer's coordinate convertor: no target system is chosen, so values stay as they are.
package com.belteza.api.coordinates;

public class CoordinateConvertor {

	public boolean configureConvertor() {
		return true;
	}

	public void transformValuesFromXYZ(double[] values) {
	}
}
