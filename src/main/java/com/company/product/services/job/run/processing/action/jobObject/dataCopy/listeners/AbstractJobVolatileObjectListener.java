/*
 * Reports the lifecycle of volatile objects that a job creates during data copy to a
 * VolatileObjectService, running each service call under the listener's account through
 * RunAsService. Creation and removal go through reportWithRetry, which re-runs the work up to
 * three times with jittered waits inside a 30 second budget, then logs and returns false; obsolete
 * and unknown marks run once. Creations that succeed are kept in a synchronized map keyed by
 * parent type, parent id, object type and object id, and removals and marks drop that key. Three
 * built-in object types get fixed info and hv type NONE; all others defer to subclass hooks.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.ReleaseBackupVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.UncommittedSavepointVolatileObjectCustomInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.volatiles.PendingTransporterRequestVolatileObjectInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.ReleaseBackupVolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.UncommittedSavepointVolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A volatile object listener involved in data copy process.
 * <p>
 * Each plugin will define custom integration/hv type specific to listener implementation.
 */
public abstract class AbstractJobVolatileObjectListener implements JobVolatileObjectListener {

	private static final Logger LOG = LogManager.getLogger("Main");

	/**
	 * Upper bound on closure runs per report; the third failure ends the loop without any wait.
	 */
	static final int REPORT_ATTEMPTS = 3;
	/**
	 * Entry i is the base wait after failed attempt i+1, so the waits are about 2 s and then 4 s
	 * before jitter; any later attempt reuses the last entry.
	 */
	static final long[] REPORT_RETRY_DELAYS_MS = { 2_000, 4_000 };
	static final double REPORT_RETRY_JITTER = 0.25;
	// no further retry is started once the elapsed time plus the next delay would exceed this
	static final long REPORT_DEADLINE_MS = 30_000;


	private final VolatileObjectService volatileObjectService;
	private final RunAsService runAsService;
	/**
	 * Account that every volatile object service call runs as.
	 */
	private final AccountInfo accountInfo;
	/**
	 * Set on every request this listener builds, and its id is written in the give-up log line
	 * when the job is not null.
	 */
	private final Job job;
	private final EventConstants.ACTIVITY activity;

	// uuid -> request of objects created and not yet removed or marked inactive
	private final Map<String, ReportObjectCreatedRequest> activeObjects = Collections.synchronizedMap(new HashMap<String, ReportObjectCreatedRequest>());


	/**
	 * Only stores the collaborators; no service call happens until a report method runs.
	 */
	public AbstractJobVolatileObjectListener(VolatileObjectService volatileObjectService, RunAsService runAsService, AccountInfo accountInfo, Job job, EventConstants.ACTIVITY activity) {
		this.volatileObjectService = volatileObjectService;
		this.runAsService = runAsService;
		this.accountInfo = accountInfo;
		this.job = job;
		this.activity = activity;
	}


