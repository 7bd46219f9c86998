/*
 * Removes savepoints whose retention has run out, one tenant at a time, in two phases. run() takes
 * the tenant's lock and arms the tenant's RemovalRunControl. prepareMapSavepointRemoval then
 * reads, in one read transaction, every backup object holding expired savepoints and decides which
 * of its savepoints may go. It keeps retained points, incrementals up to the last retained one in
 * a chain, immutable-locked points and, when job checks block removal, a full savepoint. The
 * resulting map is grouped by repository, and each group runs as one virtual-thread task under the
 * tenant's system user, with a semaphore capping how many groups run at once. The shared
 * RemovalRunControl lets stop(), stopAndAwait() and resetStop(), called from other threads, cancel
 * tracked tasks and wait for the run to end.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.operation.RemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.savepoint.util.SurvivorsCounter;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.LogDump;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point or lookup its own instance, so the lock and run
 * control below are shared only by callers of the same instance.
 */
@Component
@Scope(value = "prototype")
public class KillExpiredSavepointsOperation {

	/**
	 * summarize() renders at most this many items, so 250 savepoints log as the first 100 plus
	 * "(first 100 of 250; ...)".
	 */
	private static final int LOG_SUMMARY_LIMIT = 100;
	
	/**
	 * Used for the single read transaction, the batched backup object queries and the
	 * per-savepoint backup object lookup during job checks.
	 */
	@Autowired 					private GenericResolver gr;
	
	@Autowired 					@Qualifier("AlerterBackup")
	private Alerter alerter;

	/**
	 * Receives full, chunked debug dumps of the lists that the normal log only summarizes, and
	 * only when its debug level is enabled.
	 */
	@Autowired 					@Qualifier("AlerterDump")
	private Alerter alerterDump;
	
	@Autowired 					private IntegrationLocatorService integrationLocatorService;
	@Autowired 					private BackupObjectService backupObjectService;
	@Autowired 					private SavepointService savepointService;
	@Autowired 					private SavepointDao savepointDao;
	@Autowired					private BackupService backupService;
	@Autowired 					private BackupRepositoryService backupRepositoryService;
	/**
	 * Its canRemove check decides which savepoints are blocked when backup objects used by a job
	 * may not be removed.
	 */
	@Autowired 					private RemoveBackupObjectSavepointOperation removeBackupObjectSavepointOperation;
	
	@Autowired					@Qualifier("SettingsService")
	private SettingsService settingsService;
	// Per-tenant lock preventing concurrent cleanup runs.
	private final TenantLocal<Lock> REMOVAL_SAVEPOINTS_CLEANUP_LOCK = new TenantLocal<Lock>() {
		@Override
		protected Lock initialValue() {
			return new ReentrantLock();
		}
	};
	/**
	 * Holds the stop flag, the running flag and the submitted futures for each tenant, keyed the
	 * same way as the lock. run() uses it on the worker side, and the public stop methods use it
	 * from other threads.
	 */
	private final TenantLocal<RemovalRunControl> removalRunControls = new TenantLocal<RemovalRunControl>() {
		@Override
		protected RemovalRunControl initialValue() {
			return new RemovalRunControl();
		}
	};
	/**
	 * A configured thread count below this falls back to the default of 3.
	 */
	private static final int MIN_EXPIRED_SAVEPOINT_REMOVAL_THREAD_COUNT = 1;
	// Upper bound for the configured removal thread count.
	private static final int MAX_EXPIRED_SAVEPOINT_REMOVAL_THREAD_COUNT = 64;

	// Signal this tenant's cleanup run to stop. Safe to call from another thread.
	public void stop() {
		removalRunControls.get().stop();
	}

	/**
	 * Requests a stop, cancels the tracked tasks, then blocks until run() has cleared the running
	 * flag in its finally block; returns false if the timeout passes first.
	 */
	public boolean stopAndAwait(long timeout, TimeUnit unit) throws InterruptedException {
		return removalRunControls.get().stopAndAwait(timeout, unit);
	}

	/**
	 * Has no effect while a run is active, so a stop requested mid-run stays set after it. Because
	 * start() refuses to run while the flag is set, callers must reset it before the next run()
	 * can do any work.
	 */
	public void resetStop() {
		removalRunControls.get().resetStop();
	}

