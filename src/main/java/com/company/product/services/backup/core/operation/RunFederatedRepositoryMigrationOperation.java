/*
 * Moves the savepoints of one federated repository member, or of one given backup object on it, to
 * other members of its federated repository, and lets a running move be stopped. run locks the
 * member and removes obsolete savepoints that are pending migration or orphaned. It then collects
 * each object's savepoints with progress weights, reserves transporter load, and migrates the
 * objects one by one through the migration service, each under an object lock. After each object,
 * handleMigrateBackupObjectResponse either finalizes the copies and orphans or removes the
 * sources, or removes the partial copies. Running progress listeners sit in a static map keyed by
 * tenant, member VID and activity UUID, so stop, called from another request, can flag them.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.core.call.StopMigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.dto.BackupObjectMigrationInfo;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError1;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError2;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError3;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError5;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError6;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError7;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError8;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError9;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFailedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFinishedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStartedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStoppedEvent;
import com.company.product.services.backup.core.exception.BackupRepositoryMigrationException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.MigrateBackupObjectOperation;
import com.company.product.services.backup.core.operations.MigrateRepositoryOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.BackupRepositoryMigrationService;
import com.company.product.services.backup.repository.BackupRepositoryMigrationServiceException;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.RunRepositoryMigrationResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.dto.RepositoryMigrationContext;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.ProgressWriter;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose run and stop can execute on different threads; they meet only through the
 * static PENDING_STOP_LISTENERS map and the operation registered under the member VID, so stop can
 * reach a run started by another request.
 */
@Component("RunFederatedRepositoryMigrationOperation")
public class RunFederatedRepositoryMigrationOperation extends AbstractRepositoryOperation {

	/**
	 * Performs the actual per-object migration in runMigration; this class prepares the context,
	 * locks, transporter load and savepoint cleanup around that call.
	 */
	@Autowired
	private BackupRepositoryMigrationService backupRepositoryMigrationService;

	@Autowired
	private BackupRepositoryService backupRepositoryService;

	@Autowired
	private TransporterLoadManagerService transporterLoadManagerService;

	/**
	 * Timeout value handed to the non-job transporter load request built in assignTransporterLoad.
	 */
	private static final int TRANSPORTER_LOAD_TIMEOUT = 3600;

	/** Total progress span shared among the migrated backup objects. */
	private static final int FULL_PROGRESS = 10000;
	/** Running per-activity stop listeners, keyed by tenant, member VID and activity UUID. */
	private static final Map<String, ProgressListener> PENDING_STOP_LISTENERS = new ConcurrentHashMap<>();

