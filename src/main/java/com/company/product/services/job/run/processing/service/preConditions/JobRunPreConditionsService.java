/*
 * Runs the checks a job needs before it runs against its backup repository and target backup
 * object. On failure it raises a job alarm and either returns false or resets the source object
 * for a retry. checkAndAlarmRepoAttached chains the license, attached, consistency and free-space
 * checks in that order and stops at the first failure, so each call raises at most one alarm.
 * checkTargetBackup looks up the target backup object and, when the target storage is an unchanged
 * backup repository, handles a missing target or a corrupt or missing last savepoint.
 * markOutOfSpaceOnQuotaRefusal stores an out-of-space flag that checkFreeSpace later reads for
 * S3-compatible repositories. The two removal methods delete a VM's temporary volatile objects
 * under an exclusive lock that is released in a finally block.
 */
package com.company.product.services.job.run.processing.service.preConditions;

import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError102;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError155;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError40;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError43;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError85;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError9;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex140;
import com.company.product.services.licensing.events.RepositoryNotLicensedAlarm;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * All fields are injected collaborators, and no per-job state is kept between calls; every input
 * arrives as a method argument.
 */
@Service
public class JobRunPreConditionsService {

    @Autowired
    private GenericResolver gr;
    /**
     * This single alerter both raises alarms and logs caught exceptions for every method here.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    @Autowired
    private LockService lockService;
    @Autowired
    protected VolatileObjectService volatileObjectService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Checks if the error is quota refusal and set backup repository quota exceeded if so
     * @return true if the repository was marked as out of space
     */
    public Boolean markOutOfSpaceOnQuotaRefusal(BackupRepository repository, Throwable e) {
        // Only an S3-compatible repository whose error reports no free space qualifies; any other
        // error returns false and leaves repository state untouched.
        if (!isQuotaRefusal(repository, e)) {
            return false;
        }
        try {
            // The flag persisted here is the only out-of-space signal checkFreeSpace uses for
            // S3-compatible repositories, because those have no usage stats to compare.
            backupRepositoryService.setOutOfSpace(repository, true);
        } catch (Throwable throwable) {
            // A failure to persist the flag is logged and reported as false, so the caller sees
            // the repository as not marked even though the quota refusal happened.
            alerter.error(throwable);
            return false;
        }
        return true;
    }

    public boolean isQuotaRefusal(BackupRepository repository, Throwable e) {
        // A null repository short-circuits to false before its type is read, so null is accepted
        // here without an exception.
        return repository != null && BackupRepository.TYPE.isS3Compatible(repository.getType()) && BackupDiscoveryUtils.isNoFreeSpace(e);
    }

    public void alarmOutOfSpace(EventConstants.ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository) {
        // The configured minimum free space value is passed into the event even though a quota
        // refusal involves no threshold comparison.
        alarm(new EventError27(job, sourceItem, getDisplayBackupRepository(repository), settingsService.getLongValue("system.repository.min.free.space.byte"), describe(activity, job, InventoryTypeService.toVid(sourceItem))));
    }

    // Prereq 1.
    // Check if repository is licensed, attached, consistent and has free space
    public Boolean checkAndAlarmRepoAttached(final EventConstants.ACTIVITY activity, final Job job, final Identifiable sourceItem, final BackupRepository repository, final boolean isTarget) {

        // The license check runs first, so an unlicensed repository raises only the license alarm
        // even if it is also detached, inconsistent or full.
        if (!checkRepositoryLicense(activity, job, sourceItem, repository)) {
            return false;
        }

        // Repository attached state
        if (!checkAttached(activity, job, sourceItem, repository)) {
            return false;
        }
        if (!checkConsistent(activity, job, sourceItem, repository)) {
            return false;
        }
        if (!checkFreeSpace(activity, job, sourceItem, repository, isTarget)) {
            return false;
        }

        // True means every check passed or was skipped by its own rule, such as a transporter that
        // was auto powered off or missing stats.
        return true;
    }

