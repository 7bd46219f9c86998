package com.company.product.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the runner threads of a job run: all of them, and those started under each parent, so that a parent can wait for its children.
 */
public class RunnerThreadManager {

	private int runners;
	private final Map<String, Integer> childRunners = new HashMap<>();

	/**
	 * The number of runners now running.
	 */
	public synchronized int getRunner() {
		return runners;
	}

	public synchronized void addRunner() {
		runners++;
	}

	/**
	 * Counts a runner started under the parent.
	 */
	public synchronized void addRunner(String parent) {
		runners++;
		childRunners.merge(parent, 1, Integer::sum);
	}

	public synchronized void removeRunner() {
		runners = Math.max(0, runners - 1);
		notifyAll();
	}

	/**
	 * Uncounts a runner started under the parent, and wakes the parent when it was the last one.
	 */
	public synchronized void removeRunner(String parent) {
		runners = Math.max(0, runners - 1);
		childRunners.computeIfPresent(parent, (key, count) -> count <= 1 ? null : count - 1);
		notifyAll();
	}

	/**
	 * Forgets all runners, for a new run.
	 */
	public synchronized void resetRunner() {
		runners = 0;
		childRunners.clear();
		notifyAll();
	}

	/**
	 * Waits until no runner started under the parent runs any more.
	 */
	public synchronized void waitForRunners(String parent) throws InterruptedException {
		while (childRunners.containsKey(parent)) {
			wait();
		}
	}
}
