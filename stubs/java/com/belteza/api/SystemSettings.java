// Stand-in for the Belteza viewer's system settings: the edition (licence) check.
package com.belteza.api;

public class SystemSettings {

	private static volatile boolean professional = false;

	public static boolean isProfessional() {
		return professional;
	}

	// Only a test's own call sets this.
	public static void setProfessional(boolean value) {
		professional = value;
	}
}