	@Override
	public boolean reportCreation(final ReportCreationRequest request) {
		// Identifier, object type and role hint must all be set; the check throws before any retry
		// or service call is made.
		if (StringUtils.isEmpty(request.getIdentifier()) ||
			(request.getObjectType() == null) ||
			(request.getRoleHint() == null)) {
			throw new IllegalArgumentException("incorrect object attribute value");
		}

		// The whole closure is retried, so the request is rebuilt on each attempt and the map
		// entry is added only after create returns without throwing; a false result means no entry
		// was stored.
		return reportWithRetry(
				"creation",
				String.valueOf(request.getObjectType()) + " " + request.getIdentifier(),
				() -> {
					// produce request with plugin specific data
					var hvType = getHvType(request.getObjectType());
					var integrationObjectType = getIntegrationObjectType(request.getObjectType());
					var info = getObjectInfoWrapper(request);

					// Every type field goes through fromPluginType with the same hvType, so the
					// key built from this request matches the one reportRemoval or reportInactive
					// builds for the same object.
					ReportObjectCreatedRequest req = new ReportObjectCreatedRequest().
							setJob(job).
							setIntegrationObjectType(integrationObjectType).
							setHvType(hvType).
							setObjectInfo(info).
							setParentType(PluginDtoHelperService.fromPluginType(hvType, request.getParentType())).
							setParentIdentifier(request.getParentIdentifier()).
							setObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getObjectType())).
							setObjectIdentifier(request.getIdentifier()).
							setLinkedParentIdentifier(request.getLinkedParentIdentifier()).
							setLinkedParentType(PluginDtoHelperService.fromPluginType(hvType, request.getLinkedParentType())).
							setLinkedObjectIdentifier(request.getLinkedIdentifier()).
							setLinkedObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getLinkedObjectType()));

					// report creation to the volatile object service
					volatileObjectService.create(req);

					// remember created object
					synchronized (activeObjects) {
						// A second creation with the same parent and object replaces the earlier
						// request under the same key rather than adding one.
						activeObjects.put(constructUuid(req), req);
					}
				});
	}


	private boolean isUncommittedSavepoint(final PluginConstants.PluginType objectType) {
		return PluginConstants.TYPE.UNCOMMITTED_SAVEPOINT.equals(objectType);
	}


	private boolean isPendingTransporterRequest(final PluginConstants.PluginType objectType) {
		return PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST.equals(objectType);
	}


	/**
	 * Backup release is recognised by the UNRELEASE_SAVEPOINT type.
	 */
	private boolean isBackupRelease(final PluginConstants.PluginType objectType) {
		return PluginConstants.TYPE.UNRELEASE_SAVEPOINT.equals(objectType);
	}


	/**
	 * For the three built-in types the custom info is cast to the matching class, so the caller
	 * must attach that class; the savepoint variants take the savepoint from the identifier and
	 * the backup from the parent identifier. Other types use the subclass's getObjectInfo.
	 */
	private VolatileObjectInfo getObjectInfoWrapper(ReportCreationRequest request) {
		if (isPendingTransporterRequest(request.getObjectType())) {
			var customInfo = (TransporterVolatileObjectCustomInfo) request.getCustomInfo();
			return new PendingTransporterRequestVolatileObjectInfo().
					setTransporterHostInfo(customInfo.getTransporterHostInfo()).
					setRequest(customInfo.getRequest());
		} else if (isUncommittedSavepoint(request.getObjectType())) {
			var customInfo = (UncommittedSavepointVolatileObjectCustomInfo) request.getCustomInfo();
			return new UncommittedSavepointVolatileObjectInfo().
				setSavepointUuid(request.getIdentifier()).
				setBackupUuid(request.getParentIdentifier()).
				setStorageId(customInfo.getStorageId()).
				setStorageUuid(customInfo.getStorageUuid()).
				setBackupObjectSourceType(customInfo.getBackupObjectSourceType());
		} else if (isBackupRelease(request.getObjectType())) {
			var customInfo = (ReleaseBackupVolatileObjectCustomInfo) request.getCustomInfo();
			return new ReleaseBackupVolatileObjectInfo().
					setSavepointUuid(request.getIdentifier()).
					setBackupUuid(request.getParentIdentifier()).
					setStorageId(customInfo.getStorageId()).
					setStorageUuid(customInfo.getStorageUuid());
		}
		return getObjectInfo(request);
	}


	/**
	 * Built-in types report NONE; every other type uses the subclass value.
	 */
	private CommonConstants.HvType getHvType(PluginConstants.PluginType objectType) {
		if (isPendingTransporterRequest(objectType) || isUncommittedSavepoint(objectType) || isBackupRelease(objectType)) {
			return CommonConstants.HvType.NONE;
		}
		return getHvType();
	}


	/**
	 * Built-in types use their own type name, from toString(), as integration type; others use the
	 * subclass value.
	 */
	private String getIntegrationObjectType(final PluginConstants.PluginType objectType) {
		if (isPendingTransporterRequest(objectType) || isUncommittedSavepoint(objectType) || isBackupRelease(objectType)) {
			return objectType.toString();
		}
		return getIntegrationObjectType();
	}


	@Override
	public boolean reportRemoval(final ReportRemovalRequest request) {
		// Unlike creation, no role hint is required.
		if (StringUtils.isEmpty(request.getIdentifier()) || (request.getObjectType() == null)) {
			throw new IllegalArgumentException("incorrect object attribute value");
		}

		var hvType = getHvType(request.getObjectType());
		var integrationObjectType = getIntegrationObjectType(request.getObjectType());

		// produce remove request
		ReportObjectRemovedRequest req = new ReportObjectRemovedRequest().
				setHvType(hvType).
				setJob(job).
				setIntegrationObjectType(integrationObjectType).
				setParentType(PluginDtoHelperService.fromPluginType(hvType, request.getParentType())).
				setParentIdentifier(request.getParentIdentifier()).
				setObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getObjectType())).
				setObjectIdentifier(request.getIdentifier());

		// delete
		try {
			// Only the service call is retried; the request built above is reused on every
			// attempt.
			return reportWithRetry(
					"removal",
					String.valueOf(request.getObjectType()) + " " + request.getIdentifier(),
					() -> volatileObjectService.reportRemoval(req));
		} finally {
			// forget created object
			synchronized (activeObjects) {
				// Runs in finally, so the object is forgotten even when all attempts fail or an
				// exception escapes.
				if (activeObjects.remove(constructUuid(req)) == null) {
				}
			}
		}
	}


	/**
	 * Returns true on the first attempt whose closure reaches its end, otherwise false after
	 * logging once. Example: attempt 1 fails, wait about 1.5 to 2.5 s; attempt 2 fails, wait about
	 * 3 to 5 s; attempt 3 fails, no wait, log and return false.
	 */
	private boolean reportWithRetry(final String operation, final String subject, final ExecuteClosure closure) {
		long started = System.currentTimeMillis();
		int attempts = 0;

		for (int attempt = 1; attempt <= REPORT_ATTEMPTS; attempt++) {
			attempts = attempt;
			// An array so the lambda can set it; it stays false when the closure does not reach
			// its end, which counts as a failed attempt.
			boolean[] completed = { false };
			runAsService.runAsNoException(() -> {
				closure.execute();
				completed[0] = true;
			}, accountInfo);
			if (completed[0]) {
				return true;
			}

			if (attempt == REPORT_ATTEMPTS) {
				break;
			}

			long delayMs = getReportRetryDelayMs(attempt);
			long elapsedMs = System.currentTimeMillis() - started;
			// Example: if 27 s have passed and the next wait is 4.2 s, 31.2 s exceeds 30 s, so the
			// loop stops without running another attempt.
			if (elapsedMs + delayMs > REPORT_DEADLINE_MS) {
				break;
			}

			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and gives up instead of retrying.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Reached on the final failure, a deadline stop or an interrupt; attempts holds how many
		// closures actually ran.
		LOG.error(
				"Volatile object {} of {} for job {} failed after {} attempt(s) in {} ms; giving up",
				operation, subject, (job == null) ? null : job.getId(), attempts, System.currentTimeMillis() - started);
		return false;
	}


	/**
	 * Compute the delay before retrying a [{@link #reportWithRetry}] flight.
	 * <p>
	 * The delays are fixed, not exponential, with a +/-25% jitter applied.
	 *
	 * @param failedAttempt 1-based index of the attempt that just failed.
	 *
	 * @return Delay in milliseconds.
	 */
	protected long getReportRetryDelayMs(int failedAttempt) {
		// index safely; the loop would not wait after the final attempt anyway
		long base = REPORT_RETRY_DELAYS_MS[Math.min(failedAttempt, REPORT_RETRY_DELAYS_MS.length) - 1];
		// failedAttempt must be at least 1: 1 gives base 2000, 2 gives 4000, and 3 or more clamps
		// to the last entry, 4000.
		return withJitter(base, ThreadLocalRandom.current().nextDouble());
	}


	/**
	 * Example: base 4000 with random 0.9 gives factor 1.2 and 4800 ms, random 0 gives 3000 ms;
	 * nextDouble never returns 1, so the factor stays below 1.25.
	 */
	static long withJitter(long baseMs, double random) {
		double factor = 0.75 + 0.5 * random; // random: [0..1] -> factor: [0.75..1.25]
		return Math.round(baseMs * factor);
	}


	public void reportObsolete(ReportObsoleteRequest request) {
		reportInactive(request, false);
	}


	/**
	 * Same as reportObsolete but asks the service to mark the object unknown.
	 */
	public void reportUnknown(ReportObsoleteRequest request) {
		reportInactive(request, true);
	}


	/**
	 * Runs once, without reportWithRetry, and returns nothing, so callers get no failure signal.
	 */
	private void reportInactive(ReportObsoleteRequest request, boolean unknown) {
		if (StringUtils.isEmpty(request.getIdentifier()) || (request.getObjectType() == null)) {
			throw new IllegalArgumentException("incorrect object attribute value");
		}

		// Building the request, the mark call and forgetting the key all run inside the run-as
		// closure; if the mark call throws, the key stays in activeObjects.
		runAsService.runAsNoException(() -> {

			var hvType = getHvType(request.getObjectType());
			var integrationObjectType = getIntegrationObjectType(request.getObjectType());

			// produce mark request
			ReportObjectCreatedRequest req = new ReportObjectCreatedRequest().
					setHvType(hvType).
					setJob(job).
					setIntegrationObjectType(integrationObjectType).
					setParentType(PluginDtoHelperService.fromPluginType(hvType, request.getParentType())).
					setParentIdentifier(request.getParentIdentifier()).
					setObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getObjectType())).
					setObjectIdentifier(request.getIdentifier()); // less data is enough

			// The mark API takes a list; here it holds only this one request.
			List<ReportObjectCreatedRequest> createdRequests = new ArrayList<>();
			createdRequests.add(req);

			MarkObsoleteRequest markRequest = new MarkObsoleteRequest().setObjects(createdRequests);
			if (unknown) {
				volatileObjectService.markUnknown(markRequest);
			} else {
				volatileObjectService.markObsolete(markRequest);
			}

			// forget created object
			synchronized (activeObjects) {
				// Drops the key whether or not a creation was recorded; a missing key changes
				// nothing.
				if (activeObjects.remove(constructUuid(req)) == null) {
				}
			}
		}, accountInfo);
	}


	/**
	 * @return Snapshot of active (but probably obsolete) objects created by a particular plugin instance.
	 */
	public List<ReportObjectCreatedRequest> getActiveObjects() {
		// Iterating a synchronized map's values needs the map's lock held, so the copy is made
		// inside it; the returned list does not follow later changes.
		synchronized (activeObjects) {
			return new ArrayList<>(activeObjects.values());
		}
	}


	/**
	 * Plain string concatenation of the four fields in a fixed order; a null field contributes the
	 * text null.
	 */
	private String constructUuid(ReportObjectCreatedRequest request) {
		return request.getParentType() + request.getParentIdentifier() + request.getObjectType() + request.getObjectIdentifier();
	}


	/**
	 * Same field order as the creation overload, so a removal finds the entry stored at creation.
	 */
	private String constructUuid(ReportObjectRemovedRequest request) {
		return request.getParentType() + request.getParentIdentifier() + request.getObjectType() + request.getObjectIdentifier();
	}


	public EventConstants.ACTIVITY getActivity() {
		return activity;
	}


	/**
	 * Called only for object types other than the three built-in ones.
	 */
	protected abstract VolatileObjectInfo getObjectInfo(ReportCreationRequest request);


	/**
	 * Used for every object type other than the three built-in ones, which get NONE.
	 */
	protected abstract CommonConstants.HvType getHvType();


	/**
	 * Used for every object type other than the three built-in ones, which use their type name.
	 */
	protected abstract String getIntegrationObjectType();
}
