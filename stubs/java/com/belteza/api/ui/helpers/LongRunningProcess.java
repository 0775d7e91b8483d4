// Stand-in for the Belteza viewer's long-running process: a Runnable that can be stopped.
package com.belteza.api.ui.helpers;

public abstract class LongRunningProcess implements Runnable {

	protected volatile boolean abort = false;
	private volatile boolean finished = false;

	public void stop() {
		abort = true;
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}
}
