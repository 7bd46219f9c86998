/*
 * Attaches, creates or imports a backup repository and records the outcome as repository state,
 * events, alarms and alerts. run is the entry point: it may lock the repository, then hands a
 * FiJob repository to doAttachFiJobRepository, which walks its members, or hands a single
 * repository to doAttachRepository. On failure, run turns the throwable into an alarm or alert,
 * may mark the repository INACCESSIBLE and rethrows. doAttachRepository picks a discovery call
 * from the change status, with AMAZON_EBS repositories going through the volume mount and volume
 * creation helpers. runScheduledAttach is the schedule-driven path; it can remove the repository
 * and reset it to a new entity before calling run.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.AwsEc2CloudFactory;
import com.company.product.services.backup.core.BackupService.REPO_ACTION;
import com.company.product.services.backup.core.FiJobRepositoryService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest.LockTakeoverConfirmation;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.event.AbstractFiJobRepositoryEvent.ACTION_TYPE;
import com.company.product.services.backup.core.event.AttachmentPointInUseAlarm;
import com.company.product.services.backup.core.event.AzureBackupRepositoryHasPageBlobTypeAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryAttachedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryAttachingFinishEvent;
import com.company.product.services.backup.core.event.BackupRepositoryCreatedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemoveFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdatedEvent;
import com.company.product.services.backup.core.event.EventError493;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.event.FiJobRepository001Error;
import com.company.product.services.backup.core.event.FiJobRepository006Error;
import com.company.product.services.backup.core.event.S3BackupRepositoryImportedEvent;
import com.company.product.services.backup.core.exception.AttachmentPointInUseException;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupRepositoryMountedFolderNotEmptyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.DuplicateRepositoryException;
import com.company.product.services.backup.core.model.RepositoryLockRefusal;
import com.company.product.services.backup.core.operation.AbstractRepositoryOperation.DetachOutcome;
import com.company.product.services.backup.core.operations.AttachDetachOperation;
import com.company.product.services.backup.core.operations.DiscoveryOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.S3RepositorySettingRules;
import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.backup.repository.model.StateInfo.CHANGE_STATUS;
import com.company.product.services.backup.repository.model.StateInfo.DETACH_REASON;
import com.company.product.services.backup.volume.call.CreateRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.FixOldRepositoryRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.IsMountedRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest.ERROR_TARGET;
import com.company.product.services.core.request.AbstractRequest.INITIATOR;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.RemoveBackupObjectsFromJobsResponse;
import com.company.product.services.transporter.management.LinuxTransporterManagementService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that holds the attach flow. It uses the services inherited from
 * AbstractRepositoryDiscoveryOperation (repository, discovery, volume, lock and operation
 * services, alerter) plus the five operations and services injected below.
 */
