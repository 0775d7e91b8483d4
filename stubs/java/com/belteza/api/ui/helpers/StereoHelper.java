// Stand-in for the Belteza viewer's stereo helper: there is only one (left) eye here.
package com.belteza.api.ui.helpers;

public class StereoHelper {

	public static boolean isLeftEye() {
		return true;
	}
}
