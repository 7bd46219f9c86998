/*
 * Runs the early, pre-lock checks for backup copy and tape-recovery jobs. It first checks that the
 * source repository is ready, then refreshes the source backup object, then refreshes the target
 * backup object if there is one, and finally checks source and target storage. run stops at the
 * first response that is not ok. Success is remembered in a per-instance flag, and prototype scope
 * gives each container lookup its own instance and flag. Refresh errors become stopped,
 * out-of-space, transporter-not-secure, repository-in-use or generic retryable responses.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError453;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupCopyEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupCopyEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

    /**
     * Spring bean name for this class; lookups by name must use this string, not the class name.
     */
    public static final String BEAN_NAME = "BackupCopyEnforcePreconditionsBeforeLock";

    /**
     * Job types this action accepts; run checks the job against them before touching any
     * repository.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    private boolean hasRunOnce = false;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Only runs once per action instance; calls after a successful run succeed immediately
        if (hasRunOnce) {
            return RunJobObjectActionResponse.succeeded();
        }

        // Stays false on every early return and in the catch, so the finally block clears
        // hasRunOnce in all those cases.
        boolean succeeded = false;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // If the backup is not reachable, there's not reasonable way to enforce
            // the later steps because they require this resource to proceed.
            RunJobObjectActionResponse readiness = checkSourceRepositoryReadyForUse(job, jobObjectRunContext.getSourceObject());
            // A null result means the source repository is ready; any other response is returned
            // unchanged and the refresh steps are skipped.
            if (readiness != null) {
                return readiness;
            }

            // The same stop callback is passed to every refresh step, so a stop requested during
            // refresh yields a stopped response.
            RunJobObjectActionResponse response = refreshBackupObjects(job, jobObjectRunContext.getSourceObject(), refreshStopCheck(jobObjectRunContext));
            if (!response.isOk()) {
                return response;
            }

            RunJobObjectActionResponse result = checkSourceAndTargetStorage(request);
            // A null result is returned as it is but does not count as success, so the next call
            // on this instance repeats every check.
            succeeded = result != null && result.isOk();
            return result;
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable, including one from assertSupportedJob, is reported to the alerter and
            // turned into a retryable failure.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
        finally {
            // Set only when every check passed. After a failure or exception, a second call on the
            // same instance repeats all checks.
            hasRunOnce = succeeded;
        }
    }

    /**
     * Refreshes the source backup object first and the target second, returning the first failure.
     * When the target repository is out of space, nothing is refreshed and the result is
     * succeeded.
     */
    private RunJobObjectActionResponse refreshBackupObjects(Job job, SourceObject sourceObject, StopCheckCallback stop) throws Exception {
        if (isTargetRepositoryOutOfSpace(sourceObject.getTargetStorageVid())){
            return RunJobObjectActionResponse.succeeded();
        }
        RunJobObjectActionResponse failure = refreshBackupObject(job, sourceObject.getSourceVid(), null, stop);
        // refreshBackupObject returns null on success. If the source refresh succeeds but a stop
        // was requested, the result is stopped and the target is never touched.
        if ((failure == null) && stop.isStopped())
            return RunJobObjectActionResponse.stopped();
        if (failure == null) {
            if (sourceObject.getTargetVid() != null){
            failure = refreshBackupObject(job, sourceObject.getTargetVid(), sourceObject, stop);
        }
        }
        return failure == null ? RunJobObjectActionResponse.succeeded() : failure;
    }

    /**
     * Refreshes one backup object and returns null on success, including when the repository
     * cannot be reattached. A non-null targetOf marks the object as the target backup and supplies
     * the source vid used in error responses.
     */
    private RunJobObjectActionResponse refreshBackupObject(Job job, String backupObjectVid, SourceObject targetOf, StopCheckCallback stop) {
        boolean isTargetBackup = targetOf != null;
        BackupObject backupObject = null;
        BackupRepository backupRepository = null;
        try {
            backupObject = InventoryUtils.getExisting(gr, backupObjectVid);
            backupRepository = gr.reattach(backupObject.getRepository());
            if (backupRepository != null) {
                backupService.refreshBackupObject(backupRepository, backupObject, stop);
                // The data check runs only for the target backup, and only while the setting is
                // true; an unset setting counts as true.
                if (isTargetBackup && settingsService.getBooleanValue("system.job.run.check.target.backup.data", true)) {
                    backupService.checkBackupObjectDataBeforeRun(backupRepository, backupObject, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN, stop::isStopped);
                }
            }
            return null;
        } catch (Throwable t) {
            // Checked first, so an error caused by a stop is reported as stopped and not as a
            // failure.
            if (stop.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            if (BackupDiscoveryUtils.isNoFreeSpace(t) && jobRunPreConditionsService.isQuotaRefusal(backupRepository, t)) {
                boolean marked = jobRunPreConditionsService.markOutOfSpaceOnQuotaRefusal(backupRepository, t);
                if (isTargetBackup) {
                    // For the target, a successful out-of-space mark returns null, which
                    // refreshBackupObjects treats as success; otherwise an out-of-space failure is
                    // reported against the source vid.
                    return marked ? null : failTargetOutOfSpace(job, targetOf.getSourceVid(), backupRepository);
                }
                // Source-side quota refusal — fall through to the generic refresh
                // failure handling below.
            }
            // For a target backup the job's source vid is reported; for a source backup its own
            // vid is.
            RunJobObjectActionResponse notSecure = failTransporterNotSecure(job, isTargetBackup ? targetOf.getSourceVid() : backupObjectVid, backupRepository, t);
            if (notSecure != null) {
                return notSecure;
            }
            alerter.error(t);
            return reportRefreshFailure(job, backupObject, backupRepository, isTargetBackup, t);
        }
    }

    /**
     * Builds the response for a failed pre-run refresh. A "repository in use" failure
     * gets a preformatted reason and, for the source backup, an alarm; any other
     * failure is reported as a plain retryable failure.
     */
    private RunJobObjectActionResponse reportRefreshFailure(Job job, BackupObject backupObject, BackupRepository backupRepository,
            boolean isTargetBackup, Throwable t) {
        // Both object and repository must have resolved. If getExisting or reattach threw, the
        // generic failure below is used.
        if ((backupObject != null) && (backupRepository != null) && BackupDiscoveryUtils.isRepositoryInUse(t)) {
            if (!isTargetBackup) {
                // Only the source backup raises the event.
                alarm(new EventError453(job, backupObject, backupRepository));
            }
            return RunJobObjectActionResponse.failed()
                .setReason(Lang.get("services.jobrunner.jo.action.reason.br.in.use"))
                .setReasonPreformatted(true)
                .setThrowable(t)
                .setCanRetry(true);
        }
        return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
}
