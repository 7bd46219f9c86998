/*
 * Runs the early, pre-lock checks for backup and file-level jobs. It refreshes the source object's
 * target backup object, optionally checks that backup's data, and then checks that the target
 * repository is reachable. A successful pass is cached in a per-instance flag. A missing path or
 * an unreachable share raises an alarm and fails without retry. A quota refusal that can be marked
 * as out-of-space counts as success.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError100;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError2;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

    /**
     * Spring bean name for this class; lookups by name must use this string, not the class name.
     */
    public static final String BEAN_NAME = "BackupEnforcePreconditionsBeforeLock";
    /**
     * Job types this action accepts; run checks the job against them before any refresh.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

    /**
     * Set once the checks pass, so later calls on this instance succeed without checking again.
     */
    private boolean hasRunOnce = false;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Only runs once per action instance; calls after a successful run succeed immediately
        if (hasRunOnce) {
            return RunJobObjectActionResponse.succeeded();
        }

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Resolved before the refresh but used only by the repository reachability check.
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            // Check:
            // 1) Is the target BO in a consistent state, i.e. does it adequately
            //    represent the discovered reality?
            RunJobObjectActionResponse response = refreshTargetBackupObject(job, jobObjectRunContext.getSourceObject(), refreshStopCheck(jobObjectRunContext));

            if (!response.isOk()) {
                return response;
            }

            // 2) Is the target BR reachable?
            RunJobObjectActionResponse result = checkTargetRepository(job, sourceObject.getSourceVid(), targetStorageVid);
            // The only place the flag is set. Early returns and the catch leave it false, because
            // the guard above already returned when it was true.
            hasRunOnce = result.isOk();
            return result;

        } catch (Throwable t) {
            alerter.error(t);
            // Unexpected errors, including an unsupported job type, are reported and returned as
            // retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Returns succeeded without refreshing when there is no target vid, the repository cannot be
     * reattached, or the repository is out of space.
     */
    private RunJobObjectActionResponse refreshTargetBackupObject(Job job, SourceObject sourceObject, StopCheckCallback stop) {
        BackupObject targetBackupObject = null;
        BackupRepository backupRepository = null;
        try {
            if (sourceObject.getTargetVid() == null) {
                return RunJobObjectActionResponse.succeeded();
            }

            targetBackupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            backupRepository = gr.reattach(targetBackupObject.getRepository());
            if (backupRepository == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            // If the BR is out of space, there is no need to refresh the backup
            if (backupRepository.isOutOfSpace()) {
                return RunJobObjectActionResponse.succeeded();
            }
            backupService.refreshBackupObject(backupRepository, targetBackupObject, stop);
            // The data check runs only while the setting is true; an unset setting counts as true.
            if (settingsService.getBooleanValue("system.job.run.check.target.backup.data", true)) {
                backupService.checkBackupObjectDataBeforeRun(backupRepository, targetBackupObject, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, stop::isStopped);
            }
        } catch (Throwable t) {
            // Checked first, so an error caused by a stop is reported as stopped and not as a
            // failure.
            if (stop.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            if (BackupDiscoveryUtils.isPathNotExist(t)) {
                // targetBackupObject and backupRepository may still be null here if the inventory
                // lookup or reattach threw.
                alarm(new EventError100(job, targetBackupObject, backupRepository, describe(job, sourceObject.getSourceVid()), false));
                // This job is never going to work, don't retry it
                return RunJobObjectActionResponse.failed().setCanRetry(false);
            }
            if (BackupDiscoveryUtils.isShareUnreachable(t)) {
                alarm(new EventError2(job, targetBackupObject, backupRepository, describe(job, sourceObject.getSourceVid())));
                // This job is never going to work, don't retry it
                return RunJobObjectActionResponse.failed(t).setCanRetry(false);
            }
            // If the repository can be marked out of space, the refresh counts as succeeded and
            // run goes on to the repository check; otherwise an out-of-space failure is reported
            // against the source vid.
            if (BackupDiscoveryUtils.isNoFreeSpace(t) && jobRunPreConditionsService.isQuotaRefusal(backupRepository, t)) {
                return jobRunPreConditionsService.markOutOfSpaceOnQuotaRefusal(backupRepository, t)
                    ? RunJobObjectActionResponse.succeeded()
                    : failTargetOutOfSpace(job, sourceObject.getSourceVid(), backupRepository);
            }
            RunJobObjectActionResponse notSecure = failTransporterNotSecure(job, sourceObject.getSourceVid(), backupRepository, t);
            if (notSecure != null) {
                return notSecure;
            }
            alerter.error(t);
            // Unlike the catch in run, this failure does not set the retry flag, so it keeps
            // whatever failed(t) gives by default.
            return RunJobObjectActionResponse.failed(t);
        }
        // Reached after a normal refresh and the optional data check.
        return RunJobObjectActionResponse.succeeded();
    }

}