@SuppressWarnings("JavadocVariable")
@Component("AttachRepositoryOperation")
public class AttachRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

	/**
	 * Called only after the delete-and-recreate branch of doRecreateAndAttach, once the repository
	 * has been reset and unlocked.
	 */
	@Autowired
	private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;
	/**
	 * Run after a successful AMAZON_EBS attach, before the repository is discovered again.
	 */
	@Autowired
	private AutoResizeRepositoryOperation autoResizeRepositoryOperation;
	/**
	 * Used only by createEc2Repository, to change the boot configuration of the desired
	 * transporter before its volumes are created.
	 */
	@Autowired
	private LinuxTransporterManagementService linuxTransporterManagementService;
	/**
	 * Supplies the SSH connection info for the desired transporter host that
	 * linuxTransporterManagementService needs in createEc2Repository.
	 */
	@Autowired
	private AwsTransporterDeploymentService awsTransporterDeploymentService;
	/**
	 * Used only during an import, to import FiJob baby repositories once the main import returned
	 * OK.
	 */
	@Autowired
	private FiJobRepositoryService fiJobRepositoryService;

	/**
	 * Attaches, creates or imports the requested repository according to its change status.
	 * Failures are reported, then rethrown as BackupServiceException. A lock or registration
	 * failure ends the call quietly when the request allows skipping. The finally block runs on
	 * every path, including that quiet return: it refreshes the federated state of a member, sends
	 * the attaching-finish event and unlocks.
	 */
	public void run(AttachBackupRepositoryRequest request) throws BackupServiceException {
		LockContainer lock = null;
		BackupRepository br = gr.reattach(request.getBr());
		// The result decides whether progress and finish events are transient and whether a
		// failure alert is attached in the catch block below.
		boolean silent = silentForFiJobMember(br, request.isSilent());
		ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();
		INITIATOR initiator = request.getInitiator();
		// Captured before locking so the catch block can still choose an alert title and
		// duplicate-import text when the lock itself fails.
		CHANGE_STATUS changeStatus = br.getStateInfo().getChangeStatus();
		try {
			alerter.l7info("services.backup.repo.attach.start", request.getInitiator(), silent, changeStatus, String.valueOf(br));
			// With skipLocking the lock stays null, and the catch block then leaves the repository
			// state untouched. The last argument is true for runOnlyItSelf requests and for FiJob
			// repositories.
			if (!request.isSkipLocking()) {
				lock = lockRepositoryForByReason(br, LOCK_REASON.ATTACH, request.isRunOnlyItSelf() || br.isFiJobRepository());
			}
			br = gr.reattach(br);
			// Read again after locking, so the branch below uses the change status as of the time
			// the lock is held rather than the value read before it.
			changeStatus = br.getStateInfo().getChangeStatus();
			// A FiJob repository normally attaches through its members; runOnlyItSelf makes it go
			// through the single-repository path like any other repository.
			if (br.isFiJobRepository() && !request.isRunOnlyItSelf()) {
				doAttachFiJobRepository(lock, br, changeStatus, silent, request.getInitiator(), preferredErrorTarget,
						request.isSkipOnLockFail());
			} else {
				// Arguments here: a unique operation registration (false), a fresh progress
				// listener (null), no last-result holder (null), repository response errors always
				// reported (true), and the request's lock takeover confirmation.
				doAttachRepository(br, changeStatus, silent, initiator, preferredErrorTarget, false, null, null, true,
						request.getLockTakeoverConfirmation());
			}
			br = gr.reattach(br);
		} catch (Throwable t) {
			// DuplicateOperationException means another operation for this repository is already
			// registered. A LockServiceException only counts as a lock failure when no lock was
			// granted, so one raised after a granted lock is still reported.
			boolean cannotRegister = t instanceof DuplicateOperationException;
			boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
			// The early return still runs the finally block, so the finish event is sent and the
			// lock is released even for a skipped attach.
			if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
				return;
			}
			try {
				// Evaluates as silent || (t is a BackupServiceException and t.isSilent());
				// repositoryCallFailure always builds silent exceptions, so repository call
				// refusals land here as keepSilence.
				boolean keepSilence = silent || t instanceof BackupServiceException && ((BackupServiceException) t).isSilent();
				AbstractEvent alarm = toAlarm(br, t, keepSilence);
				// With an alarm target the alarm is always raised, but toAlarm marks it transient
				// when silence is kept. With any other target a silent failure raises nothing, and
				// a loud one becomes a repository alert titled by the change status.
				if (preferredErrorTarget.isAlarm()) {
					alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm);
				} else if (!keepSilence) {
					repositoryService.attachAlert(br, toAlert(changeStatus, alarm.getDescription()));
				}
			} catch (Exception e) {
				// Reporting failures are only logged, so the original throwable still reaches the
				// rethrow below.
				alerter.error(e);
			}
			/* Do not update the repository state when another operation for this
			 * repository is still in progress - the state must be left as-is */
			if (lock != null && !cannotRegister) {
				try {
					// A failure here is logged so that it cannot replace the original throwable.
					markInaccessibleUnlessOutOfSpace(br, t);
				} catch (RepositoryServiceException e) {
					alerter.error(e);
				}
			}
			// Runs on every failure that is not skipped, whether or not the state was changed.
			keepLockTakeoverOffer(br, request.getLockTakeoverConfirmation(), t);
			// The repository alert text is non-null only for a pending import that failed on a
			// duplicate repository; see duplicateImportAlertTextOrNull.
			throw new BackupServiceException(t).setRepositoryAlertText(duplicateImportAlertTextOrNull(changeStatus, t));
		} finally {
			if (br.isFederatedRepositoryMember()) {
				updateFederatedRepositoryState(br);
			}
			alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryAttachingFinishEvent(br));
			lockService.unlock(lock);
		}
	}

	/** OUT-OF-SPACE refusal is keeping an OK repository out-of-space, not inaccessible */
	void markInaccessibleUnlessOutOfSpace(BackupRepository br, Throwable t)
			throws RepositoryServiceException {
		// A quota refusal that BackupDiscoveryUtils treats as handled keeps the repository in its
		// OUT-OF-SPACE OK state; every other failure makes it INACCESSIBLE. An allocated
		// repository has the same request applied to its master tenant's copy as well.
		if (BackupDiscoveryUtils.isHandledQuotaRefusal(gr.reattach(br), t)) {
			return;
		}
		UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, STATE.INACCESSIBLE);
		repositoryService.updateRepositoryState(stateRequest);
		if (br.isAllocatedRepository()) {
			repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
		}
	}

	/**
	 * Maps the change status captured in run to an alert title key. The switch has no default, so
	 * every CHANGE_STATUS constant must be listed. For example, RECREATE_PENDING shares title1
	 * with CREATE_PENDING, and NONE, a plain attach, gets title3.
	 */
	private Alert toAlert(CHANGE_STATUS changeStatus, String description) {
		String titleKey = switch (changeStatus) { // *_MATCH-ALL*
			case CREATE_PENDING, RECREATE_PENDING -> "services.backup.alert.title1";
			case CHANGE_PENDING -> "services.backup.alert.title2";
			case IMPORT_PENDING -> "services.backup.alert.title4";
			case NONE -> "services.backup.alert.title3";
		};
		String title = titleKey;
		// The alert gets id 0 and a localized title, while the description comes from the alarm
		// built by toAlarm.
		return new Alert(0L, Lang.get(title), description);
	}

	/**
	 * Used where no auto-detach took place before the repository call.
	 */
	BackupServiceException repositoryCallFailure(BackupRepository br, RepositoryCallResponse response) {
		return repositoryCallFailure(br, response, null);
	}

	/** @param detachOutcome outcome of an auto-detach attempt before the refused call, or null */
	BackupServiceException repositoryCallFailure(BackupRepository br, RepositoryCallResponse response,
			DetachOutcome detachOutcome) {
		// A lock refusal takes priority: its own alert description becomes the repository alert
		// text. Only without one is the text built from the response. The exception message is the
		// result name, and the exception is always silent, so run's catch keeps the alarm
		// transient and attaches no alert.
		RepositoryLockRefusal lockRefusal = lockRefusalOrNull(br, response, detachOutcome);
		String alertText = lockRefusal != null
				? lockRefusal.alertDescription()
				: repositoryAlertTextOrNull(br, response);
		return new BackupServiceException(String.valueOf(response.getResult()))
				.setRepositoryAlertText(alertText)
				.setLockRefusal(lockRefusal)
				.setSilent(true);
	}

	/**
	 * Any throwable while building the refusal is logged and turned into null, so the caller falls
	 * back to the response-based alert text instead of failing.
	 */
	private RepositoryLockRefusal lockRefusalOrNull(BackupRepository br, RepositoryCallResponse response,
			DetachOutcome detachOutcome) {
		try {
			return toLockRefusal(br, response, detachOutcome);
		} catch (Throwable t) {
			alerter.error(t);
			return null;
		}
	}

	/** Never let the enriched message break the already refused operation processing */
	String repositoryAlertTextOrNull(BackupRepository br, RepositoryCallResponse response) {
		// The third argument is false; any throwable is logged and yields null, so a failed lookup
		// never hides the refused call's own exception.
		try {
			return getRepositoryResponseAlertText(br, response, false);
		} catch (Throwable t) {
			alerter.error(t);
			return null;
		}
	}

	/**
	 * Returns localized text only when an import is pending and a DuplicateRepositoryException
	 * sits anywhere in the cause chain. The key depends on whether the existing repository is
	 * still awaiting import approval. Any other case, and any throwable while mapping, gives null.
	 */
	String duplicateImportAlertTextOrNull(CHANGE_STATUS changeStatus, Throwable t) {
		try {
			if (changeStatus == null || !changeStatus.importIsPending()) {
				return null;
			}
			DuplicateRepositoryException duplicate = findDuplicateRepository(t);
			if (duplicate == null) {
				return null;
			}
			return Lang.get(duplicate.isExistingImportApprovalPending()
					? "services.backup.repo.import.duplicate.pending"
					: "services.backup.repo.import.duplicate.exists");
		} catch (Throwable mappingFailure) {
			alerter.error(mappingFailure);
			return null;
		}
	}

	/**
	 * Walks t and its causes, outermost first, via ExceptionUtils.getThrowableList and returns the
	 * first DuplicateRepositoryException. For example, BackupServiceException caused by
	 * DuplicateRepositoryException caused by IOException returns the middle link.
	 */
	private static DuplicateRepositoryException findDuplicateRepository(Throwable t) {
		if (t == null) {
			return null;
		}
		for (Throwable link : ExceptionUtils.getThrowableList(t)) {
			if (link instanceof DuplicateRepositoryException duplicate) {
				return duplicate;
			}
		}
		return null;
	}

	/**
	 * Chooses the alarm from the root cause only, unlike findDuplicateRepository, which accepts a
	 * duplicate at any depth. A duplicate repository gives EventError64 naming the existing
	 * repository, an attachment point in use gives AttachmentPointInUseAlarm with the root
	 * message, and anything else gives EventError63 with the description of the whole chain.
	 */
	private AbstractEvent toAlarm(BackupRepository br, Throwable t, boolean keepSilence) {
		Throwable rootCause = Utils.getRootCause(t);
		String typeName = Lang.get("common.type.br");
		AbstractEvent alarm;
		if (rootCause instanceof DuplicateRepositoryException) {
			alarm = new EventError64(br, typeName, ((DuplicateRepositoryException) rootCause).getExistingRepository());
		} else if (rootCause instanceof AttachmentPointInUseException) {
			alarm = new AttachmentPointInUseAlarm(br, typeName, rootCause.getMessage());
		} else {
			alarm = new EventError63(br, typeName, Utils.getDescription(t));
		}
		// A transient alarm is used when silence is kept, so the failure is still recorded through
		// the alarm target without being kept as a standing alarm.
		alarm.setTransient(keepSilence);
		return alarm;
	}

	/**
	 * Schedule-driven attach. It returns quietly when the repository is not ready for use or its
	 * detach schedule is not desired. Otherwise it stops dependent processes, then optionally
	 * deletes and resets the repository before attaching it through run.
	 */
	public void runScheduledAttach(BackupRepository br) throws BackupServiceException {
		try {
			br = gr.reattach(br);
			if (br.isNotReadyForUse()) {
				return;
			}
			BackupRepositoryMaintenanceInfo maintenanceInfo = br.getMaintenanceInfo();
			boolean isEnabled = maintenanceInfo.getUseDetachScheduleDesired();
			if (!isEnabled) {
				alerter.l7warn("services.backup.no.schedule", br.getName());
				return;
			}
			// When dependent processes cannot be stopped, the busy exception is caught just below,
			// where an EventError96 warning alarm is raised before it is wrapped and rethrown.
			if (!stopAllDependentProcesses(br, INITIATOR.SCHEDULE, REPO_ACTION.ATTACH)) {
				throw new BackupRepositoryBusyException();
			}
			doRecreateAndAttach(br, maintenanceInfo.getDeleteAndRecreateOnAttachDesired());
		} catch (BackupRepositoryBusyException e) {
			alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, REPO_ACTION.ATTACH));
			throw new BackupServiceException(e);
		} catch (Throwable t) {
			throw new BackupServiceException(t);
		}
	}

	/**
	 * Attaches each member of a FiJob repository under one discovery operation registered for the
	 * parent. Member failures are mostly reported and skipped. The exceptions are a nested FiJob
	 * member, whose failure aborts the loop, and a run of FI-related result failures, which marks
	 * the rest INACCESSIBLE and stops. The parent's federated state is recomputed at the end.
	 */
	private void doAttachFiJobRepository(LockContainer lock, BackupRepository federatedRepository, CHANGE_STATUS changeStatus, boolean silent,
			INITIATOR initiator, ERROR_TARGET preferredErrorTarget, boolean isSkipOnLockFail) throws BackupServiceException, DuplicateOperationException, RepositoryServiceException {
		if (!federatedRepository.isFiJobRepository()) {
			return;
		}
		Boolean attached = federatedRepository.getStateInfo().getAttached();
		// A parent that is already attached, has no critical changes and is OK is only confirmed
		// as OK, including on the master tenant copy. It returns before any operation is
		// registered, so members are not visited.
		if (attached && !federatedRepository.areCriticalChanges() && federatedRepository.getState().isOk()) {
			repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, STATE.OK));
			if (federatedRepository.isAllocatedRepository()) {
				repositoryService.updateMasterRepositoryState(federatedRepository.getMasterTenantVid(),
						new UpdateRepositoryStateRequest(federatedRepository, STATE.OK, federatedRepository.getStateInfo().getAttached()));
			}
			return;
		}
		Operation operation = null;
		try {
			// No start event is passed when silent, so the listener reports progress without
			// announcing the update.
			ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryUpdateStartedEvent(federatedRepository), federatedRepository,
					PlatformEventConstants.TYPE.EVENT, null);
			operation = new DiscoveryOperation(Lang.get("services.backup.operation.attach", federatedRepository.getName()), pl);
			// A unique registration on the parent; a DuplicateOperationException goes up to run,
			// where it can be skipped.
			operationService.registerUnique(InventoryTypeService.toVid(federatedRepository), operation);
			repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, StateInfo.STATUS.UPDATING));
			pl.report(10);
			List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(federatedRepository);
			// Splits the remaining 90 percent evenly with integer division; 4 members get 22 each,
			// 3 members get 30. The truncated remainder is covered by the final report of 100. An
			// empty member list gives 90, but the loop then does not run.
			int progressIncrement = repositoryMembers.isEmpty() ? 90 : (100 - 10) / repositoryMembers.size();
			int processedIndex = 0;
			int fiRelatedFailureCount = 0;
			// A one-element array lets doAttachRepository hand back the last repository result
			// through setLastResult, so the catch below can judge the failure by it.
			REPOSITORY_RESULT[] lastResult = {REPOSITORY_RESULT.OK};
			for (BackupRepository repositoryMember : repositoryMembers) {
				processedIndex++;
				// Reset for each member so a failure that happens before any repository call is
				// not judged by the previous member's result.
				lastResult[0] = REPOSITORY_RESULT.OK;
				LockContainer lockMember = null;
				// Each member gets a listener spanning from the current progress to current plus
				// increment, and that span is reported as complete in the finally block.
				ProgressListener memberPl = pl.withSpan(pl.getCurrentProgress(), pl.getCurrentProgress() + progressIncrement);
				memberPl.report(10);
				try {
					// A healthy member is skipped and resets the failure streak. The finally block
					// still reports its span as done, and with no member lock there is nothing to
					// unlock.
					if (repositoryMember.getStateInfo().getAttached() && !repositoryMember.areCriticalChanges()
							&& repositoryMember.getState().isOk()) {
						fiRelatedFailureCount = 0;
						continue;
					}
					// Each member gets its own lock, released in this iteration's finally block,
					// independent of the parent lock held by run.
					lockMember = lockRepositoryForByReason(repositoryMember, LOCK_REASON.ATTACH, true);
					// For a nested FiJob member, the operation is registered without uniqueness
					// and its TRANSPORTER_UNAVAILABLE result is not reported. Plain members are
					// registered uniquely and all their response errors are reported. No lock
					// takeover is applied to members.
					doAttachRepository(repositoryMember, changeStatus, silentForFiJobMember(repositoryMember, silent), initiator,
							preferredErrorTarget, repositoryMember.isFiJobRepository(), memberPl, lastResult,
							!repositoryMember.isFiJobRepository(), null);
					fiRelatedFailureCount = 0;
				} catch (Throwable t) {
					// A nested FiJob member's failure aborts the whole loop: its state is set and
					// the error is rethrown. A non-empty mounted folder keeps the member's current
					// state instead of INACCESSIBLE. The finally blocks still unlock the member
					// and unregister the parent operation.
					if (repositoryMember.isFiJobRepository()) {
						STATE state = STATE.INACCESSIBLE;
						if (t instanceof BackupRepositoryMountedFolderNotEmptyException) {
							state = repositoryMember.getState();
						}
						repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(repositoryMember, state));
						throw t instanceof BackupServiceException ? (BackupServiceException) t : new BackupServiceException(t);
					}
					boolean cannotRegister = t instanceof DuplicateOperationException;
					boolean cannotLock = (lockMember == null || lockMember.notGranted()) && t instanceof LockServiceException;
					// A member whose lock could not be obtained gets a warning alarm naming the
					// blocking activity and is skipped without touching the failure streak.
					if (cannotLock) {
						alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
								new FiJobRepository001Error(ACTION_TYPE.ATTACH, federatedRepository, repositoryMember, getBlockingActivityMessage(t)));
						continue;
					}
					// Another operation already registered for this member is skipped only when
					// the request allows skipping on lock failure; otherwise it falls through and
					// is reported below.
					if (cannotRegister && isSkipOnLockFail) {
						continue;
					}
					/* Do not update the repository state when another operation for this
					 * repository is still in progress - the state must be left as-is */
					if (lock != null && !(t instanceof BackupRepositoryDetachedException) && !cannotRegister && !repositoryMember.isFiJobRepository()) {
						try {
							STATE state = STATE.INACCESSIBLE;
							if (t instanceof BackupRepositoryMountedFolderNotEmptyException) {
								state = repositoryMember.getState();
							}
							repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(repositoryMember, state));
						} catch (RepositoryServiceException e) {
							alerter.error(e);
						}
					}
					// Raised for every member failure that was not skipped above, and never
					// transient.
					alerter.alarmError(EventConstants.SOURCE.BACKUP,
							new FiJobRepository006Error(federatedRepository, repositoryMember).setTransient(false));
					// Counts consecutive failures whose last result is FI-related. For example,
					// with 5 members and the threshold met on the second, processedIndex is 2, so
					// members at indexes 2 to 4 are marked INACCESSIBLE and the loop ends without
					// attaching them.
					if (isFiRepositoryResultCheckingError(lastResult[0])) {
						fiRelatedFailureCount++;
						if (shouldStopFiRepositoryMaintenance(fiRelatedFailureCount)) {
							/* too many FI-related failures in a row: mark the remaining members as STATE.INACCESSIBLE */
							for (int i = processedIndex; i < repositoryMembers.size(); i++) {
								try {
									repositoryService.updateRepositoryState(
											new UpdateRepositoryStateRequest(repositoryMembers.get(i), STATE.INACCESSIBLE));
								} catch (RepositoryServiceException serviceException) {
									alerter.error(serviceException);
								}
							}
							break;
						}
					} else {
						// A failure of any other kind breaks the streak, so only consecutive
						// FI-related failures can stop the loop.
						fiRelatedFailureCount = 0;
					}
				} finally {
					// Runs on continue and break as well, so every visited member's span ends at
					// 100.
					memberPl.report(100);
					if (lockMember != null) {
						lockService.unlock(lockMember);
					}
				}
			} // repositoryMembers
			// Sent even when some members failed, with the duration of the parent operation, and
			// transient when silent.
			alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryUpdatedEvent(federatedRepository, operation.getDurationSeconds())
					.setTransient(silent));
			updateFederatedRepositoryState(federatedRepository);
			pl.report(100);
		} finally {
			// The operation is null only if the failure happened before it was built, for example
			// while creating the progress listener.
			if (operation != null) {
				operationService.unregister(operation);
			}
		}
	}

	/**
	 * Attaches, creates or imports one repository according to changeStatus, which the caller
	 * passes in and which is not read from the repository again. It marks the repository UPDATING,
	 * may auto-detach it first, then calls discovery. A quota refusal on a plain attach ends as OK
	 * and out of space. Any other non-OK result updates the error state and throws a silent
	 * exception. Success sets OK, attached, with detach reason USER and sends events.
	 */
	private void doAttachRepository(BackupRepository br, CHANGE_STATUS changeStatus, boolean silent, INITIATOR initiator, ERROR_TARGET preferredErrorTarget,
			boolean ignoreUniqueOperation, ProgressListener pl, REPOSITORY_RESULT[] lastResult, boolean reportRepositoryResponseErrors,
			LockTakeoverConfirmation confirmation) throws BackupServiceException, RepositoryServiceException,
			BackupDiscoveryServiceException, DuplicateOperationException {
		Operation operation = null;
		try {
			Boolean attached = br.getStateInfo().getAttached();
			// Nothing to do for an attached, unchanged, OK repository. A given takeover
			// confirmation is only logged as not needed. Because no operation was registered, the
			// finally block receives null.
			if (attached && !br.areCriticalChanges() && br.getState().isOk()) {
				if (confirmation != null) {
					alerter.l7info("services.backup.br.lock.takeover.not.needed", confirmation.confirmedBy());
				}
				repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, STATE.OK));
				if (br.isAllocatedRepository()) {
					repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(),
							new UpdateRepositoryStateRequest(br, STATE.OK, br.getStateInfo().getAttached()));
				}
				return;
			}
			// Decided before anything else changes, so a confirmation that does not apply is only
			// logged and the attach goes on without forcing the lock.
			LockTakeover lockTakeover = toLockTakeover(br, changeStatus, confirmation);
			// Only run passes null; members arrive with a listener spanning their share of the
			// parent's progress.
			if (pl == null) {
				pl = getProgressListener(silent ? null : new BackupRepositoryUpdateStartedEvent(br), br, PlatformEventConstants.TYPE.EVENT,
						null);
			}
			operation = new AttachDetachOperation(Lang.get("services.backup.operation.attach", br.getName()), pl);
			// Nested FiJob members register without the uniqueness check; every other caller
			// registers uniquely for this repository.
			if (ignoreUniqueOperation) {
				operationService.register(operation);
			} else {
				operationService.registerUnique(InventoryTypeService.toVid(br), operation);
			}
			// The UPDATING status goes to the master tenant copy as well for an allocated
			// repository.
			UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, StateInfo.STATUS.UPDATING);
			repositoryService.updateRepositoryState(stateRequest);
			if (br.isAllocatedRepository()) {
				repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
			}
			updateRepositoryAttributes(br);
			refreshTransporterInfo(br, initiator);
			DetachOutcome detachOutcome = null;
			// Auto-detach only applies when changes are pending on a repository that is still
			// attached and the changes are critical. The state is recorded as detached with reason
			// AUTO whatever the detach returned. A refused detach is kept as detachOutcome for the
			// error report.
			if (br.getStateInfo().getChangeStatus().hasChanges() && br.getStateInfo().getAttached() && br.areCriticalChanges()) {
				detachOutcome = detachBeforeAttach(br);
				UpdateRepositoryStateRequest repositoryStateRequest = new UpdateRepositoryStateRequest(br, false, DETACH_REASON.AUTO);
				repositoryService.updateRepositoryState(repositoryStateRequest);
				if (br.isAllocatedRepository()) {
					repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), repositoryStateRequest);
				}
			}
			// CREATE_PENDING and RECREATE_PENDING create, CHANGE_PENDING and NONE attach, and
			// IMPORT_PENDING opens the existing storage. A present lock takeover forces the lock
			// override for attach and import.
			RepositoryCallResponse response = switch (changeStatus) { // *_MATCH-ALL*
				case CREATE_PENDING, RECREATE_PENDING -> createRepository(br, pl);
				case CHANGE_PENDING, NONE -> attachRepository(br, pl, operation, initiator, lockTakeover != null);
				case IMPORT_PENDING -> {
					// The import uses 10 to 50 percent of the listener; the FiJob baby import, run
					// only after an OK import and when shouldImportFiJobBabyRepository allows it,
					// uses 50 to 90.
					RepositoryCallResponse importResponse = importRepository(br, pl.withSpan(10, 50), lockTakeover != null);
					if (importResponse.getResult() == REPOSITORY_RESULT.OK) {
						br = gr.reattach(br);
						if (shouldImportFiJobBabyRepository(br)) {
							fiJobRepositoryService.importFiJobRepositories(br, pl.withSpan(50, 90));
						}
					}
					yield importResponse;
				}
			};
			RepositoryCallResponse attachResponse = response;
			// The caller's holder is null on the single-repository path; the FiJob member loop
			// reads the result from it.
			setLastResult(lastResult, attachResponse.getResult());
			pl.report(100);
			// Only a plain attach with a quota refusal: the repository stays attached and OK with
			// reason USER, is flagged out of space, and the method returns without raising an
			// error or an attached event.
			if (CHANGE_STATUS.NONE == changeStatus
					&& BackupDiscoveryUtils.isQuotaRefusal(br, attachResponse.getResult())) {
				/* quota refusal: the repository stays attached but is reported as OUT-OF-SPACE */
				alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.quota.refused");
				UpdateRepositoryStateRequest quotaStateRequest = new UpdateRepositoryStateRequest(br, STATE.OK, true, DETACH_REASON.USER);
				repositoryService.updateRepositoryState(quotaStateRequest);
				if (br.isAllocatedRepository()) {
					repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), quotaStateRequest);
				}
				repositoryService.setOutOfSpace(br, true);
				return;
			}
			// False only when the caller disabled reporting and the result is
			// TRANSPORTER_UNAVAILABLE. For example, a nested FiJob member with that result skips
			// handleRepositoryResponse but still throws below.
			boolean shouldReportRepositoryResponseErrors = reportRepositoryResponseErrors
					|| attachResponse.getResult() == REPOSITORY_RESULT.OK
					|| attachResponse.getResult() != REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE;
			if (shouldReportRepositoryResponseErrors) {
				handleRepositoryResponse(br, attachResponse, false, silent, preferredErrorTarget, detachOutcome);
			}
			// Any non-OK result that was not a quota refusal updates the error state and throws a
			// silent exception carrying the lock refusal and alert text, so run does not alert a
			// second time.
			if (attachResponse.getResult() != REPOSITORY_RESULT.OK) {
				updateRepositoryStateOnError(br, attachResponse);
				throw repositoryCallFailure(br, attachResponse, detachOutcome);
			}
			if (br.isAzurePageBlobRepository()) {
				alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new AzureBackupRepositoryHasPageBlobTypeAlarm(br));
			}
			// Reached only on OK: the repository becomes OK, attached, with detach reason USER,
			// and the master tenant copy is updated as well for an allocated repository.
			UpdateRepositoryStateRequest repoStateRequest = new UpdateRepositoryStateRequest(br, STATE.OK, true, DETACH_REASON.USER);
			repositoryService.updateRepositoryState(repoStateRequest);
			if (br.isAllocatedRepository()) {
				repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), repoStateRequest);
			}
			br = gr.reattach(br);
			// An S3 import whose storage class did not match gets a warning alarm after the state
			// has been set.
			if (CHANGE_STATUS.IMPORT_PENDING.equals(changeStatus)
					&& BackupRepository.TYPE.AMAZON_S3.equals(br.getTypeDesired())
					&& br.getStateInfo().getImportStorageClassNotMatch()) {
				alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new S3BackupRepositoryImportedEvent(br));
			}
			// A lock takeover is logged and alarmed only after a successful attach; a failure
			// leaves the offer to keepLockTakeoverOffer in run.
			if (lockTakeover != null) {
				logLockTakeover(lockTakeover);
				alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError493(br, lockTakeover.lockHolderText(),
						lockTakeover.newTransporterName(), lockTakeover.confirmedBy()));
			}
			// Creation events are transient for FiJob repository members; attach events are
			// transient when silent.
			if (changeStatus.createIsPending()) {
				alerter.eventInfo(EventConstants.SOURCE.BACKUP,
						new BackupRepositoryCreatedEvent(br).setTransient(br.isFiJobRepositoryMember()));
			} else {
				alerter.eventInfo(EventConstants.SOURCE.BACKUP,
						new BackupRepositoryAttachedEvent(br, operation.getDurationSeconds()).setTransient(silent));
			}
		} finally {
			operationService.unregister(operation);
		}
	}

	/** Forced takeover of a transporter lock under an explicit confirmation */
	record LockTakeover(String previousTransporterName, String newTransporterName, String confirmedBy, String lockHolderText) {

	}

	/** A confirmed takeover, or null when no confirmation was given or no takeover is needed */
	LockTakeover toLockTakeover(BackupRepository br, CHANGE_STATUS changeStatus, LockTakeoverConfirmation confirmation) {
		// No confirmation, or an empty confirmer, means no takeover and nothing is logged.
		if (confirmation == null || StringUtils.isEmpty(confirmation.confirmedBy())) {
			return null;
		}
		TransporterHost previous = br.getTransporterHost();
		TransporterHost desired = br.getTransporterHostDesired();
		// The confirmation must name the desired transporter host by id; a missing desired host or
		// id never matches.
		boolean confirmedForDesired = desired != null && confirmation.transporterId() != null
				&& confirmation.transporterId().equals(desired.getId());
		// A confirmation without a storage identity matches any storage; otherwise it must equal
		// the desired storage identity.
		boolean confirmedForStorage = confirmation.storageIdentity() == null
				|| confirmation.storageIdentity().equals(br.getStorageIdentityDesired());
		// Creating or re-creating never takes over a lock; only attach-type and import change
		// statuses can.
		boolean takeoverApplies = changeStatus != CHANGE_STATUS.CREATE_PENDING && changeStatus != CHANGE_STATUS.RECREATE_PENDING;
		if (takeoverApplies && br.isLockTakeoverPossible() && confirmedForDesired && confirmedForStorage) {
			// The previous transporter is named only when a transporter change is pending;
			// otherwise logLockTakeover falls back to the lock holder text.
			String previousTransporterName = br.isTransporterChangePending() && previous != null
					? previous.getName() : null;
			// An empty holder text is replaced by a localized unknown-holder label so the alarm
			// always has one.
			String lockHolderText = StringUtils.isEmpty(confirmation.lockHolderText())
					? Lang.get("services.backup.lock.holder.unknown") : confirmation.lockHolderText();
			return new LockTakeover(previousTransporterName, desired.getName(), confirmation.confirmedBy(), lockHolderText);
		}
		// A confirmation was given but did not apply, so the attach goes ahead without forcing the
		// lock.
		alerter.l7warn("services.backup.br.lock.takeover.skipped", confirmation.confirmedBy(), String.valueOf(changeStatus));
		return null;
	}

	/**
	 * Names the previous transporter when it is known; otherwise it uses the lock holder text with
	 * a separate message key.
	 */
	private void logLockTakeover(LockTakeover lockTakeover) {
		if (lockTakeover.previousTransporterName() != null) {
			alerter.l7warn("services.backup.br.lock.takeover.done", lockTakeover.previousTransporterName(),
					lockTakeover.newTransporterName(), lockTakeover.confirmedBy());
		} else {
			alerter.l7warn("services.backup.br.lock.takeover.done.holder", lockTakeover.lockHolderText(),
					lockTakeover.newTransporterName(), lockTakeover.confirmedBy());
		}
	}

	/** Restores the lock takeover offer after a failure that is not a lock refusal */
	void keepLockTakeoverOffer(BackupRepository br, LockTakeoverConfirmation confirmation, Throwable failure) {
		// Nothing is restored without a confirmation or offer, or when the failure already carries
		// a lock refusal anywhere in its chain.
		if (confirmation == null || confirmation.offer() == null
				|| BackupServiceException.findLockRefusal(failure) != null) {
			return;
		}
		try {
			// The offer is restored with the confirmed transporter id and null as the last
			// argument; a failure is only logged.
			repositoryService.restoreLockTakeoverOffer(br, confirmation.offer(), confirmation.transporterId(), null);
		} catch (RepositoryServiceException e) {
			alerter.error(e);
		}
	}

	/** Detaches the repository before it is attached again with critical changes.
	 * @return the outcome of a refused detach, null otherwise */
	DetachOutcome detachBeforeAttach(BackupRepository br) throws BackupDiscoveryServiceException {
		// The previous transporter's name and runtime UUID are read before the detach call, so a
		// refusal can be reported against the host that held the repository.
		TransporterHost previousTransporter = br.getTransporterHost();
		String previousTransporterName = previousTransporter == null ? null : previousTransporter.getName();
		String previousTransporterUuid = previousTransporter == null || previousTransporter.getRuntimeInfo() == null
				? null : previousTransporter.getRuntimeInfo().getUuid();
		RepositoryCallResponse response = backupDiscoveryService.detach(br);
		// A null or OK response returns null; any other result is logged as ignored and returned
		// as the outcome. Exceptions from the detach call propagate to the caller.
		if (response != null && REPOSITORY_RESULT.OK != response.getResult()) {
			alerter.l7warn("services.backup.br.detach.before.attach.ignored", String.valueOf(previousTransporterName),
					String.valueOf(response.getResult()));
			return new DetachOutcome(response.getResult(), previousTransporterName, previousTransporterUuid);
		}
		return null;
	}

	private void updateRepositoryAttributes(BackupRepository br) throws RepositoryServiceException {
		// S3RepositorySettingRules builds the attribute request from the repository, the settings
		// service and the alerter.
		UpdateRepositoryAttributeRequest request = S3RepositorySettingRules.newAttributeRequest(br, settingsService, alerter);
		repositoryService.updateRepositoryAttributes(request);
	}

	/**
	 * Attaches using 0 to 40 percent of the listener. If the result is not a quota refusal and
	 * handleSpecialRepositoryResponse returns true, it retries once using 40 to 60. A successful
	 * AMAZON_EBS attach then auto-resizes using 60 to 90 and returns a fresh discovery response
	 * instead of the attach response.
	 */
	private RepositoryCallResponse attachRepository(BackupRepository br, ProgressListener progressListener,
			Operation operation, INITIATOR initiator, boolean forceLockOverride) throws BackupDiscoveryServiceException, BackupServiceException {
		RepositoryCallResponse response = backupDiscoveryService.attach(br, progressListener.withSpan(0, 40), false, forceLockOverride);
		if (!BackupDiscoveryUtils.isQuotaRefusal(br, response.getResult())
				&& handleSpecialRepositoryResponse(br, response, operation, true, initiator)) {
			response = backupDiscoveryService.attach(br, progressListener.withSpan(40, 60), false, forceLockOverride);
		}
		progressListener.report(60);
		boolean isOk = response.getResult().equals(REPOSITORY_RESULT.OK);
		if (isOk && br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
			AutoResizeRepositoryRequest request = (AutoResizeRepositoryRequest) new AutoResizeRepositoryRequest()
					.setBackupRepository(br).setProgressListener(progressListener.withSpan(60, 90)).setInitiator(initiator);
			autoResizeRepositoryOperation.run(request);
			response = backupDiscoveryService.discoverRefresh(br);
		}
		return response;
	}

	/**
	 * The listed storage types open existing storage through discovery; AMAZON_EBS goes through
	 * the EC2 volume path. Any other type throws FeatureNotSupportedException.
	 */
	private RepositoryCallResponse importRepository(BackupRepository br, ProgressListener progressListener,
			boolean forceLockOverride) throws BackupDiscoveryServiceException, BackupServiceException {
		RepositoryCallResponse response = switch (br.getTypeDesired()) { // *_MATCH-ALL*
			case SHARE, LOCAL, NFS_SHARE, AMAZON_S3, SAAS, DEDUPLICATION_APPLIANCE, WASABI,
					AZURE_BLOB, BACKBLAZE, S3_COMPATIBLE, QUOBJECT ->
				backupDiscoveryService.open(br, progressListener, forceLockOverride);
			case AMAZON_EBS -> importEc2Repository(br, progressListener);
			default -> throw new FeatureNotSupportedException("unsupported repository type " + br.getTypeDesired());
		};
		return response;
	}

	private RepositoryCallResponse createRepository(BackupRepository br, ProgressListener progressListener)
			throws BackupDiscoveryServiceException, BackupServiceException {
		RepositoryCallResponse response = switch (br.getTypeDesired()) { // *_MATCH-ALL*
			case SHARE, LOCAL, NFS_SHARE, AMAZON_S3, SAAS, DEDUPLICATION_APPLIANCE, WASABI,
					AZURE_BLOB, BACKBLAZE, S3_COMPATIBLE, QUOBJECT ->
				backupDiscoveryService.create(br, progressListener);
			case AMAZON_EBS -> {
				// The re-create check reads the repository's own change status. A re-created EBS
				// repository uses the plain discovery create, while a new one also needs volumes
				// created first.
				if (br.getStateInfo().getChangeStatus() == CHANGE_STATUS.RECREATE_PENDING) {
					yield backupDiscoveryService.create(br, progressListener);
				}
				yield createEc2Repository(br, progressListener);
			}
			default -> throw new FeatureNotSupportedException("unsupported repository type " + br.getTypeDesired());
		};
		return response;
	}

	/**
	 * Attempts a mount and then checks it. An unmounted volume is reported as REPO_NOT_EXIST
	 * rather than thrown. A mounted one passes through one more volume manager call, has its
	 * capacity, chunk size and volume type stored, and is then opened. Every failure is wrapped in
	 * BackupServiceException.
	 */
	private RepositoryCallResponse importEc2Repository(BackupRepository br, ProgressListener pl) throws BackupServiceException {
		RepositoryCallResponse response;
		try {
			MountRequest mountRequest = constructMountRequest(br);
			volumeManagerService.tryToMount(mountRequest);
			IsMountedRequest mountCheckRequest = constructIsMountedRequest(br);
			boolean mounted = volumeManagerService.isMounted(mountCheckRequest);
			if (!mounted) {
				response = new RepositoryCallResponse(REPOSITORY_RESULT.REPO_NOT_EXIST, false);
			} else {
				FixOldRepositoryRequest fixOldRepositoryRequest = constructFixOldRepositoryRequest(br);
				volumeManagerService.fixOldRepository(fixOldRepositoryRequest);
				GetVolumeInfoRequest request = constructGetVolumeInfoRequest(br);
				GetVolumeInfoResponse volumeInfo = volumeManagerService.getVolumeInfo(request);
				repositoryService.setVolumeInfo(br, volumeInfo.getExternalCapacity(), volumeInfo.getExternalChunkSize(), volumeInfo.getVolumeType());
				response = backupDiscoveryService.open(gr.reattach(br), pl);
			}
		} catch (Throwable e) {
			throw new BackupServiceException(e);
		}
		return response;
	}

	/**
	 * An already mounted volume is reported as REPO_EXIST and no volumes are created. Otherwise
	 * the desired transporter's boot configuration is changed, volumes are created using 0 to 70
	 * percent, and the repository is created using 70 to 100.
	 */
	private RepositoryCallResponse createEc2Repository(BackupRepository br, ProgressListener pl) throws BackupServiceException {
		RepositoryCallResponse response;
		boolean volumesCreated = false;
		try {
			MountRequest mountRequest = constructMountRequest(br);
			volumeManagerService.tryToMount(mountRequest);
			IsMountedRequest mountCheckRequest = constructIsMountedRequest(br);
			boolean mounted = volumeManagerService.isMounted(mountCheckRequest);
			if (mounted) {
				response = new RepositoryCallResponse(REPOSITORY_RESULT.REPO_EXIST, false);
			} else {
				TransporterHost th = gr.reattach(br.getTransporterHostDesired());
				linuxTransporterManagementService.changeBootConfigByLabel(awsTransporterDeploymentService.getSshConnectionInfo(th));
				CreateRepositoryVolumesRequest request = constructCreateRepositoryVolumesRequest(br, pl.withSpan(0, 70));
				volumeManagerService.createRepositoryVolumes(request);
				// Set only after the volumes exist, so the catch deletes volumes only when this
				// call created them. A deletion failure is logged, and the original error is
				// rethrown with its message.
				volumesCreated = true;
				response = backupDiscoveryService.create(br, pl.withSpan(70, 100));
			}
		} catch (Throwable e) {
			if (volumesCreated) {
				try {
					DeleteRepositoryVolumesRequest deleteVolumesRequest = constructDeleteVolumesRequest(br);
					volumeManagerService.deleteRepositoryVolumes(deleteVolumesRequest);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			throw new BackupServiceException(e.getMessage(), e);
		}
		return response;
	}

	/**
	 * With the delete-and-recreate flag, it removes the repository from jobs and from the service,
	 * resets the entity to a new one, destroys the old storage and reloads schedules. It then
	 * attaches through run with a SCHEDULE initiator. A lock that cannot be taken ends the method
	 * without attaching.
	 */
	private void doRecreateAndAttach(BackupRepository br, boolean isDeleteAndRecreateOnAttach) throws BackupServiceException {
		if (isDeleteAndRecreateOnAttach) {
			LockContainer lock = null;
			br = gr.reattach(br);
			try {
				// remove repository from the service completely
				lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.br.remove")), LOCK_REASON.DELETE_BACKUP_REPOSITORY);
				br = gr.reattach(br);
				// The plugin form is taken before the reset so that the destroy call below still
				// refers to the old repository.
				PluginBackupRepository pbr = toPluginType(br, false);
				alerter.clearAlarmsForItem(br);
				RemoveBackupObjectsFromJobsResponse removeResponse = jobService.removeBackupObjectsFromJobs(br);
				// Backup objects that jobs cannot release are marked INACCESSIBLE instead of
				// failing the removal.
				if (!CollectionUtils.isEmpty(removeResponse.getCannotBeRemoved())) {
					backupObjectService.updateState(removeResponse.getCannotBeRemoved(), CONDITION.INACCESSIBLE);
				}
				// The members of a FiJob repository are removed synchronously and destroyed.
				// Nested FiJob members are skipped, and a failing member is logged without
				// stopping the others.
				if (br.isFiJobRepository()) {
					List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
					for (BackupRepository repositoryMember : repositoryMembers) {
						if (repositoryMember.isFiJobRepository()) {
							continue;
						} else {
							try {
								RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
										.setBackupRepository(repositoryMember).setDestroy(true);
								request.setAsync(false);
								request.setInitiator(INITIATOR.SCHEDULE);
								backupService.remove(request);
							} catch (Throwable t) {
								alerter.error(t);
							}
						}
					}
				}
				// Read before the reset so the removal event reports the old UUID, while id and
				// name come from the reset entity.
				String repositoryUuid = br.getUuid();
				// reset the backup repository entity to a new one
				br = repositoryService.resetBackupRepositoryToNew(br);
				boolean wasDestroyed = false;
				try {
					// A destroy failure or non-OK result only lowers the event to a warning; the
					// method continues to the attach.
					RepositoryCallResponse response = backupDiscoveryService.destroyBackupRepository(pbr);
					wasDestroyed = response.getResult() == REPOSITORY_RESULT.OK;
				} catch (Throwable t) {
					alerter.error(t);
				}
				alerter.event(!wasDestroyed ? PlatformEventConstants.SEVERITY.WARNING : PlatformEventConstants.SEVERITY.INFO,
						EventConstants.SOURCE.BACKUP,
						new BackupRepositoryRemovedEvent(br.getId(), repositoryUuid, br.getName(), true, wasDestroyed, true, true));
			} catch (Throwable t) {
				// A lock that was never granted ends the method quietly, so neither schedules are
				// reloaded nor an attach is attempted.
				if ((lock == null || lock.notGranted()) && t instanceof LockServiceException) {
					return;
				}
				alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
						new BackupRepositoryRemoveFailedAlarm(br, Utils.getDescription(t)));
				throw new BackupServiceException(t);
			} finally {
				lockService.unlock(lock);
			}
			// Runs after unlocking and only on the delete-and-recreate branch.
			reloadRepositorySchedulesOperation.run(br);
		}
		// attach
		AttachBackupRepositoryRequest attachRequest = (AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest()
				.setBr(br).setInitiator(INITIATOR.SCHEDULE);
		// run takes its own ATTACH lock, so the removal lock must already be released here.
		run(attachRequest);
	}

	/**
	 * Fills the request inside the callback given to gr.read and returns it afterwards. The EC2
	 * cloud is built for the region of the desired transporter's instance. Encryption, chunk size,
	 * volume type, desired size and desired path come from the repository, and host, instance and
	 * SSH details from the desired transporter.
	 */
	private CreateRepositoryVolumesRequest constructCreateRepositoryVolumesRequest(BackupRepository repository, ProgressListener progressListener) throws Exception {
		CreateRepositoryVolumesRequest request = new CreateRepositoryVolumesRequest();
		gr.read(() -> {
			BackupRepository br = gr.reattach(repository);
			TransporterHost th = br.getTransporterHostDesired();
			Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
			AwsDiscoveryItem di = region.getDiscoveryItem();
			AwsEc2Cloud cloud = AwsEc2CloudFactory.create(di, region.getUuid(), alerter, brandingResolver, volatileObjectService);
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
			request.setEncrypted(br.getEncryption())
					.setEncryptionPassword(br.getEncryptionPassword()).setChunkSize(br.getChunkSize()).setVolumeType(br.getVolumeType())
					.setStorageSize(br.getStorageSizeDesired()).setOsPath(br.getPathDesired()).setHost(th.getHost())
					.setInstance(deploymentInfo.getEc2Instance())
					.setKeyMaterial(deploymentInfo.getKeyMaterial()).setProgressListener(progressListener)
					.setCloud(cloud).setUserName(deploymentInfo.getUserName()).setSshPort(deploymentInfo.getSshPort());
		});
		return request;
	}

	/**
	 * Carries the desired transporter's host and SSH details plus the repository's encryption
	 * flag, filled inside the gr.read callback.
	 */
	private IsMountedRequest constructIsMountedRequest(BackupRepository repository) throws Exception {
		IsMountedRequest request = new IsMountedRequest();
		gr.read(() -> {
			BackupRepository br = gr.reattach(repository);
			TransporterHost th = br.getTransporterHostDesired();
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
			request.setHost(th.getHost())
					.setKeyMaterial(deploymentInfo.getKeyMaterial())
					.setEncrypted(br.getEncryption()).setUserName(deploymentInfo.getUserName()).setSshPort(deploymentInfo.getSshPort());
		});
		return request;
	}

	/**
	 * Same SSH details as the mount check, but without the encryption flag.
	 */
	private FixOldRepositoryRequest constructFixOldRepositoryRequest(BackupRepository repository) throws Exception {
		FixOldRepositoryRequest request = new FixOldRepositoryRequest();
		gr.read(() -> {
			BackupRepository br = gr.reattach(repository);
			TransporterHost th = br.getTransporterHostDesired();
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
			request.setHost(th.getHost())
					.setKeyMaterial(deploymentInfo.getKeyMaterial())
					.setUserName(deploymentInfo.getUserName()).setSshPort(deploymentInfo.getSshPort());
		});
		return request;
	}
}