	// Entry point for expired-savepoint cleanup.
	public void run() {
		// This single timestamp is both the expiry cut-off used for every decision in this run and
		// the tag that ties together all log lines of the run.
		DateTime currentDateTime = new DateTime();
		boolean runStarted = false;
		alerter.l7info("services.savepoint.expired.remove.process.starts", new Object[] { currentDateTime });
		// Non-blocking attempt, so an overlapping run for the same tenant logs "busy" and returns.
		// It returns before the try block, so it never reaches the unlock in finally for a lock it
		// does not hold.
		if (!REMOVAL_SAVEPOINTS_CLEANUP_LOCK.get().tryLock()) {
			alerter.l7info("services.savepoint.expired.remove.process.busy", new Object[] { currentDateTime });
			return;
		}
		RemovalRunControl runControl = removalRunControls.get();
		try {
			// start() clears old futures and returns false while a stop is pending. The finally
			// block still logs and unlocks, but it skips shutdownAndClear because running was
			// never set.
			if (!runControl.start()) {
				return;
			}
			runStarted = true;
			removeExpiredSavepoints(currentDateTime, runControl);
		} catch (Throwable t) {
			alerter.l7info("services.savepoint.expired.remove.process.failed",
					new Object[] { currentDateTime, Utils.getLogDescription(t) });
		} finally {
			if (runStarted) {
				// Clears running and wakes any thread blocked in stopAndAwait.
				runControl.shutdownAndClear();
			}
			alerter.l7info("services.savepoint.expired.remove.process.finished", new Object[] { currentDateTime });
			REMOVAL_SAVEPOINTS_CLEANUP_LOCK.get().unlock();
		}
	}
	