    private boolean checkAttached(EventConstants.ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository) {
        // Allow backup run instead of fail when transporter still turned off
        if (repository.getTransporterHost() != null && repository.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
            // Returning true here skips the attached test entirely, so a repository reported as
            // detached still passes while its transporter host was auto powered off.
            return true;
        }
        // A repository detached by the user raises EventError40; any other detachment raises
        // EventError43, which also carries the stored detach reason.
        if (!repository.getStateInfo().getAttached()) {
            BackupRepository displayBackupRepository = getDisplayBackupRepository(repository);
            alarm(repository.getStateInfo().isDetachedByUser() ?
                    new EventError40(job, sourceItem, displayBackupRepository, describe(activity, job, InventoryTypeService.toVid(sourceItem))) :
                    new EventError43(job, sourceItem, displayBackupRepository, describe(activity, job, InventoryTypeService.toVid(sourceItem)), repository.getStateInfo().getDetachReason())
            );
            return false;
        }
        return true;
    }

    private boolean checkFreeSpace(EventConstants.ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository, boolean isTarget) {
        // Free space only matters for the repository being written to, so a call with isTarget
        // false always passes.
        if (!isTarget) {
            return true;
        }
        // The threshold is read from settings on every call rather than cached in this class.
        Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
        if (BackupRepository.TYPE.isS3Compatible(repository.getType())) { // S3 bucket without usage stats
            // For S3-compatible buckets the stored out-of-space flag decides the result and the
            // byte threshold is not compared at all.
            if (repository.isOutOfSpace()) {
                alarmOutOfSpace(activity, job, sourceItem, repository);
                return false;
            }
            return true;
        }
        // Missing stats count as a pass, so a repository whose stats were never collected is not
        // blocked.
        if (repository.getStats() == null) { // Skipping as stats not collected
            return true;
        }
        // Backup repositories with known stats
        if (repository.getStats().isFreeLowerAbs(minFreeSpaceByte)) {
            // The same configured threshold that drove the isFreeLowerAbs decision is passed into
            // EventError27.
            alarm(new EventError27(job, sourceItem, getDisplayBackupRepository(repository), minFreeSpaceByte, describe(activity, job, InventoryTypeService.toVid(sourceItem))));
            return false;
        }
        return true;
    }

    private boolean checkRepositoryLicense(EventConstants.ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository) {
        if (!backupService.checkRepositoryLicense(repository)) {
            // The license alarm goes to SOURCE.JOB through the alerter directly, not to
            // JOB_EXECUTION through alarm(), and its descriptor omits the source vid.
            alerter.alarmError(EventConstants.SOURCE.JOB, new RepositoryNotLicensedAlarm(job, sourceItem, repository, describe(activity, job), brandingResolver));
            return false;
        }
        return true;
    }

    private boolean checkConsistent(EventConstants.ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository) {
        StateInfo stateInfo = repository.getStateInfo();
        // Repository consistency state
        if (!(stateInfo.getConsistent())) {
            BackupRepository displayBackupRepository = getDisplayBackupRepository(repository);
            // An interrupted maintenance raises EventError155; any other inconsistency raises
            // EventError85 with the self-heal flag read from the display repository, which is the
            // federated one for federation members.
            alarm(stateInfo.getMaintenanceInterrupted() ?
                    new EventError155(job, sourceItem, displayBackupRepository, brandingResolver, describe(activity, job, InventoryTypeService.toVid(sourceItem))) :
                    new EventError85(job, sourceItem, displayBackupRepository, displayBackupRepository.getMaintenanceInfo().getSelfHealDesired(), describe(activity, job, InventoryTypeService.toVid(sourceItem)))
            );
            return false;
        }
        return true;
    }

