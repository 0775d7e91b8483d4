// Stand-in for the Belteza viewer's project manager: counts the UI refresh requests.
package com.belteza.api.data.management;

public class DBManager {

	private static volatile int refreshCount;

	public static int getRefreshCount() {
		return refreshCount;
	}

	public static void forceUIRefresh() {
		refreshCount++;
	}
}