	// Build the removal candidate map and process BOs in parallel with bounded concurrency.
	private void removeExpiredSavepoints(DateTime expirationDatetime, RemovalRunControl runControl) throws Exception {
		// A stop requested between start() and this point avoids the read transaction entirely.
		if (runControl.isStopRequested()) {
			return;
		}
		// Read/decision phase runs in one read transaction.
		Map<BackupObject, List<Savepoint>> savepointMap = prepareMapSavepointRemoval(expirationDatetime);
		if (savepointMap == null || savepointMap.isEmpty()) {
			return;
		}
		List<BackupObject> candidates = new ArrayList<>(savepointMap.keySet());
		alerter.l7info("services.savepoint.expired.remove.process.start",
				new Object[] { expirationDatetime, candidates.size() });
		// All backup objects of one repository are handled sequentially by one task, while
		// different repositories run in parallel.
		Map<String, List<BackupObject>> byRepo = candidates.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.groupingBy(this::repositoryGroupingKey));
		// Captured on the submitting thread because the worker threads take the tenant only
		// through runAsTenantSystem(tid, ...).
		String tid = MultitenancyInfoService.getTenantIdentifier();
		int threadCount = resolveExpiredSavepointRemovalThreadCount();
		// One permit per allowed concurrent repository task. The loop blocks on acquire once all
		// permits are taken: with 3 permits and 5 repositories, the fourth submission waits until
		// one of the first three tasks releases its permit.
		Semaphore gate = new Semaphore(threadCount);
		try (ExecutorService pool = createCleanupExecutor(tid)) {
			for (Map.Entry<String, List<BackupObject>> entry : byRepo.entrySet()) {
				if (runControl.isStopRequested()) {
					break;
				}
				try {
					gate.acquire();
				} catch (InterruptedException e) {
					// Restores the interrupt flag, stops the run (cancelling futures already
					// tracked), and submits nothing more.
					Thread.currentThread().interrupt();
					runControl.stop();
					break;
				}
				List<BackupObject> repoBos = entry.getValue();
				Callable<Void> task = () -> {
					try {
						runAsTenantSystem(tid, new RunAsClosure() {
							@Override
							public <T> T execute() throws Exception {
								for (BackupObject target : repoBos) {
									// Checked between backup objects only, so the object being
									// processed finishes first. The setting is re-read before
									// every object, which lets an administrator halt a run already
									// in progress.
									if (runControl.isStopRequested() || shouldStopAfterCurrentTarget(expirationDatetime)) {
										break;
									}
									List<Savepoint> sps = savepointMap.get(target);
									if (sps == null || sps.isEmpty()) {
										continue;
									}
									// The run control doubles as the integration's StopListener.
									// It also reports a stop when the worker thread is
									// interrupted, which happens when a tracked future is
									// cancelled with cancel(true).
									processOneBackupObject(expirationDatetime, target, sps, runControl::isStopRequested);
								}
								return null;
							}
						});
						return null;
					} finally {
						// Released in finally so a failing task still frees its slot for the next
						// repository.
						gate.release();
					}
				};
				Future<?> future = pool.submit(task);
				// If a stop was already requested, the future is cancelled at once rather than
				// tracked.
				runControl.trackFuture(future);
			}
			// Waits while still inside try-with-resources; ExecutorService.close() then also waits
			// for the submitted tasks before the method returns.
			waitForCleanupTasks(runControl, expirationDatetime);
		}
	}

	/**
	 * Reads the configured count. A read failure, a missing value or a value below 1 all give 3,
	 * and large values are capped: 8 gives 8, 0 gives 3, 100 gives 64.
	 */
	int resolveExpiredSavepointRemovalThreadCount() {
		Integer value;
		try {
			value = settingsService.getIntegerValue("system.repository.remove.backups.recoverypoints.threads");
		} catch (RuntimeException e) {
			if (alerter != null) alerter.error(e);
			return 3;
		}
		if (value == null || value.intValue() < MIN_EXPIRED_SAVEPOINT_REMOVAL_THREAD_COUNT) {
			return 3;
		}
		return Math.min(value.intValue(), MAX_EXPIRED_SAVEPOINT_REMOVAL_THREAD_COUNT);
	}

	private ExecutorService createCleanupExecutor(String tid) {
		// With tenant "t1" the threads are named expired-savepoint-removal-t1-0, -1 and so on;
		// without a tenant id the suffix is omitted.
		String tenantSuffix = (tid == null || tid.isEmpty()) ? "" : ("-" + tid);
		String namePrefix = "expired-savepoint-removal" + tenantSuffix + "-";
		ThreadFactory factory = Thread.ofVirtual().name(namePrefix, 0L).factory();
		// One virtual thread per task; concurrency is bounded by the caller's semaphore.
		return Executors.newThreadPerTaskExecutor(factory);
	}

	/**
	 * The prefixes keep the three kinds of key apart. A backup object without a repository gets a
	 * key of its own, so it forms a one-object group; otherwise the repository UUID is preferred
	 * over its numeric id.
	 */
	private String repositoryGroupingKey(BackupObject bo) {
		BackupRepository repo = bo.getRepository();
		if (repo == null) {
			return "n:" + bo.getId();
		}
		if (repo.getUuid() != null) {
			return "u:" + repo.getUuid();
		}
		return "i:" + repo.getId();
	}

	// Runs the closure as the system user of the given tenant.
	<T> T runAsTenantSystem(String tid, RunAsClosure closure) throws Exception {
		return closure.runAsSystem(tid);
	}


	/**
	 * Walks a snapshot of the futures in submission order. Once a stop is requested, unfinished
	 * futures are cancelled instead of awaited, and failures from finished ones go unreported. An
	 * interrupt of this waiting thread stops the whole run and ends the wait.
	 */
	private void waitForCleanupTasks(RemovalRunControl runControl, DateTime expirationDatetime) {
		for (Future<?> future : runControl.snapshotFutures()) {
			if (runControl.isStopRequested() && !future.isDone()) {
				future.cancel(true);
				continue;
			}
			try {
				future.get();
			} catch (CancellationException e) {
				// Cancellation is expected after a stop request; otherwise report it.
				if (!runControl.isStopRequested()) {
					logCleanupTaskFailure(expirationDatetime, e);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				runControl.stop();
				break;
			} catch (ExecutionException e) {
				if (!runControl.isStopRequested()) {
					logCleanupTaskFailure(expirationDatetime, e.getCause());
				}
			} catch (Throwable t) {
				if (!runControl.isStopRequested()) {
					logCleanupTaskFailure(expirationDatetime, t);
				}
			}
		}
	}

	/**
	 * Logs under the per-object failure key but without an object prefix, because a task failure
	 * is not tied to one backup object.
	 */
	private void logCleanupTaskFailure(DateTime expirationDatetime, Throwable t) {
		alerter.l7info("services.savepoint.expired.remove.process.bo.failed",
				new Object[]{expirationDatetime, Utils.getLogDescription(t)});
	}

	/**
	 * Coordinates one tenant's run across threads. Its fields are guarded by its own monitor, and
	 * running is true from a successful start() until shutdownAndClear(). stopRequested stays set
	 * until resetStop() is called while no run is active.
	 */
	private static class RemovalRunControl {
		private final List<Future<?>> futures = new ArrayList<Future<?>>();
		private boolean stopRequested;
		private boolean running;

		synchronized boolean start() {
			futures.clear();
			if (stopRequested) {
				running = false;
				return false;
			}
			running = true;
			return true;
		}

		synchronized void resetStop() {
			if (!running) {
				stopRequested = false;
			}
		}

		/**
		 * Null futures are ignored. After a stop request, a new future is cancelled immediately so
		 * no task can start work after the stop.
		 */
		synchronized void trackFuture(Future<?> future) {
			if (future == null) {
				return;
			}
			if (stopRequested) {
				future.cancel(true);
				return;
			}
			futures.add(future);
		}

		synchronized List<Future<?>> snapshotFutures() {
			return new ArrayList<Future<?>>(futures);
		}
		
		/**
		 * Checks the current thread's interrupt flag first, so a worker whose future was cancelled
		 * sees a stop even before it reads the shared flag.
		 */
		boolean isStopRequested() {
			if (Thread.currentThread().isInterrupted()) {
				return true;
			}
			synchronized (this) {
				return stopRequested;
			}
		}

		/**
		 * Sets the flag and copies the futures under the monitor, then cancels them outside it.
		 */
		void stop() {
			List<Future<?>> snapshot;
			synchronized (this) {
				stopRequested = true;
				snapshot = new ArrayList<Future<?>>(futures);
			}
			cancelFutures(snapshot);
		}

		/**
		 * A zero or negative timeout returns false at once if a run is active. timedWait sits in a
		 * loop, and after each wakeup the remaining time is recomputed from the deadline: with a 5
		 * s timeout and a wakeup after 2 s, it waits about 3 s more.
		 */
		boolean stopAndAwait(long timeout, TimeUnit unit) throws InterruptedException {
			stop();
			long remainingNanos = Math.max(0L, unit.toNanos(timeout));
			long deadline = System.nanoTime() + remainingNanos;
			synchronized (this) {
				while (running) {
					if (remainingNanos <= 0L) {
						return false;
					}
					TimeUnit.NANOSECONDS.timedWait(this, remainingNanos);
					remainingNanos = deadline - System.nanoTime();
				}
				return true;
			}
		}

		/**
		 * Called only from run()'s finally block; notifyAll releases every stopAndAwait waiter.
		 */
		synchronized void shutdownAndClear() {
			futures.clear();
			running = false;
			notifyAll();
		}

		private static void cancelFutures(List<Future<?>> futures) {
			for (Future<?> future : futures) {
				if (future != null) {
					future.cancel(true);
				}
			}
		}
	}

	// Removes the given savepoints of one backup object through its hypervisor integration.
	private void processOneBackupObject(DateTime expirationDatetime, BackupObject target, List<Savepoint> sps,
			StopListener stopListener) {
		// Looks up the integration registered for the object's hypervisor type and hands it the
		// whole list. Any failure is logged with the object as prefix, but nothing is logged once
		// a stop has been requested.
		try {
			if (stopListener.isStopped()) {
				return;
			}
			alerter.l7info(Options.prefixedBy(new Identifiable[] { target }), "services.savepoint.expired.remove.process.bo.start",
					new Object[]{expirationDatetime, summarize(sps, Savepoint::toString2)});
			SavepointProcessingIntegration integration = integrationLocatorService
					.getIntegrations(SavepointProcessingIntegration.class).get(target.getHvType());
			Collection<String> removedSavepointList = integration.removeSavepoints(target, sps,
					BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION, stopListener);
			// A stop during removal suppresses the result logs, since the returned list may be
			// partial.
			if (stopListener.isStopped()) {
				return;
			}
			// A null or empty result is logged as "not removed", together with the savepoints that
			// were requested.
			if (CollectionUtils.isNotNullAndNotEmpty(removedSavepointList)) {
				alerter.l7info(Options.prefixedBy(new Identifiable[] { target }), "services.savepoint.expired.remove.process.bo.removed",
						new Object[]{expirationDatetime, removedSavepointList.size(),
						summarize(removedSavepointList, String::valueOf)});
			} else {
				alerter.l7info(Options.prefixedBy(new Identifiable[] { target }), "services.savepoint.expired.remove.process.bo.not.removed",
						new Object[]{expirationDatetime, summarize(sps, Savepoint::toString2)});
			}
		} catch (Throwable t) {
			if (stopListener.isStopped()) {
				return;
			}
			alerter.l7info(Options.prefixedBy(new Identifiable[] { target }), "services.savepoint.expired.remove.process.bo.failed",
					new Object[]{expirationDatetime, Utils.getLogDescription(t)});
		}
	}

	/**
	 * The setting defaults to false. Each time it reads true, the "stopped" message is logged
	 * again, once per repository task that checks it.
	 */
	boolean shouldStopAfterCurrentTarget(DateTime expirationDatetime) {
		if (!settingsService.getBooleanValue("system.repository.disable.expired.savepoint.background.removal", false)) {
			return false;
		}
		alerter.l7info("services.savepoint.expired.remove.process.stopped.by.setting", new Object[]{expirationDatetime});
		return true;
	}

	/**
	 * Renders at most LOG_SUMMARY_LIMIT items. Null and empty collections both give "[]".
	 */
	private static <T> String summarize(Collection<T> items, Function<T, String> render) {
		if (items == null || items.isEmpty()) return "[]";
		String joined = CollectionUtils.toString(items.stream().limit(LOG_SUMMARY_LIMIT).map(render).collect(Collectors.toList()));
		return items.size() > LOG_SUMMARY_LIMIT
				? joined + " (first " + LOG_SUMMARY_LIMIT+ " of " + items.size() + "; raise the Dump logger to debug for all)"
				: joined;
	}
	
	/**
	 * Does nothing when logBuilder is null, which is how getSavepointsToRemove turns survivor
	 * logging off outside debug mode.
	 */
	private static void appendSurvivor(StringBuilder logBuilder, Savepoint savepoint, Object policy) {
		if (logBuilder != null) logBuilder.append("{ ").append(savepoint.toString2()).append(" => ").append(policy).append(" }"); }

	// Collects, in a single read transaction, the expired savepoints to remove per backup object.
	private Map<BackupObject, List<Savepoint>> prepareMapSavepointRemoval(DateTime expirationDatetime) throws Exception {
		@SuppressWarnings("unchecked")
		Map<BackupObject, List<Savepoint>> savepointMap = (Map<BackupObject, List<Savepoint>>) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				DateTime startTime = DateTime.now();
				DateTime stepStartTime = DateTime.now();
				StringBuilder logBuilder = new StringBuilder();
				boolean dumpDebug = LogDump.isDebugEnabled(alerterDump);

				List<Savepoint> expiredSavepoints = savepointDao.getExpiredSavepointsOlderThan(expirationDatetime);
				if (expiredSavepoints.isEmpty()) {
					alerter.l7info("services.savepoint.expired.remove.process.none",
							new Object[] { expirationDatetime });
					// An empty map makes removeExpiredSavepoints return without creating an
					// executor.
					return (T) Collections.emptyMap();
				}
				logBuilder.append(Lang.get("services.savepoint.expired.remove.process.sp.list",
						new Object[] { expiredSavepoints.size(),
								summarize(expiredSavepoints, Savepoint::toString2),
								RenderingUtils.prettySeconds(stepStartTime, DateTime.now()) }));
				if (dumpDebug) {
					LogDump.debugInChunks(alerterDump, "Expired recovery points",
							expiredSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList()));
				}
				// Nulls are dropped and duplicates collapsed, so ten expired savepoints of one
				// object produce a single id.
				List<Long> boIdList = expiredSavepoints.stream().map(Savepoint::getBackupObjectSavepointId)
						.filter(Objects::nonNull).distinct().collect(Collectors.toList());
				if (boIdList.isEmpty()) {
					alerter.l7info("services.savepoint.expired.remove.process.no.bo.found", new Object[] {});
					return (T) Collections.emptyMap();
				}
				stepStartTime = DateTime.now();
				List<BackupObject> backupObjects = getBackupObjectsByIdList(boIdList);
				logBuilder.append(Lang.get("services.savepoint.expired.remove.process.bo.list",
						new Object[] { backupObjects.size(), summarize(backupObjects, BackupObject::toString),
								RenderingUtils.prettySeconds(stepStartTime, DateTime.now()) }));
				if (dumpDebug) {
					LogDump.debugInChunks(alerterDump, "Backup objects with expired recovery points", backupObjects);
				}
				// Read once and passed down, so every object in this run is judged by the same job
				// rule.
				boolean canRemoveBoUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
				Map<BackupObject, List<Savepoint>> removalMap = new HashMap<>();
				Map<String, List<String>> logRemovalMap = new HashMap<>();
				stepStartTime = DateTime.now();
				for (BackupObject bo : backupObjects) {
					// Objects without a repository, or whose repository is not ready for use, are
					// skipped and keep all their savepoints this run.
					if (null == bo.getRepository() || bo.getRepository().isNotReadyForUse()) {
						continue;
					}

					DateTime repositoryTime = expirationDatetime;
					// For repositories that support immutable object locks, the repository's own
					// clock replaces the local cut-off when checking that object's savepoints.
					if (bo.getRepository().isImmutableObjectLockSupported()) {
						repositoryTime = backupRepositoryService.getRepositoryTime(bo.getRepository());
					}

					// The map holds all of the object's savepoints, not only the expired ones, so
					// chain and retention rules see the object's complete history.
					Map<DateTime, Savepoint> spMap = getMapSavepointByBackupObject(bo);
					if (spMap == null) {
						continue;
					}
					List<Savepoint> removeSpList = getSavepointsToRemove(spMap, canRemoveBoUsedByJob, repositoryTime);
					if (!removeSpList.isEmpty()) {
						removalMap.put(bo, removeSpList);
						if (dumpDebug) {
							logRemovalMap.put(bo.toString(), removeSpList.stream().map(Savepoint::toString2).collect(Collectors.toList()));
						}
					}
				}
				logBuilder.append(Lang.get("services.savepoint.expired.remove.process.will.remove",
						new Object[] { removalMap.size(), summarize(removalMap.keySet(), BackupObject::toString),
						RenderingUtils.prettySeconds(stepStartTime, DateTime.now()) }));
				if (dumpDebug) {
					List<String> lines = new ArrayList<>();
					logRemovalMap.forEach((boName, spList) -> spList.forEach(sp -> lines.add(boName + " -> " + sp)));
					LogDump.debugInChunks(alerterDump, "Recovery points selected for removal", lines);
				}
				if (!logBuilder.isEmpty()) {
					alerter.l7info("services.savepoint.expired.remove.process.prepared",
							new Object[] { expirationDatetime, RenderingUtils.prettySeconds(startTime, DateTime.now()),
							canRemoveBoUsedByJob, logBuilder.toString() });
				}
				return (T) removalMap;
			}
		});
		return savepointMap;
	}
	
	// Loads backup objects in batches to keep the IN predicates small.
	private List<BackupObject> getBackupObjectsByIdList(List<Long> boIdList) {
		final int BATCH_SIZE = 2000;
		List<BackupObject> backupObjects = new ArrayList<>();
		for (int i = 0; i < boIdList.size(); i += BATCH_SIZE) {
			// subList is a view over boIdList, used only while this slice's filter is built and
			// queried.
			List<Long> batchList = boIdList.subList(i, Math.min(i + BATCH_SIZE, boIdList.size()));
			List<FilterCriterion> filterCriterionList = new ArrayList<>();
			filterCriterionList.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, batchList));
			filterCriterionList.add(FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL));
			Filter filter = Filter.create().setCriteria(filterCriterionList);
			backupObjects.addAll(gr.getList(BackupObject.class, filter).getList());
		}
		return backupObjects;
	}

	// Maps creation time to savepoint, keeping the first one per time after sorting.
	private Map<DateTime, Savepoint> getMapSavepointByBackupObject(BackupObject bo) throws BackupObjectServiceException {
		Map<DateTime, Savepoint> spMap = new HashMap<DateTime, Savepoint>();
		List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
		savepoints = savepoints.stream().sorted(Comparator.comparing(Savepoint::getCreated)
					.thenComparing(Savepoint::getExpirationDate, Comparator.nullsLast(Comparator.naturalOrder())))
					.toList();
		for (Savepoint s : savepoints) {
			if (!spMap.containsKey(s.getCreated())) {
				spMap.put(s.getCreated(), s);
			}
		}
		return spMap;
	}
	
	/**
	 * Starts from every savepoint of the object, marks survivors with the policy that keeps them,
	 * removes the survivors from spMap, and returns what is left in HashMap order. spMap is the
	 * map built for this object alone, so removing from it affects nothing else.
	 * expirationDatetime here may be the repository's clock.
	 */
	private List<Savepoint> getSavepointsToRemove(Map<DateTime, Savepoint> spMap, boolean canRemoveBoByUsedJob, DateTime expirationDatetime) {
    	// Chains are computed only if at least one savepoint is incremental; otherwise chain stays
    	// empty and every savepoint is judged on its own.
    	boolean hasIncrementalSavepointType = false;
        for (Savepoint sp : spMap.values()) {
            if (sp.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
            	hasIncrementalSavepointType = true;
            	break;
            }
        }
    	
        List<DateTime> spCreatedList = new ArrayList<DateTime>(spMap.keySet());
    	
        // Oldest first, so a chain is normally first reached through its full savepoint.
        Collections.sort(spCreatedList);
    	
    	SurvivorsCounter survivors = new SurvivorsCounter();
    	Set<DateTime> blockedSps = new HashSet<>();
    	boolean boOwnedByJob = false;
    	
    	StringBuilder logBuilder = GlobalSettingsService.isDebugMode() ? new StringBuilder() : null;
    	
        Set<DateTime> processed = new HashSet<>();
        
        for (int i = 0; i < spCreatedList.size(); i++) {
            DateTime spId = spCreatedList.get(i);
            
            // Savepoints already decided as members of an earlier chain are skipped.
            if (processed.contains(spId)) continue;
            
            Savepoint savepoint = spMap.get(spId);
            List<DateTime> chain = Collections.emptyList();
            
            if (hasIncrementalSavepointType) {
                chain = savepointService.getSavepointChain(spId, spMap, spCreatedList);
            }
            
            // Retained means not expired at the cut-off, or marked KEEP_FOREVER.
            boolean isProtected = isRetained(savepoint, expirationDatetime);
            
            if (isProtected) {
                if (hasIncrementalSavepointType) {
                    // The first element of the chain is treated as its full savepoint; it may be
                    // missing from spMap, which the hasFull checks below handle.
                    DateTime fullSpId = chain.getFirst();
                    Savepoint fullSp = spMap.get(fullSpId);
                    boolean allIncExpired = areAllIncrementalsExpired(chain, spMap, expirationDatetime);
                    
                    boolean hasIncrementals = chain.size() > 1;
                    boolean hasFull = fullSp != null;
                    boolean fullExpired = hasFull && fullSp.isSavepointExpired(expirationDatetime);
                    boolean fullNoExpiration = hasFull && fullSp.getExpirationDate() == null;
                    boolean fullKeepForever = hasFull && fullSp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER;
                    boolean fullPolicyProtected = fullNoExpiration || fullKeepForever;
                    boolean fullProtected = !fullExpired || fullPolicyProtected;
                    
                    // The chain has a full and only expired incrementals. A protected full
                    // survives alone. An unprotected full survives only when objects used by a job
                    // may not be removed; otherwise the whole chain is left for removal.
                    if (hasFull && hasIncrementals && allIncExpired) {
                        if (fullProtected) {
                            survivors.add(RetentionPolicy.KeepOnlyFullSavePoint, fullSpId);
                            appendSurvivor(logBuilder, fullSp, RetentionPolicy.KeepOnlyFullSavePoint);
                            processed.add(fullSpId);
                        } else if ((canRemoveBoByUsedJob && fullExpired && !fullPolicyProtected) || (!canRemoveBoByUsedJob && fullProtected));
                        else if (!canRemoveBoByUsedJob && fullExpired && !fullPolicyProtected) {
                            survivors.add(RetentionPolicy.KeepOnlyFullSavePoint, fullSpId);
                            appendSurvivor(logBuilder, fullSp, RetentionPolicy.KeepOnlyFullSavePoint);
                            processed.add(fullSpId);
                        }
                    } else if (hasFull) {
                        survivors.add(RetentionPolicy.ProtectedSavePoint, fullSpId);
                        processed.add(fullSpId);
                        appendSurvivor(logBuilder, fullSp, RetentionPolicy.ProtectedSavePoint);
                        if (hasIncrementals) {
                        	int lastProtectedIdx = findLastProtectedIncrementalIndex(chain, spMap, expirationDatetime);
                            for (int j = 1; j <= lastProtectedIdx; j++) {
                                DateTime incId = chain.get(j);
                                Savepoint incSp = spMap.get(incId);
                                if (!processed.contains(incId)) {
                                    survivors.add(RetentionPolicy.ProtectedSavePoint, incId);
                                    processed.add(incId);
                                    appendSurvivor(logBuilder, incSp, RetentionPolicy.ProtectedSavePoint);
                                }
                            }
                        }
                    } else {
                        survivors.add(RetentionPolicy.ProtectedSavePoint, spId);
                        processed.add(spId);
                        appendSurvivor(logBuilder, savepoint, RetentionPolicy.ProtectedSavePoint);
                    }
                } else {
                    survivors.add(RetentionPolicy.ProtectedSavePoint, spId);
                    processed.add(spId);
                    appendSurvivor(logBuilder, savepoint, RetentionPolicy.ProtectedSavePoint);
                }
                
            } else if (savepoint.getImmutableExpired() != null && savepoint.getImmutableExpired().isAfter(expirationDatetime)) {
            	// Immutable lock is still active: keep the savepoint.
                survivors.add(RetentionPolicy.KeepImmutableCount, spId);
                processed.add(spId);
                appendSurvivor(logBuilder, savepoint, RetentionPolicy.KeepImmutableCount);
            }
            
            // Applies only when objects used by a job may not be removed. Every savepoint,
            // including ones already kept, is checked with canRemove; blocking items mark it
            // blocked, and any owning job marks the whole object as job-owned.
            if (!canRemoveBoByUsedJob) {
            	BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            	try {
            		OperationCheckResponse response = removeBackupObjectSavepointOperation.canRemove(bo, savepoint);
            		boolean hasBlockingItems = response.getBlockingItems() != null && !response.getBlockingItems().isEmpty();
					boOwnedByJob = boOwnedByJob || response.getOwningJob() != null;
            		if (hasBlockingItems) {
            			blockedSps.add(spId);
            		}
            		// Blocked chains are kept; a fully expired chain keeps only its full savepoint,
            		// and only when it is the last chain.
            		if (hasBlockingItems) {
						if (hasIncrementalSavepointType) {
							// A chain whose every member is already decided is left alone; a
							// partly decided chain is decided again here.
							boolean allProcessed = processed.containsAll(chain);
							if (!allProcessed) {
								boolean chainFullyExpired = isChainFullyExpired(chain, spMap, expirationDatetime);
								if (chainFullyExpired) {
									boolean isLastChain = isLastChain(chain, spCreatedList, spMap);
									if (isLastChain) {
										DateTime fullId = chain.getFirst();
										Savepoint fullSp = spMap.get(fullId);
										survivors.add(RetentionPolicy.UsedByOtherJob, fullId);
										processed.add(fullId);
										appendSurvivor(logBuilder, fullSp, RetentionPolicy.UsedByOtherJob);
									}
								} else {
									// Members already kept are added again; the final unique()
									// call removes the duplicates.
									keepAllChain(chain, survivors, RetentionPolicy.UsedByOtherJob, spMap, logBuilder);
									processed.addAll(chain);
								}
							}
						} else if (!processed.contains(spId)) {
							survivors.add(RetentionPolicy.UsedByOtherJob, spId);
							processed.add(spId);
							appendSurvivor(logBuilder, savepoint, RetentionPolicy.UsedByOtherJob);
						}
            		}
            	} catch (Exception ex) {
            		// A failed check treats the savepoint as blocked, so it can trigger the
            		// full-savepoint keeper below, and the loop moves on to the next savepoint.
            		blockedSps.add(spId);
            		alerter.l7info("services.savepoint.expired.remove.process.bo.failed",
    						new Object[] { expirationDatetime, Utils.getLogDescription(ex) });
            	}
            }
        }

		// batchDates is what would be removed. If the object is job-owned or any of those
		// savepoints is blocked, a full savepoint must survive. The keeper is the valid full from
		// the whole list when none survives yet; if the object has no valid full, the same rule is
		// applied to corrupted fulls.
		if (!canRemoveBoByUsedJob) {
			List<Savepoint> orderedSps = spCreatedList.stream().map(spMap::get).toList();
			Set<DateTime> survivorDates = survivors.unique();
			Set<DateTime> batchDates = new HashSet<>(spMap.keySet());
			batchDates.removeAll(survivorDates);
			boolean batchBlocked = !batchDates.isEmpty()
					&& (boOwnedByJob || batchDates.stream().anyMatch(blockedSps::contains));
			if (batchBlocked) {
				List<Savepoint> survivingSps = orderedSps.stream()
						.filter(sp -> survivorDates.contains(sp.getCreated()))
						.toList();
				Savepoint keeper = null;
				if (savepointService.getLastFullValidSavepoint(orderedSps) != null) {
					if (savepointService.getLastFullValidSavepoint(survivingSps) == null) {
						keeper = savepointService.getLastFullValidSavepoint(orderedSps);
					}
				} else if (savepointService.getLastFullInvalidSavepoint(orderedSps, Savepoint.CHECK_STATE.CORRUPTED) != null
						&& savepointService.getLastFullInvalidSavepoint(survivingSps, Savepoint.CHECK_STATE.CORRUPTED) == null) {
					keeper = savepointService.getLastFullInvalidSavepoint(orderedSps, Savepoint.CHECK_STATE.CORRUPTED);
				}
				if (keeper != null) {
					survivors.add(RetentionPolicy.UsedByOtherJob, keeper.getCreated());
					appendSurvivor(logBuilder, keeper, RetentionPolicy.UsedByOtherJob);
				}
			}
		}
        
        if (logBuilder != null && !logBuilder.isEmpty()) {
        	alerter.l7info("services.savepoint.expired.remove.process.sp.protected", new Object[]{expirationDatetime, logBuilder.toString()});
        }
        
        // Survivors are removed from the map, so everything left is returned for removal.
        survivors.unique().forEach(spMap::remove);
    	
        return new ArrayList<>(spMap.values());
    }

	/**
	 * Marks every member of the chain under one policy and logs each one.
	 */
	private void keepAllChain(List<DateTime> chain, SurvivorsCounter survivors, RetentionPolicy policy,
			Map<DateTime, Savepoint> spMap, StringBuilder logBuilder) {
		survivors.addAll(policy, chain);
		for (DateTime dt : chain) {
			Savepoint sp = spMap.get(dt);
			appendSurvivor(logBuilder, sp, policy);
		}
	}

	/**
	 * True when no FULL savepoint was created after the chain's last member. For order F1 I1 F2
	 * I2, chain [F1, I1] is not last and [F2, I2] is. An empty chain, or a last member missing
	 * from the list, gives false.
	 */
	private boolean isLastChain(List<DateTime> chain, List<DateTime> spCreatedList, Map<DateTime, Savepoint> spMap) {
		if (chain == null || chain.isEmpty()) return false;
		int chainEndIndex = spCreatedList.indexOf(chain.getLast());
		if (chainEndIndex < 0) return false;
		for (int scan = chainEndIndex + 1; scan < spCreatedList.size(); scan++) {
			Savepoint ahead = spMap.get(spCreatedList.get(scan));
			if (ahead != null && ahead.getType() == Savepoint.TYPE.FULL) return false;
		}
		return true;
	}

	/**
	 * Returns 0 when no incremental is retained, so the keep loop in the caller then keeps only
	 * the full.
	 */
	private int findLastProtectedIncrementalIndex(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
		int lastProtectedIdx = 0;
		for (int j = 1; j < chain.size(); j++) {
			Savepoint incSp = spMap.get(chain.get(j));
			if (isRetained(incSp, expirationDatetime)) {
				lastProtectedIdx = j;
			}
		}
		return lastProtectedIdx;
	}

	private static boolean isRetained(Savepoint savepoint, DateTime expirationDatetime) {
		return !savepoint.isSavepointExpired(expirationDatetime)
				|| savepoint.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER;
	}

	/**
	 * Index 0 is skipped as the full savepoint, so a chain of one element counts as all expired.
	 */
	private boolean areAllIncrementalsExpired(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
		for (int j = 1; j < chain.size(); j++) {
			Savepoint incSp = spMap.get(chain.get(j));
			if (isRetained(incSp, expirationDatetime)) return false;
		}
		return true;
	}

	/**
	 * An empty chain counts as fully expired, and members missing from spMap are ignored.
	 */
	private boolean isChainFullyExpired(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
		if (chain == null || chain.isEmpty()) return true;
		for (DateTime dt : chain) {
			Savepoint sp = spMap.get(dt);
			if (sp != null && isRetained(sp, expirationDatetime)) return false;
		}
		return true;
	}
}