    // Prereq 2. Make sure previously deployed profile found
    public void checkTargetBackup(EventConstants.ACTIVITY activity, Job job, SourceObject sourceObject) throws SavepointServiceException {
        // Lookup
        BackupObject targetItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
        // The target lookup above has already run; if the stored target storage vid differs from
        // the current one, every remaining check is skipped, and a null stored vid would throw
        // here.
        if (!sourceObject.getTargetStorageVid().equals(sourceObject.getTargetStorageCurrentVid())) {
            return;
        }
        StorageType targetStorageType = (StorageType) InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
        // Only backup repository storage gets these checks; any other StorageType returns without
        // an alarm or a change.
        if (targetStorageType instanceof BackupRepository backupRepository) {
            // Check if last deployed object was found, condition attribute is used for BackupObject for now
            if (!targetItem.getCondition().isNotFound() && !savepointService.allSavepointsCorruptedOrNotFound(targetItem)) { // Object exists
                // Check last replication point states and corrupted points
                Pair<Boolean, Savepoint.CHECK_STATE> corruptedInfo = savepointService.getLastSavepointCorruptedOrNotFound(targetItem);
                // getOne is true when the last savepoint is missing or corrupt; getTwo then says
                // which of the two states was found.
                if (corruptedInfo.getOne()) { // Last backup is either missing or corrupt
                    handleLastSavepointCorruptedOrNotFound(job, sourceObject, targetItem, activity, backupRepository, corruptedInfo.getTwo());
                }
            } else { // Target item never existed, condition is rewritten here when all point were deleted on prev. job run
                // This branch is also taken when the object exists but every savepoint is
                // corrupted or not found, not only when the object was never found.
                handleTargetBackupNotFound(job, sourceObject, targetItem, activity);
            }
        }
    }

