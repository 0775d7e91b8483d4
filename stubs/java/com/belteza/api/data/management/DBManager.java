// Stand-in for the Belteza viewer's project manager: UI refresh requests.
package com.belteza.api.data.management;

import java.util.concurrent.CopyOnWriteArrayList;

public class DBManager {

	private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
	private static volatile int refreshCount;

	public static void addRefreshListener(Runnable listener) {
		listeners.add(listener);
	}

	public static void removeRefreshListener(Runnable listener) {
		listeners.remove(listener);
	}

	public static int getRefreshCount() {
		return refreshCount;
	}

	public static void forceUIRefresh() {
		refreshCount++;
		for (Runnable listener : listeners) {
			listener.run();
		}
	}
}
