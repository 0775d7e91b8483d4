// Stand-in for the Belteza viewer's process list: runs each long-running process on its own thread.
package com.belteza.api.ui.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LongRunningProcesses {

	private static final List<LongRunningProcess> processes = new CopyOnWriteArrayList<>();
	private static final List<Thread> threads = new CopyOnWriteArrayList<>();

	public static void submitLongRunningProcess(LongRunningProcess process) {
		processes.add(process);
		Thread thread = new Thread(process, "LongRunningProcess-" + process.getClass().getName());
		threads.add(thread);
		thread.start();
	}

	public static void removeLongRunningProcess(LongRunningProcess process) {
		processes.remove(process);
	}

	public static List<LongRunningProcess> getLongRunningProcesses() {
		return new ArrayList<>(processes);
	}

	/** Waits up to millis for every thread started so far; true when all have ended. */
	public static boolean awaitAll(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (Thread thread : threads) {
			thread.join(Math.max(1, end - System.currentTimeMillis()));
			if (thread.isAlive()) {
				return false;
			}
			threads.remove(thread);
		}
		return true;
	}
}