	/**
	 * Runs one migration activity end to end and rethrows any failure as BackupServiceException
	 * wrapping the root cause, after emitting a failed event. A negative migration result does not
	 * throw: handleMigrationResponse only emits the matching event. The flags declared below tell
	 * the catch and finally blocks which side effects have happened, so they undo only those:
	 * member status, stop-map entry, registered operation and lock.
	 */
	public void run(MigrateFederatedRepositoryRequest request) throws BackupServiceException {
		LockContainer lock = null;
		BackupRepository federatedRepositoryMember = gr.reattach(request.getBackupRepository());
		// The owning federated repository is loaded by the member's federated repository id; a
		// request with no backup object migrates every object related to the member.
		BackupRepository federatedRepository = gr.get(BackupRepository.class, federatedRepositoryMember.getFederatedRepositoryId());
		BackupObject backupObject = request.getBackupObject() != null ? gr.reattach(request.getBackupObject()) : null;

		DateTime start = DatetimeUtils.getCurrentDatetime();
		// A fresh UUID per call identifies this activity in events and in the stop key, so two
		// runs on the same member get separate stop-map entries.
		String processUuid = java.util.UUID.randomUUID().toString();
		String memberVid = InventoryTypeService.toVid(federatedRepositoryMember);
		String stopKey = toPendingStopKey(memberVid, processUuid);
		Operation operation = null;
		ProgressListener pl = null;
		boolean stopListenerRegistered = false;
		boolean memberStatusSet = false;
		try {
			this.alerter.setLogPrefix(Options.prefixedBy(federatedRepositoryMember));
			this.alerter.l7info("activity.backup.federated.repo.migration.start",
					request.getInitiator(),
					federatedRepositoryMember.getName(),
					backupObject != null ? backupObject.getName() : "",
					federatedRepository.getName());

			// This preview list only guards against an empty member and supplies the first object
			// for the lock alarm; the real list is recollected after locking, where objects may
			// still be skipped.
			List<BackupObject> previewBackupObjects = backupObject != null ? Collections.singletonList(backupObject) :
					this.backupObjectService.getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);
			if (previewBackupObjects.isEmpty()) {
				throw new BackupRepositoryMigrationException(Lang.get("activity.backup.federated.repo.migration.failed.empty.backup.object",
						federatedRepositoryMember.getName()));
			}

			AbstractEvent event = new FederatedRepositoryMigrationStartedEvent(
					federatedRepository,
					federatedRepositoryMember,
					backupObject,
					processUuid,
					previewBackupObjects.size())
					.setBackupRepositoryName(federatedRepositoryMember.getName())
					.setFederatedRepositoryName(federatedRepository.getName())
					.setBackupObjectName(backupObject != null ? backupObject.getName() : null)
					.setInitiator(request.getInitiator())
					.setInitiatorUser(request.getInitiatorUser());
			// The listener is published in the stop map before the lock is taken, so a stop
			// request arriving during locking is seen by the isStopped check right after it.
			pl = getProgressListener(event, federatedRepositoryMember, PlatformEventConstants.TYPE.EVENT, null, 100);
			PENDING_STOP_LISTENERS.put(stopKey, pl);
			stopListenerRegistered = true;

			lock = lockBackupRepositoryForMigration(federatedRepositoryMember, previewBackupObjects.get(0));

			// A stop seen here ends the run with a stopped event and no exception; finally still
			// removes the stop-map entry and releases the lock.
			if (pl.isStopped()) {
				this.alerter.eventInfo(EventConstants.SOURCE.BACKUP,
						new FederatedRepositoryMigrationStoppedEvent(federatedRepositoryMember,
								processUuid,
								Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds()));
				return;
			}

			// The entities are reattached again now that the lock is held, and the rest of the run
			// works on these instances.
			federatedRepository = gr.reattach(federatedRepository);
			federatedRepositoryMember = gr.reattach(federatedRepositoryMember);
			backupObject = backupObject == null ? null : gr.reattach(backupObject);
			// The cleanup runs before collecting, so savepoints it removes are not seen by
			// collectMigrationBackupInfo; it logs its own errors and does not throw.
			doBeforeRunMigrate(federatedRepositoryMember);
			List<BackupObjectMigrationInfo> migrationInfos = collectMigrationBackupInfo(federatedRepository,
					federatedRepositoryMember, backupObject, true);

			// The repository-level operation is registered uniquely under the member VID; stop
			// falls back to its progress listener when no stop-map entry matches.
			operation = new MigrateRepositoryOperation(Lang.get("services.backup.federated.operation.migration.member",
					federatedRepository.getName(),
					federatedRepositoryMember.getName()), pl);
			this.operationService.registerUnique(memberVid, operation);

			// MIGRATING is set only around startMigration and reset to NONE right after it;
			// memberStatusSet tells the catch block whether the reset is still owed when
			// startMigration throws.
			repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepositoryMember, StateInfo.STATUS.MIGRATING));
			memberStatusSet = true;
			RunRepositoryMigrationResponse response = this.startMigration(pl, federatedRepository, federatedRepositoryMember, migrationInfos);
			repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepositoryMember, StateInfo.STATUS.NONE));
			memberStatusSet = false;
			// Response events and the asynchronous full discovery of the federated repository
			// happen only after the member status is back to NONE.
			this.handleMigrationResponse(response, federatedRepository, federatedRepositoryMember, backupObject, operation, processUuid);
			doAfterRunMigrate(federatedRepository);
		} catch (Throwable t) {
			// Only the root cause is kept as the cause of the rethrown exception, so wrapping
			// layers added by nested calls are dropped.
			Throwable rootCause = Utils.getRootCause(t);
			if (memberStatusSet) {
				try {
					repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepositoryMember, StateInfo.STATUS.NONE));
				} catch (RepositoryServiceException e) {
					this.alerter.error(e);
				}
			}
			// Duration comes from the operation once it is registered, otherwise from the start
			// timestamp, since an empty member, a lock refusal or a collection failure all end the
			// run before registration.
			int second = operation != null ? operation.getDurationSeconds() :
					Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds();
			this.alerter.eventInfo(EventConstants.SOURCE.BACKUP,
					new FederatedRepositoryMigrationFailedEvent(federatedRepositoryMember, processUuid, second));
			throw new BackupServiceException(rootCause);

		} finally {
			// Finally runs on normal return, early stop and failure alike.
			if (stopListenerRegistered) {
				PENDING_STOP_LISTENERS.remove(stopKey, pl);
			}
			// operation is still null here when the run ended before registration.
			this.operationService.unregister(operation);
			if (lock != null) {
				this.lockService.unlock(lock);
			}
		}
	}

	/**
	 * Turns the final response into exactly one finished, stopped or failed event, checked in that
	 * order, timed by the registered operation's duration; run calls it only after that operation
	 * exists.
	 */
	void handleMigrationResponse(RunRepositoryMigrationResponse response,
								 BackupRepository federatedRepository,
								 BackupRepository federatedRepositoryMember,
								 BackupObject backupObject,
								 Operation operation,
								 String processUuid) {
		this.alerter.l7info("activity.backup.federated.repo.migration.finish",
				federatedRepositoryMember.getName(),
				backupObject != null ? backupObject.getName() : "",
				federatedRepository.getName(),
				response.getResult(),
				response.getReason());
		if (response.isSuccess()) {
			this.alerter.eventInfo(EventConstants.SOURCE.BACKUP,
					new FederatedRepositoryMigrationFinishedEvent(federatedRepositoryMember, processUuid, operation.getDurationSeconds()));
		} else if (response.isStopped()) {
			this.alerter.eventInfo(EventConstants.SOURCE.BACKUP,
					new FederatedRepositoryMigrationStoppedEvent(federatedRepositoryMember, processUuid, operation.getDurationSeconds()));
		} else {
			this.alerter.eventInfo(EventConstants.SOURCE.BACKUP,
					new FederatedRepositoryMigrationFailedEvent(federatedRepositoryMember, processUuid, operation.getDurationSeconds()));
		}
	}

	/**
	 * Collects the migration info for each backup object of the member (or only the given backup object),
	 * skipping backup objects without savepoints, with duplicated savepoints, or whose savepoints are already
	 * present on another member. Throws when nothing is left to migrate.
	 */
	List<BackupObjectMigrationInfo> collectMigrationBackupInfo(BackupRepository federatedRepository,
															   BackupRepository repositoryMember,
															   BackupObject backupObject,
															   boolean verbose) throws BackupObjectServiceException, BackupRepositoryMigrationException {
		List<BackupObjectMigrationInfo> migrationInfos = new ArrayList<>();
		if (verbose) {
			this.alerter.l7info("activity.backup.federated.repo.migration.collect.backup.start",
					federatedRepository.getName(),
					repositoryMember.getName(),
					backupObject != null ? backupObject.getName() : "");
		}
		List<BackupObject> backupObjects;
		if (backupObject != null) {
			backupObjects = new ArrayList<>();
			backupObjects.add(backupObject);
		} else {
			backupObjects = this.backupObjectService.getBackupObjectRelatedToRepositoryMember(federatedRepository, repositoryMember);
		}

		// Checks run in order and the first match picks the skip message: no non-orphan savepoints
		// on the member, any savepoint flagged duplicated, then any planned UUID already present
		// on another member. Skipped objects are only logged, never failed.
		for (BackupObject bo : backupObjects) {
			List<Savepoint> savepointList = getMigrationSavepointList(repositoryMember, bo);
			String skipKey = null;
			if (savepointList.isEmpty()) {
				skipKey = "activity.backup.federated.repo.migration.collect.backup.failed1";
			} else if (savepointList.stream().anyMatch(sp -> sp.getCheckState().isDuplicatedSavepoint())) {
				skipKey = "activity.backup.federated.repo.migration.collect.backup.failed2";
			} else if (isAlreadyContainMigratingSavepoint(repositoryMember, bo, savepointList)) {
				skipKey = "activity.backup.federated.repo.migration.collect.backup.failed3";
			}
			if (skipKey != null) {
				if (verbose) {
					this.alerter.l7info(skipKey, bo.getName());
				}
				continue;
			}

			// Each object carries its savepoints and each savepoint's share of FULL_PROGRESS,
			// keyed by savepoint id.
			BackupObjectMigrationInfo migrationInfo = new BackupObjectMigrationInfo()
					.setBackupRepository(repositoryMember)
					.setBackupObject(bo)
					.setSavepointList(savepointList)
					.setSavepointProgresses(computeSavepointWeights(savepointList));
			migrationInfos.add(migrationInfo);
			if (verbose) {
				this.alerter.l7info("activity.backup.federated.repo.migration.collect.backup.result",
						bo.getName(), migrationInfo.toString());
			}
		}
		// An empty result throws even in non-verbose mode; run turns it into a failed event before
		// any status change or transporter load.
		if (migrationInfos.isEmpty()) {
			throw new BackupRepositoryMigrationException(Lang.get("activity.backup.federated.repo.migration.failed.empty.backup.object",
					repositoryMember.getName()));
		}
		if (verbose) {
			this.alerter.l7info("activity.backup.federated.repo.migration.collect.backup.finish",
					migrationInfos.size(),
					migrationInfos.toString());
		}
		return migrationInfos;
	}

	/**
	 * Weights each savepoint by its consumed size. Example: consumed 100, 300 and null give sizes
	 * 100, 300 and 0, and weights 2500, 7500 and 0. Because the map is keyed by id, two savepoints
	 * sharing an id keep only the later weight.
	 */
	static Map<Long, Integer> computeSavepointWeights(List<Savepoint> savepoints) {
		long[] sizes = savepoints.stream().mapToLong(RunFederatedRepositoryMigrationOperation::getConsumed).toArray();
		int[] weights = distributeProgress(sizes);
		Map<Long, Integer> savepointWeights = new HashMap<>();
		for (int i = 0; i < weights.length; i++) {
			savepointWeights.put(savepoints.get(i).getId(), weights[i]);
		}
		return savepointWeights;
	}

	/**
	 * One weight per migration info, from the summed consumed sizes of its savepoints, with a null
	 * list counting as 0. The indexes match migrationInfos, which startMigration relies on when it
	 * reads backupObjectWeights[index].
	 */
	static int[] computeBackupObjectWeights(List<BackupObjectMigrationInfo> migrationInfos) {
		return distributeProgress(
				migrationInfos.stream()
						.mapToLong(info -> info.getSavepointList() == null ? 0 :
								info.getSavepointList().stream()
										.mapToLong(RunFederatedRepositoryMigrationOperation::getConsumed)
										.sum())
						.toArray());
	}

	/**
	 * Splits {@link #FULL_PROGRESS} into one weight per element in {@code sizes}, proportional to
	 * {@code sizes} (equal when all sizes are 0). Weights are derived from cumulative boundaries, so
	 * for a non-empty array they add up to FULL_PROGRESS.
	 */
	static int[] distributeProgress(long[] sizes) {
		int[] parts = new int[sizes.length];
		long total = java.util.Arrays.stream(sizes).sum();
		// With a positive total each element counts its size; with an all-zero total each counts 1
		// and the divisor becomes the element count, giving equal shares. An empty array returns
		// an empty result without entering the loop.
		long divisor = total > 0 ? total : sizes.length;
		long cumulative = 0;
		int previousBoundary = 0;
		for (int i = 0; i < sizes.length; i++) {
			cumulative += total > 0 ? sizes[i] : 1;
			// Flooring cumulative boundaries instead of each share keeps rounding from piling up:
			// sizes 1, 1, 1 give boundaries 3333, 6666 and 10000 and parts 3333, 3333 and 3334, so
			// the last part absorbs the remainder.
			int boundary = (int) Math.floor((double) cumulative / divisor * FULL_PROGRESS);
			parts[i] = boundary - previousBoundary;
			previousBoundary = boundary;
		}
		return parts;
	}

	/**
	 * Null or negative consumed sizes count as 0, so they cannot lower the totals used for the
	 * weights.
	 */
	private static long getConsumed(Savepoint savepoint) {
		Long consumed = savepoint.getConsumed();
		return consumed != null ? Math.max(0, consumed) : 0;
	}

	/**
	 * Migrates the collected objects one after another on one shared context. Transporter load is
	 * checked and reserved once up front. Any throwable, including the load refusals from
	 * manageTransporterLoad, is rethrown as BackupRepositoryMigrationServiceException after
	 * finally releases what the context holds. A stop, or a failure without the continue flag,
	 * returns that object's response at once; otherwise the result is succeeded only if every
	 * object succeeded, else failed(false).
	 */
	private RunRepositoryMigrationResponse startMigration(ProgressListener pl,
														  BackupRepository federatedRepository,
														  BackupRepository federatedRepositoryMember,
														  List<BackupObjectMigrationInfo> migrationInfos) throws BackupRepositoryMigrationServiceException {
		RepositoryMigrationContext context = new RepositoryMigrationContext();
		boolean successForAllBackup = true;
		List<BackupObject> duplicatedBackupObjects = new ArrayList<>();
		try {
			int currentProgress = 0;
			// Load is handled before the loop, with the first object used only for alarms;
			// migrationInfos is not empty because collectMigrationBackupInfo throws otherwise.
			this.manageTransporterLoad(context, pl, federatedRepository, federatedRepositoryMember,
					migrationInfos.get(0).getBackupObject());

			int[] backupObjectWeights = computeBackupObjectWeights(migrationInfos);
			for (int index = 0; index < migrationInfos.size(); index++) {
				BackupObjectMigrationInfo migrationInfo = migrationInfos.get(index);
				BackupObject backupObject = migrationInfo.getBackupObject();
				// Each object owns the span from currentProgress to currentProgress plus its
				// weight. Example: weights 2500 and 7500 give spans 0 to 2500 and 2500 to 10000.
				int totalBackupObjectProgress = backupObjectWeights[index];
				int finishProgress = currentProgress + totalBackupObjectProgress;
				// A copy of currentProgress is taken because the lambda below needs an effectively
				// final value while currentProgress keeps moving.
				int finalCurrentProgress = currentProgress;
				// Writes the object's own progress as a percent of its span; a failed write is
				// logged and does not interrupt the migration.
				ProgressWriter progressWriter = progress -> {
					try {
						this.backupObjectService.setProgress(backupObject,
								toBackupObjectPercent(progress, finalCurrentProgress, totalBackupObjectProgress));
					} catch (BackupObjectServiceException e) {
						this.alerter.error(e);
					}
				};
				// The object-level listener is derived from the run's listener over this span, and
				// migrateBackupObject and the migration service both receive it.
				ProgressListener backupObjectPl = pl.withSpan(currentProgress, finishProgress, progressWriter, true);

				currentProgress += totalBackupObjectProgress; // next starting position

				RunRepositoryMigrationResponse response = this.migrateBackupObject(context, backupObjectPl, federatedRepository, federatedRepositoryMember, migrationInfo);

				// A backup object is only complete once every source savepoint has a migrated counterpart.
				if (response.isSuccess() && !isEverySavepointAccounted(context, federatedRepositoryMember, migrationInfo.getSavepointList())) {
					this.alerter.l7error("activity.backup.federated.repo.migration.bo.incomplete",
							backupObject.getName(), federatedRepositoryMember.getName());
					response = RunRepositoryMigrationResponse.failed(false)
							.setReason(Lang.get("activity.backup.federated.repo.migration.bo.incomplete",
									backupObject.getName(), federatedRepositoryMember.getName()));
				}
				// Handling runs for every outcome, stop and failure included, so copies are
				// finalized or removed before the loop decides whether to go on. A true result
				// means orphan source savepoints were kept, and the object is added to the warning
				// alarm.
				boolean hasDuplicatedSavepoint = this.handleMigrateBackupObjectResponse(response, context, federatedRepositoryMember, backupObject, migrationInfo.getSavepointList());
				if (hasDuplicatedSavepoint) {
					duplicatedBackupObjects.add(backupObject);
				}

				// A stop or a non-continuable failure ends the loop early; finally still releases
				// the context's locks and loads and raises the duplicate warning for the objects
				// handled so far.
				if (response.isStopped() || (response.isFailed() && !response.isContinueToOtherBackups())) {
					return response;
				} else if (successForAllBackup && !response.isSuccess()) {
					successForAllBackup = false;
				}
			}
		} catch (Throwable t) {
			throw new BackupRepositoryMigrationServiceException(t);
		} finally {
			// Releases whatever target lock and loads the context still holds, including the case
			// where manageTransporterLoad threw after reserving source load.
			this.removeLockingAndTransporterLoad(context);
			if (!duplicatedBackupObjects.isEmpty()) {
				this.alerter.alarmWarning(com.company.product.services.event.EventConstants.SOURCE.BACKUP,
						new EventError365(federatedRepository, duplicatedBackupObjects));
			}
		}
		return successForAllBackup ? RunRepositoryMigrationResponse.succeeded() : RunRepositoryMigrationResponse.failed(false);
	}

	/**
	 * Maps the run's progress value to 0 to 100 for one object. Example: span start 2500, width
	 * 7500 and progress 6250 give 3750 / 7500 = 50. Values outside the span clamp to 0 or 100, and
	 * a zero or negative width returns 0 without dividing.
	 */
	static int toBackupObjectPercent(int progress, int spanStart, int spanWidth) {
		if (spanWidth <= 0) {
			return 0;
		}
		int percent = (int) (((float) (progress - spanStart) / spanWidth) * 100);
		return Math.max(0, Math.min(100, percent));
	}

	/**
	 * A backup object is complete only when every source savepoint has a migrated counterpart: a
	 * savepoint with the same UUID but a different id, located on another repository than the source
	 * member and still in {@code MIGRATE_PENDING} state.
	 */
	static boolean isEverySavepointAccounted(RepositoryMigrationContext context,
	                                         BackupRepository sourceMember,
	                                         List<Savepoint> sourceSavepoints) {
		// A null migrated list counts as empty, so any non-empty source list fails, while an empty
		// source list always passes because allMatch on no elements is true. Example: source id 10
		// with UUID u on member 5 is matched by a MIGRATE_PENDING savepoint with id 42 and UUID u
		// on repository 7.
		List<Savepoint> migratedSavepoints = context.getMigratedSavepoint() != null ? context.getMigratedSavepoint() : Collections.emptyList();
		return sourceSavepoints.stream().allMatch(source -> migratedSavepoints.stream().anyMatch(target ->
				target != null
						&& target.getId() != null
						&& !target.getId().equals(source.getId())
						&& java.util.Objects.equals(target.getUuid(), source.getUuid())
						&& target.getActualRepositoryId() != null
						&& !target.getActualRepositoryId().equals(sourceMember.getId())
						&& Savepoint.CHECK_STATE.MIGRATE_PENDING.equals(target.getCheckState())));
	}


	/**
	 * Migrates one backup object and does not throw: any throwable, lock refusal and precondition
	 * failures included, is logged and returned as failed(false) with its message as the reason.
	 * Status, operation and lock are undone in finally, in reverse order of setup.
	 */
	RunRepositoryMigrationResponse migrateBackupObject(
			RepositoryMigrationContext context,
			ProgressListener pl,
			BackupRepository federatedRepository,
			BackupRepository federatedRepositoryMember,
			BackupObjectMigrationInfo migrationInfo) {
		LockContainer lock = null;
		Operation operation = null;
		BackupObject backupObject = migrationInfo.getBackupObject();
		backupObject = gr.reattach(backupObject);
		boolean statusSet = false;

		try {
			this.alerter.l7info("activity.backup.federated.repo.migration.bo.start",
					backupObject.getName(),
					federatedRepositoryMember.getName(),
					federatedRepository.getName(),
					migrationInfo.toString());

			lock = lockBackupObjectForMigration(federatedRepositoryMember, backupObject);

			checkPreconditionsForBackupObject(federatedRepository, federatedRepositoryMember, backupObject);

			// The stop check follows locking and the precondition check, so a stop that arrives
			// during those steps still avoids marking the object MIGRATING.
			if (pl.isStopped()) {
				return RunRepositoryMigrationResponse.stopped();
			}
			operation = new MigrateBackupObjectOperation(
					Lang.get("services.backup.federated.operation.bo.migration.member",
							backupObject.getName(),
							federatedRepository.getName(),
							federatedRepositoryMember.getName()), pl);
			this.operationService.registerUnique(InventoryTypeService.toVid(backupObject), operation);
			this.backupObjectService.updateBackupObjectStatus(backupObject, BackupObjectStateInfo.STATUS.MIGRATING);
			statusSet = true;
			// The context is shared by all objects of the run; resetStateForBackupObject is called
			// on it right before each object's runMigration, after every early exit above.
			context.resetStateForBackupObject();
			return this.backupRepositoryMigrationService.runMigration(context, pl, federatedRepository, federatedRepositoryMember, migrationInfo);
		} catch (Throwable t) {
			this.alerter.l7info("activity.backup.federated.repo.migration.bo.failed",
					backupObject.getName(),
					t.getMessage());
			return RunRepositoryMigrationResponse.failed(false).setReason(t.getMessage());
		} finally {
			if (statusSet) {
				try {
					this.backupObjectService.updateBackupObjectStatus(backupObject, BackupObjectStateInfo.STATUS.NONE);
				} catch (Throwable t) {
					this.alerter.error(t);
				}
			}
			this.operationService.unregister(operation);
			if (lock != null) {
				this.lockService.unlock(lock);
			}
		}
	}

	/**
	 * Do some steps before migrate backup objects for the given federated repository member
	 */
	private void doBeforeRunMigrate(BackupRepository federatedRepositoryMember) {
		this.cleanupSavepointBeforeRunMigrateForBackupObject(federatedRepositoryMember);
	}

	/**
	 * Do some steps after migrate backup objects for the given federated repository
	 */
	private void doAfterRunMigrate(BackupRepository federatedRepository) {
		this.refreshRepository(federatedRepository);
	}

	/**
	 * Before migrating backup objects, removes the member's savepoints that are marked obsolete in the
	 * volatile objects and are pending migration or orphaned, and reports their removal.
	 */
	private void cleanupSavepointBeforeRunMigrateForBackupObject(BackupRepository federatedRepositoryMember) {
		try {
			this.alerter.l7info("activity.backup.federated.repo.migration.cleanup.savepoint", federatedRepositoryMember.getName());
			// Volatile objects are listed for the SAVEPOINT type with HvType.NONE, the same values
			// this class uses when it reports savepoints as volatile objects.
			List<VolatileObject> voList = this.volatileObjectService.getVolatileObjects(CommonConstants.HvType.NONE, ResourceConstants.TYPE.SAVEPOINT, null);
			if (voList == null || voList.isEmpty()) {
				this.alerter.l7info("activity.backup.federated.repo.migration.cleanup.savepoint.success", federatedRepositoryMember.getName(), 0);
				return;
			}
			Map<Long, List<Savepoint>> volatileBackupMap = new HashMap<>();
			for (VolatileObject vo : voList) {
				// Only OBSOLETE entries whose savepoint still loads, lies on this member and is
				// pending migration or orphaned are grouped, keyed by the savepoint's backup
				// object id.
				if (!VolatileObject.STATE.OBSOLETE.equals(vo.getState())) {
					continue;
				}
				Savepoint savepoint = gr.get(Savepoint.class, vo.getObjectId());
				if (savepoint == null) {
					continue;
				}
				if (savepoint.getActualRepositoryId().equals(federatedRepositoryMember.getId())
						&& (savepoint.getCheckState().isMigratingPendingSavepoint()
						|| savepoint.getCheckState().isOrphanSavepoint())) {
					Long backupId = savepoint.getBackupObjectSavepointId();
					if (!volatileBackupMap.containsKey(backupId)) {
						volatileBackupMap.put(backupId, new ArrayList<>());
					}
					volatileBackupMap.get(backupId).add(savepoint);
				}
			}
			if (volatileBackupMap.isEmpty()) {
				this.alerter.l7info("activity.backup.federated.repo.migration.cleanup.savepoint.success", federatedRepositoryMember.getName(), 0);
				return;
			}
			int totalSavepointRemoved = 0;
			for (Map.Entry<Long, List<Savepoint>> entry : volatileBackupMap.entrySet()) {
				Long backupId = entry.getKey();
				// The grouping key is used as the BackupObject id for the removal call.
				BackupObject backupObject = gr.get(BackupObject.class, backupId);
				List<Savepoint> volatileSavepointList = entry.getValue();

				RemoveSavepointsResponse removeSavepointsResponse = null;
				try {
					// A failed removal is logged and leaves the response null, so that group
					// counts zero removed and none of its savepoints is reported removed.
					removeSavepointsResponse = this.removeSavepointList(backupObject, volatileSavepointList);
				} catch (Throwable t) {
					this.alerter.error(t);
				}
				if (removeSavepointsResponse != null) {
					totalSavepointRemoved += removeSavepointsResponse.getRemovedUuids().size();
				}

				// Removal is reported only for savepoints whose UUID the backend returned as
				// removed; the others keep their volatile entries.
				for (Savepoint removedSp : volatileSavepointList) {
					if (removeSavepointsResponse == null || !removeSavepointsResponse.getRemovedUuids().contains(removedSp.getUuid())) {
						continue;
					}
					try {
						ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
								.setHvType(CommonConstants.HvType.NONE)
								.setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
								.setObjectType(ResourceConstants.TYPE.SAVEPOINT)
								.setObjectIdentifier(removedSp.getId().toString())
								.setParentIdentifier(removedSp.getActualRepositoryId().toString());
						this.volatileObjectService.reportRemoval(removeRequest);
					} catch (VolatileObjectServiceException e) {
						this.alerter.error(e);
					}
				}
			}
			this.alerter.l7info("activity.backup.federated.repo.migration.cleanup.savepoint.success", federatedRepositoryMember.getName(), totalSavepointRemoved);
		} catch (Throwable t) {
			this.alerter.error(t);
		}
	}

	/**
	 * Handle migrate backup object response and orphan savepoints, making final update about the backup object and its savepoint list
	 * after migrating them.
	 */
	private boolean handleMigrateBackupObjectResponse(RunRepositoryMigrationResponse response,
													  RepositoryMigrationContext context,
													  BackupRepository federatedRepositoryMember,
													  BackupObject backupObject,
													  List<Savepoint> orPhanSavepointList) {
		boolean hasDuplicatedSavepoint = false;
		try {
			// The member's repository time is fetched only when immutable object locks are
			// supported; it is later used to decide whether the source savepoint is still
			// immutable.
			boolean isSupportImmutable = federatedRepositoryMember.isImmutableObjectLockSupported();
			DateTime federatedRepositoryMemberTime = isSupportImmutable ? this.backupRepositoryService.getRepositoryTime(federatedRepositoryMember) : null;
			this.alerter.l7info("activity.backup.federated.repo.migration.bo.finish",
					backupObject.getName(),
					response.getResult(),
					response.getReason(),
					context.toString(),
					orPhanSavepointList.stream().map(Savepoint::getUuid).collect(Collectors.joining(", ")));

			// On success, finalize the migrated savepoints, then mark the source savepoints as orphaned and
			// remove them unless the member still holds immutable savepoints
			if (response.isSuccess()) {
				// Only copies still in MIGRATE_PENDING are finalized: each becomes NEUTRAL and is
				// saved, job records are pointed from the source to the copy, immutability is
				// copied when supported, its migration metadata is cleared and its volatile entry
				// is reported removed.
				for (Savepoint migratedSp : context.getMigratedSavepoint()) {
					if (Savepoint.CHECK_STATE.MIGRATE_PENDING.equals(migratedSp.getCheckState())) {
						migratedSp.setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
						this.gr.save(migratedSp);

						// update migrated savepoint in the job
						Savepoint originalSavepoint = orPhanSavepointList.stream().filter(sp -> sp.getUuid().equals(migratedSp.getUuid())).findAny().orElse(null);
						if (originalSavepoint != null) {
							this.jobService.updateJobObjectInfoByChangeSavepointToFederatedRepository(backupObject, originalSavepoint, migratedSp);
							if (isSupportImmutable) {
								setImmutableLikeSource(backupObject, originalSavepoint, migratedSp, federatedRepositoryMemberTime);
							}
						}
						clearMigrationStateInSavepointMetadata(migratedSp);
						try {
							ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
									.setHvType(CommonConstants.HvType.NONE)
									.setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
									.setObjectType(ResourceConstants.TYPE.SAVEPOINT)
									.setObjectIdentifier(migratedSp.getId().toString())
									.setParentIdentifier(migratedSp.getActualRepositoryId().toString());
							this.volatileObjectService.reportRemoval(removeRequest);
						} catch (VolatileObjectServiceException e) {
							this.alerter.error(e);
						}
					}
				}

				// Sources are reattached and marked ORPHANED before the removal decision, so they
				// stay flagged even if removal is skipped or fails.
				for (Savepoint orPhanSavepoint : orPhanSavepointList) {
					orPhanSavepoint = gr.reattach(orPhanSavepoint);
					if (orPhanSavepoint != null) {
						orPhanSavepoint.setCheckState(Savepoint.CHECK_STATE.ORPHANED);
						this.gr.save(orPhanSavepoint);
					}
				}

				// While the member still holds an immutable savepoint of this object, the orphans
				// are kept and true is returned, so startMigration adds the object to the
				// EventError365 warning.
				if (this.backupObjectService.hasImmutableSavepointInFederatedRepositoryMember(backupObject, federatedRepositoryMember, false)) {
					this.alerter.l7info("activity.backup.federated.repo.migration.bo.keep.orphan.savepoint", backupObject.getName());
					hasDuplicatedSavepoint = true;
				} else {
					// If there is no immutable savepoint, we can remove orphaned savepoints in the source federated repository member.
					this.alerter.l7info("activity.backup.federated.repo.migration.bo.remove.orphan.savepoint", backupObject.getName());
					RemoveSavepointsResponse removeSavepointsResponse = null;
					try {
						removeSavepointsResponse = this.removeSavepointList(backupObject, orPhanSavepointList);
					} catch (Throwable t) {
						this.alerter.l7error("activity.backup.federated.repo.migration.bo.remove.orphan.failed", backupObject.getName(), t.getMessage());
					}

					// Orphans the backend did not remove, all of them when removal threw, are
					// registered as volatile objects that become obsolete at once, which makes
					// them eligible for the pre-migration cleanup of a later run on this member.
					for (Savepoint orPhanSavepoint : orPhanSavepointList) {
						if (removeSavepointsResponse != null && removeSavepointsResponse.getRemovedUuids().contains(orPhanSavepoint.getUuid())) {
							continue;
						}

						orPhanSavepoint = gr.reattach(orPhanSavepoint);
						if (orPhanSavepoint != null) {
							try {
								// orphan savepoints that were not removed are reported as obsolete volatile objects
								ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
										.setHvType(CommonConstants.HvType.NONE)
										.setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
										.setObjectType(ResourceConstants.TYPE.SAVEPOINT)
										.setObjectIdentifier(orPhanSavepoint.getId().toString())
										.setParentIdentifier(orPhanSavepoint.getActualRepositoryId().toString())
										.setObjectName(orPhanSavepoint.getName())
										.setObsoleteImmediately(true);
								this.volatileObjectService.create(createRequest);
							} catch (VolatileObjectServiceException e) {
								this.alerter.error(e);
							}
						}
					}
				}
			} else {
				// On failure, remove the migrated copies created on other members, i.e. savepoints that are
				// neither source savepoints nor located on this federated repository member.
				List<Long> sourceIds = orPhanSavepointList.stream().map(Savepoint::getId).collect(Collectors.toList());
				// With a null migrated list nothing is removed. Example: source ids 10 and 11,
				// with migrated entries 42 on repository 7 and 11 on the member, leave only 42 for
				// removal.
				List<Savepoint> pendingSavepoints = context.getMigratedSavepoint() == null ? new ArrayList<>() : context.getMigratedSavepoint()
						.stream()
						.filter(sp -> sp != null
								&& !sourceIds.contains(sp.getId())
								&& !java.util.Objects.equals(sp.getActualRepositoryId(), federatedRepositoryMember.getId()))
						.collect(Collectors.toList());
				this.alerter.l7info("activity.backup.federated.repo.migration.bo.remove.depending.savepoint",
						backupObject.getName(),
						pendingSavepoints.stream().map(Savepoint::getUuid).collect(Collectors.joining(", ")));
				if (!pendingSavepoints.isEmpty()) {
					RemoveSavepointsResponse removeSavepointsResponse = null;
					try {
						removeSavepointsResponse = this.removeSavepointList(backupObject, pendingSavepoints);
					} catch (Throwable t) {
						this.alerter.l7error("activity.backup.federated.repo.migration.bo.remove.depending.failed",
								backupObject.getName(), t.getMessage());
					}
					// Copies the backend removed get their volatile entry removed; the rest are
					// collected and marked obsolete in one batch call, so they stay tracked as
					// obsolete volatile objects.
					List<ReportObjectCreatedRequest> reportObjectCreatedRequestList = new ArrayList<>();
					for (Savepoint removedSp : pendingSavepoints) {
						if (removeSavepointsResponse != null && removeSavepointsResponse.getRemovedUuids().contains(removedSp.getUuid())) {
							try {
								ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
										.setHvType(CommonConstants.HvType.NONE)
										.setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
										.setObjectType(ResourceConstants.TYPE.SAVEPOINT)
										.setObjectIdentifier(removedSp.getId().toString())
										.setParentIdentifier(removedSp.getActualRepositoryId().toString());
								this.volatileObjectService.reportRemoval(removeRequest);
							} catch (VolatileObjectServiceException e) {
								this.alerter.error(e);
							}
						} else {
							ReportObjectCreatedRequest reportRequest = new ReportObjectCreatedRequest()
									.setHvType(CommonConstants.HvType.NONE)
									.setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
									.setObjectType(ResourceConstants.TYPE.SAVEPOINT)
									.setObjectIdentifier(removedSp.getId().toString())
									.setParentIdentifier(removedSp.getActualRepositoryId().toString());
							reportObjectCreatedRequestList.add(reportRequest);
						}
					}
					if (!reportObjectCreatedRequestList.isEmpty()) {
						try {
							MarkObsoleteRequest obsoleteRequest = new MarkObsoleteRequest().setObjects(reportObjectCreatedRequestList);
							this.volatileObjectService.markObsolete(obsoleteRequest);
						} catch (VolatileObjectServiceException e) {
							this.alerter.error(e);
						}
					}
				}
			}
			// The migrated list is cleared after handling, so the next object's completeness check
			// and handling see only its own copies.
			context.cleanMigratedSavepoint();
		} catch (Throwable t) {
			this.alerter.error(t);
		}
		return hasDuplicatedSavepoint;
	}

	/**
	 * Removes through the backup service with the VOLATILE_OBJECT remove action and wraps any
	 * throwable in JobRunnerException; every caller catches it, logs it and treats the batch as
	 * nothing removed.
	 */
	private RemoveSavepointsResponse removeSavepointList(BackupObject backupObject, List<Savepoint> savepointListToRemove) throws JobRunnerException {
		try {
			RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.VOLATILE_OBJECT).setBo(backupObject).setSpList(savepointListToRemove);
			return this.backupService.removeBackupObjectSavepoints(removeRequest);
		} catch (Throwable t) {
			throw new JobRunnerException(t);
		}
	}

	/**
	 * Get migration savepoint list depending on source federated repository member.
	 * (Orphan savepoints excluded)
	 */
	private List<Savepoint> getMigrationSavepointList(BackupRepository federatedMember, BackupObject backupObject) throws BackupObjectServiceException {
		// Orphans are dropped because this class marks sources ORPHANED once they have been
		// migrated, so they are not sources for a new run.
		List<Savepoint> savepointList = this.backupObjectService.getSavepointOfTheFederatedRepositoryMember(backupObject, federatedMember.getId());
		savepointList.removeIf(sp -> sp.getCheckState().isOrphanSavepoint());
		return savepointList;
	}

	private boolean isAlreadyContainMigratingSavepoint(BackupRepository federatedMember,
													   BackupObject backupObject,
													   List<Savepoint> migrateSavepointList) throws BackupObjectServiceException {
		// Keeps only the object's non-orphan savepoints on other repositories whose UUID is
		// planned for migration; any that remain mean a copy already exists elsewhere. Example:
		// planned UUIDs a and b with b present on another member returns true.
		List<String> planedMigrateSavepointUuidList = migrateSavepointList.stream().map(Savepoint::getUuid).collect(Collectors.toList());
		List<Savepoint> savepointListOfOtherMember = this.backupObjectService.getSavepoints(backupObject);
		savepointListOfOtherMember.removeIf(sp ->
				sp.getCheckState().isOrphanSavepoint()
						|| sp.getActualRepositoryId().equals(federatedMember.getId())
						|| !planedMigrateSavepointUuidList.contains(sp.getUuid()));
		return !savepointListOfOtherMember.isEmpty();
	}

	private void refreshRepository(BackupRepository backupRepository) {
		try {
			DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest()
					.setBr(backupRepository)
					.setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL).setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL);
			// Full discovery runs asynchronously and skips when the lock cannot be taken; any
			// error raised here is only logged, so it does not fail the finished migration.
			discoveryRequest.setAsync(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
			this.backupService.discover(discoveryRequest);
		} catch (Throwable t) {
			this.alerter.error(t);
		}
	}

	/** Uniquely identify a running activity instance among activities of one source federated repository member. */
	static String toPendingStopKey(String memberVid, String activityUuid) {
		// A null or empty tenant becomes "-" so every key has three parts. Example: tenant t1, VID
		// v and UUID u give t1/v/u, and stop with an empty UUID builds the prefix t1/v/, which
		// matches every activity of that member.
		String tenant = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		return (tenant != null && !tenant.isEmpty() ? tenant : "-") + "/" + memberVid + "/" + activityUuid;
	}

	/**
	 * Stop the running migration of a source federated repository member. Stop only the activity
	 * identified by {@code request.getUuid()} when given; otherwise stop all running activities of the
	 * member, falling back to the member's registered migration operation.
	 */
	public void stop(StopMigrateFederatedRepositoryRequest request) throws BackupRepositoryMigrationServiceException {
		BackupRepository repository = request.getBackupRepository();
		try {
			this.alerter.l7info("activity.backup.federated.repo.migration.stop.starting");
			String vid = InventoryTypeService.toVid(repository);
			List<ProgressListener> stopListeners = new ArrayList<>();
			// With a UUID only that exact key is tried and the operation fallback is not used, so
			// an unknown UUID stops nothing and logs no success.
			if (request.getUuid() != null) {
				ProgressListener listener = PENDING_STOP_LISTENERS.get(toPendingStopKey(vid, request.getUuid()));
				if (listener != null) {
					stopListeners.add(listener);
				}
			} else {
				String memberPrefix = toPendingStopKey(vid, "");
				PENDING_STOP_LISTENERS.forEach((key, listener) -> {
					if (key.startsWith(memberPrefix)) {
						stopListeners.add(listener);
					}
				});
			}
			// The fallback applies only when no map entry matched, and only to a
			// MigrateRepositoryOperation; any other unique operation under this VID makes stop
			// throw.
			Operation operation = request.getUuid() == null ? this.operationService.getUnique(vid) : null;
			if (stopListeners.isEmpty() && operation != null) {
				if (!(operation instanceof MigrateRepositoryOperation)) {
					throw new BackupRepositoryMigrationServiceException(Lang.get("activity.backup.federated.repo.migration.stop.impossible"));
				}
				stopListeners.add(operation.getProgressListener());
			}
			for (ProgressListener stopListener : stopListeners) {
				// Null and already stopped listeners are skipped, so repeated stop calls do not
				// call stop twice on the same listener.
				if (stopListener != null && !stopListener.isStopped()) {
					stopListener.stop(); // Execution stopping
				}
			}
			if (!stopListeners.isEmpty()) {
				this.alerter.l7info("activity.backup.federated.repo.migration.stop.success");
			}
		} catch (Throwable t) {
			this.alerter.l7error("activity.backup.federated.repo.migration.stop.failed", Utils.getDescription(t));
			throw new BackupRepositoryMigrationServiceException(t);
		}
	}

	/**
	 * Locks the member for the whole run; when any part of the lock is not granted,
	 * BackupMigrationError9 is raised with the blocking activity and thrown. The backup object is
	 * used only in that alarm.
	 */
	LockContainer lockBackupRepositoryForMigration(BackupRepository frm, BackupObject backupObject) throws BackupServiceException {
		LockContainer lock = lock(frm, toLockOwner(Lang.get("services.backup.repo.lock.migrate")),
				true, true, LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER);
		if (!lock.areAllGranted()) {
			String activity = LockUtils.getBlockingActivity(lock, this.gr);
			BackupMigrationError9 alarm = new BackupMigrationError9(frm, backupObject, true, activity);
			this.alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
			throw new BackupRepositoryMigrationException(alarm.getDescription());
		}
		return lock;
	}

	/**
	 * Same pattern as the member lock, but it locks the backup object with the object-migration
	 * lock reason and passes false to the alarm; migrateBackupObject turns the exception into a
	 * failed response.
	 */
	LockContainer lockBackupObjectForMigration(BackupRepository frm, BackupObject backupObject) throws BackupServiceException {
		LockContainer lock = lock(backupObject, toLockOwner(Lang.get("services.backup.repo.lock.bo.migrate")),
				true, true, LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT);
		if (!lock.areAllGranted()) {
			String activity = LockUtils.getBlockingActivity(lock, this.gr);
			BackupMigrationError9 alarm = new BackupMigrationError9(frm, backupObject, false, activity);
			this.alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
			throw new BackupRepositoryMigrationException(alarm.getDescription());
		}
		return lock;
	}

	/**
	 * Runs inside a read callback and asks discovery for the object on the member. A not-found
	 * result or a non-OK repository result is mapped to a migration error type, the matching
	 * BackupMigrationError alarm is raised and its description is thrown.
	 */
	private void checkPreconditionsForBackupObject(BackupRepository fr,
												   BackupRepository frm,
												   BackupObject bo) throws Exception {
		this.gr.read(() -> {
			this.alerter.l7info("activity.backup.federated.repo.migration.check.condition",
					fr.getName(),
					frm.getName(),
					bo.getName());
			BackupObject backupObject = gr.reattach(bo);
			Pair<RepositoryCallResponse, Boolean> response = this.backupDiscoveryService.getBackupObject(frm, backupObject);
			RepositoryCallResponse repoResponse = response.getOne();
			boolean isNotFound = response.getTwo();
			RunRepositoryMigrationResponse.ERROR_TYPE errorType = null;
			// Not-found takes precedence over the repository result; otherwise
			// TRANSPORTER_UNAVAILABLE, PATH_NOT_EXIST and SHARE_UNREACHABLE map to BM006, BM005
			// and BM003, and results without a case of their own fall to BM001.
			if (isNotFound) {
				errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM002;
			} else if (!repoResponse.isOneOf(REPOSITORY_RESULT.OK)) {
				switch (repoResponse.getResult()) {
					case TRANSPORTER_UNAVAILABLE:
						errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM006;
						break;
					case PATH_NOT_EXIST:
						errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM005;
						break;
					case PATH_INSUFFICIENT_PERMISSION:
						break;
					case SHARE_UNREACHABLE:
						errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM003;
						break;
					default:
						errorType = RunRepositoryMigrationResponse.ERROR_TYPE.BM001;
						break;
				}
			}

			// The check result is logged together with the error type, which is null when the
			// object passed.
			this.alerter.l7info("activity.backup.federated.repo.migration.check.condition.success",
					fr.getName(),
					frm.getName(),
					backupObject.getName(),
					errorType);

			if (errorType != null) {
				AbstractEvent event = null;
				switch (errorType) {
					case BM001:
						event = new BackupMigrationError1(frm, bo);
						break;
					case BM002:
						event = new BackupMigrationError2(frm, bo);
						break;
					case BM003:
						event = new BackupMigrationError3(frm, bo);
						break;
					case BM005:
						event = new BackupMigrationError5(frm, bo);
						break;
					case BM006:
						event = new BackupMigrationError6(frm, bo);
						break;
					case BM007:
						event = new BackupMigrationError7(frm, bo);
						break;
					case BM008:
						event = new BackupMigrationError8(frm, bo);
						break;
					default:
						break;
				}
				this.alerter.alarmError(EventConstants.SOURCE.BACKUP, event);
				throw new BackupRepositoryMigrationException(event.getDescription());
			}
		});
	}

	/**
	 * Two gates before any object migrates. The source member must have free load and get a
	 * SATISFIED assignment, whose response is stored in the context for release later; otherwise
	 * BackupMigrationError7 is raised and thrown. Target members are then scanned for free load,
	 * and BackupMigrationError8 is raised when the scan finds none.
	 */
	private void manageTransporterLoad(RepositoryMigrationContext context, ProgressListener pl, BackupRepository federatedRepository, BackupRepository federatedRepositoryMember, BackupObject firstBackupObject) throws BackupRepositoryMigrationServiceException, BackupServiceException {
		boolean isValidLoadOnSourceTransporter = false;
		if (this.hasTransporterLoadAvailable(federatedRepositoryMember)) {
			AssignTransporterLoadResponse sourceTransporterLoadResponse = this.assignTransporterLoad(pl, federatedRepositoryMember);
			if (sourceTransporterLoadResponse.getResult() == AssignTransporterLoadResponse.RESULT.SATISFIED) {
				isValidLoadOnSourceTransporter = true;
				context.setSourceTransporterLoadResponse(sourceTransporterLoadResponse);
			} else {
				this.alerter.l7error("activity.backup.federated.repo.migration.failed.cannot.assign.transporter.load",
						federatedRepositoryMember.getTransporterHost().getName(),
						federatedRepository.getName());
			}
		} else {
			this.alerter.l7error("activity.backup.federated.repo.migration.failed.source.transporter.load",
					federatedRepository.getName());
		}
		if (!isValidLoadOnSourceTransporter) {
			BackupMigrationError7 alarm = new BackupMigrationError7(federatedRepositoryMember, firstBackupObject);
			this.alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
			throw new BackupRepositoryMigrationServiceException(alarm.getDescription());
		}
		// Members that are inaccessible, locked, the source itself or on the source's transporter
		// host are skipped. The flag ends true only when at least one member was checked and none
		// had free load, and the first member with free load ends the scan. If every member is
		// skipped, the flag stays false and no error is raised.
		boolean isAllMemberExceedTransporterLoad = false;
		List<BackupRepository> repositoryMembers = this.backupService.getAllFederatedRepositoryMember(federatedRepository);
		for (BackupRepository member : repositoryMembers) {
			if (!member.isAccessible()) {
				continue;
			}
			if (member.isFederatedRepositoryMemberLocked()) {
				continue;
			}
			if (member.getId().equals(federatedRepositoryMember.getId())) {
				continue;
			}
			if (member.getTransporterHost().getId().equals(federatedRepositoryMember.getTransporterHost().getId())) {
				continue;
			}
			if (this.hasTransporterLoadAvailable(member)) {
				isAllMemberExceedTransporterLoad = false;
				break;
			} else {
				isAllMemberExceedTransporterLoad = true;
			}
		}
		if (isAllMemberExceedTransporterLoad) {
			this.alerter.l7error("activity.backup.federated.repo.migration.failed.full.target.transporter.load",
					federatedRepository.getName());
			BackupMigrationError8 alarm = new BackupMigrationError8(federatedRepositoryMember, firstBackupObject);
			this.alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
			throw new BackupRepositoryMigrationServiceException(alarm.getDescription());
		}
	}

	/**
	 * Compares the desired transporter host's current total load with its load factor, each
	 * defaulting to 0. Example: load 3 with factor 4 is available, while load 4 with factor 4 is
	 * not; a null factor with a non-negative load is never available.
	 */
	private boolean hasTransporterLoadAvailable(BackupRepository br) {
		TransporterHost th = br.getTransporterHostDesired();
		TransporterLoad transporterLoad = this.transporterLoadManagerService.getSummary(th);
		long totalLoaded = transporterLoad != null ? transporterLoad.getTotalLoad() : 0;
		long capacityLoad = th.getLoadFactor() != null ? th.getLoadFactor() : 0;
		return totalLoaded < capacityLoad;
	}

	/**
	 * Releases the target lock and the source load and nulls them, and removes the target load
	 * before calling clearTargetTransporterLoad; startMigration calls this in finally.
	 */
	private void removeLockingAndTransporterLoad(RepositoryMigrationContext context) {
		if (context.getTargetRepositoryLock() != null) {
			this.lockService.unlock(context.getTargetRepositoryLock());
			context.setTargetRepositoryLock(null);
		}
		if (context.getSourceTransporterLoadResponse() != null) {
			transporterService.removeTransporterLoad
					(new RemoveTransporterLoadRequest(context.getSourceTransporterLoadResponse().getRequestId()));
			context.setSourceTransporterLoadResponse(null);
		}
		if (context.getTargetTransporterLoadResponse() != null) {
			transporterService.removeTransporterLoad
					(new RemoveTransporterLoadRequest(context.getTargetTransporterLoadResponse().getRequestId()));
			context.clearTargetTransporterLoad();
		}
	}


	/**
	 * Assign transporter load
	 *
	 * @param pl the progress listener
	 * @param br the federated repository member
	 * @return the {@link AssignTransporterLoadResponse}
	 */
	private AssignTransporterLoadResponse assignTransporterLoad(ProgressListener pl, BackupRepository br) {
		// The load request's stop listener reports the run's stop state, so a stop of the
		// migration is visible to the load assignment.
		StopListener transportLoadStopListener = new DefaultStopListener() {
			@Override
			public boolean isStopped() {
				return pl.isStopped();
			}
		};

		TransporterHost transporterHost = gr.reattach(br.getTransporterHost());
		// Requests one GENERIC_TASK unit on the member's transporter host, keyed by host id.
		Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
		mapLoad.put(transporterHost.getId(),
				new LoadDetailsRequestHolder(
						CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)));

		AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(mapLoad,
				RunFederatedRepositoryMigrationOperation.TRANSPORTER_LOAD_TIMEOUT,
				transportLoadStopListener,
				new RequestDescription(Lang.get("services.backup.federated.operation.transporter.load.source.title", br.getName()),
						br.getId()),
				false);
		return transporterService.assignTransporterNonJobLoad(loadRequest);
	}

	/**
	 * Clears the migrated-by federated repository UUID in the savepoint metadata and stores the updated metadata.
	 */
	private void clearMigrationStateInSavepointMetadata(Savepoint savepoint) {
		try {
			EditSavepointMetadataRequest request = new EditSavepointMetadataRequest(savepoint)
					.setExpired(savepoint.getExpirationDate())
					.setMigratedByFederatedRepositoryUuid("");
			byte[] savepointMetadata = this.savepointService.editSavepointMetadata(request);
			this.savepointService.updateSavepointMetadata(savepoint, savepointMetadata);
			// The in-memory savepoint gets the same bytes as UTF-8 text, so later use of this
			// instance matches the stored metadata; any error is only logged.
			savepoint.setMetadata(new String(savepointMetadata, StandardCharsets.UTF_8));
		} catch (Throwable t) {
			this.alerter.error(t);
		}
	}

	/**
	 * Copies immutability to the migrated savepoint only when the reloaded source is immutable at
	 * the member's time, using the source's immutable expiration.
	 */
	void setImmutableLikeSource(BackupObject backupObject, Savepoint collected, Savepoint migratedSp, DateTime memberTime) {
		Savepoint source = currentSourceSavepoint(collected);
		if (this.savepointService.isImmutableSavepoint(source, memberTime)) {
			setImmutableSavepoint(backupObject, migratedSp, source.getImmutableExpired());
		}
	}

	/**
	 * Reloads the source savepoint so its current immutable state is used. Falls back to the collected
	 * instance when it has no id or cannot be loaded.
	 */
	Savepoint currentSourceSavepoint(Savepoint collected) {
		Savepoint current = collected.getId() == null ? null : this.gr.get(Savepoint.class, collected.getId());
		return current != null ? current : collected;
	}

	/**
	 * Makes the given migrated savepoint immutable until the source savepoint's immutable expiration date;
	 * does nothing when that date is null.
	 */
	private void setImmutableSavepoint(BackupObject backupObject, Savepoint savepoint, DateTime sourceSavepointImmutableDate) {
		try {
			// A null expiration leaves the copy unchanged; errors from the request are logged, not
			// thrown.
			if (sourceSavepointImmutableDate == null) {
				return;
			}
			SetImmutableSavepointRequest setImmutableSavepointRequest =
					new SetImmutableSavepointRequest(backupObject, savepoint, sourceSavepointImmutableDate, 0);
			this.backupService.setImmutableSavepointObject(setImmutableSavepointRequest);
		} catch (Exception ex) {
			alerter.error(ex);
		}
	}
}
