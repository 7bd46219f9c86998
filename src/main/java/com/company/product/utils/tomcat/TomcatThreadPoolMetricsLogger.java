package com.company.product.utils.tomcat;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs, every ten seconds while enabled, the use of the thread pools of the web server's connectors, from their JMX beans.
 */
public final class TomcatThreadPoolMetricsLogger {

	private static final Logger LOGGER = LogManager.getLogger(TomcatThreadPoolMetricsLogger.class);

	private static final long PERIOD_SECONDS = 10;

	private static ScheduledExecutorService executor;
	private static ScheduledFuture<?> task;

	private TomcatThreadPoolMetricsLogger() {
	}

	public static synchronized void enable() {
		if (task != null) {
			return;
		}
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "TomcatThreadPoolMetricsLogger");
				thread.setDaemon(true);
				return thread;
			});
		}
		task = executor.scheduleAtFixedRate(TomcatThreadPoolMetricsLogger::log, 0, PERIOD_SECONDS, TimeUnit.SECONDS);
	}

	public static synchronized void disable() {
		if (task != null) {
			task.cancel(false);
			task = null;
		}
	}

	private static void log() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			Set<ObjectName> pools = server.queryNames(new ObjectName("Catalina:type=ThreadPool,*"), null);
			for (ObjectName pool : pools) {
				LOGGER.info("Thread pool {}: busy {}, current {}, max {}, connections {}", pool.getKeyProperty("name"),
						server.getAttribute(pool, "currentThreadsBusy"), server.getAttribute(pool, "currentThreadCount"),
						server.getAttribute(pool, "maxThreads"), server.getAttribute(pool, "connectionCount"));
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot read the thread pools of the web server", e);
		}
	}
}