    private void handleTargetBackupNotFound(Job job, SourceObject sourceObject, BackupObject targetBackupObject, EventConstants.ACTIVITY activity) {
        // The closure can only capture an effectively final variable, and targetBackupObject is
        // reassigned with the reattached copy below, so this copy is needed.
        BackupObject finalTargetBackupObject = targetBackupObject;
        try {
            // The reattached object with its repository initialized replaces the original for the
            // event; if this fails, the error is logged and the original object is still used in
            // the alarm.
            targetBackupObject = (BackupObject) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // attach to new session
                    BackupObject localTargetItem = gr.reattach(finalTargetBackupObject);
                    gr.initialize(localTargetItem.getRepository());
                    return (T) localTargetItem;
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
        alarm(new EventError9(job, sourceItem, targetBackupObject, describe(activity, job, InventoryTypeService.toVid(sourceItem))));
        // Clearing custom state and the target vid, then saving, makes the next run create a new
        // target profile instead of reusing the missing one.
        sourceObject.setCustomState(null);
        sourceObject.setTargetVid(null); // Make sure new profile will be created in case target object does not exist
        gr.save(sourceObject);
    }

    private void handleLastSavepointCorruptedOrNotFound(Job job, SourceObject sourceObject, BackupObject targetItem, EventConstants.ACTIVITY activity, BackupRepository backupRepository, Savepoint.CHECK_STATE savepointState) {
        // Incremental-with-full repositories raise EventJoex140 and tell corrupted apart from not
        // found; all other repositories raise EventError102 without that distinction.
        if (backupRepository.isIncrementalWithFullBackup()) {
            boolean isCorrupted = savepointState.equals(Savepoint.CHECK_STATE.CORRUPTED);
            Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
            alarm(new EventJoex140(job, targetItem, describe(activity, job, InventoryTypeService.toVid(sourceItem)), isCorrupted));
        } else {
            alarm(new EventError102(job, sourceObject, describe(activity, job)));
        }
        sourceObject.setCustomState(null); // Make a consistent retry
        // The save persists the cleared custom state so that the retry starts from a consistent
        // state.
        gr.save(sourceObject);
    }

    // Remove volatile objects for VM Object (use this for precondition only)
    public void removeSourceVmTemporarySnapshots(Identifiable sourceItem, HasTypeId snapshotType, String vmIdentifier) {
        // lockResult stays null if lock() throws, so the finally block releases only a lock that
        // was actually granted.
        LockResult lockResult = null;
        try {
            LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));
            lockResult = lockService.lock(LockRequest.exclusive(sourceItem, lockOwner, true, LockingConstants.LOCK_REASON.DELETE));
            // If the lock is not granted, removal is skipped with a warning instead of waiting or
            // failing the caller.
            if (lockResult.granted()) {
                try {
                    // The single snapshot type is wrapped in a one-element list because the
                    // request takes a collection of types.
                    RemoveRequest removeRequest = new RemoveRequest().setParent(sourceItem).setParentIdentifier(vmIdentifier).setObjectTypes(CollectionUtils.arl(snapshotType));
                    volatileObjectService.removeVolatileObjects(removeRequest);
                } catch (Exception e) {
                    // Removal errors are logged and swallowed, so the finally block still unlocks
                    // and the caller's precondition flow goes on.
                    alerter.error(e);
                }
            } else {
                alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
            }
        } finally {
            if (lockResult != null && lockResult.granted()) {
                lockService.unlock(lockResult.getUuid());
            }
        }
    }

    // Remove volatile objects for VM Object (use this for precondition only)
    public void removeSourceVmTemporaryVolatiles(Identifiable sourceItem, List<HasTypeId> volatileTypes, String vmIdentifier) {
        // Follows the same lock, remove and unlock sequence as removeSourceVmTemporarySnapshots,
        // with a caller-supplied list of volatile types and the same lock owner and warning texts.
        LockResult lockResult = null;
        try {
            LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));
            lockResult = lockService.lock(LockRequest.exclusive(sourceItem, lockOwner, true, LockingConstants.LOCK_REASON.DELETE));
            if (lockResult.granted()) {
                try {
                    RemoveRequest removeRequest = new RemoveRequest().setParent(sourceItem).setParentIdentifier(vmIdentifier).setObjectTypes(volatileTypes);
                    volatileObjectService.removeVolatileObjects(removeRequest);
                } catch (Exception e) {
                    alerter.error(e);
                }
            } else {
                alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
            }
        } finally {
            if (lockResult != null && lockResult.granted()) {
                lockService.unlock(lockResult.getUuid());
            }
        }
    }

    /**
     * Raises the event as a job execution alarm error
     *
     * @param event job aware event
     * @param <T>   job aware event type
     */
    private <T extends BasicEvent & JobAware> void alarm(T event) {
        // Every failure path except the license check goes through here, so its alarms share the
        // JOB_EXECUTION source.
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Used in the events for user facing features to ensure we show the Federation user facing repository information
     */
    private BackupRepository getDisplayBackupRepository(BackupRepository repository) {
        // A federation member is swapped for its federated repository only for display, while the
        // checks above still read the member's own state.
        return repository.isFiJobRepositoryMember() ? backupRepositoryService.getFederatedBackupRepository(repository) : repository;
    }

    /**
     * Returns a descriptor of the activity for the job's hypervisor type.
     *
     * @param activity The ACTIVITY of the event, e.g. BACKUP.
     * @param job      The job whose hypervisor type is used.
     * @return A user facing payload
     */
    private JobTypeDescriptor describe(EventConstants.ACTIVITY activity, Job job) {
        // This overload builds a descriptor from the activity and the job's hypervisor type only,
        // for events that have no single source item.
        return eventRenderingService.describe(activity, job.getHvType());
    }

    private JobTypeDescriptor describe(EventConstants.ACTIVITY activity, Job job, String sourceVid) {
        // This overload also passes the source item's vid, so the rendered event can name the
        // affected item.
        return eventRenderingService.describe(activity, job.getHvType(), sourceVid);
    }

}
