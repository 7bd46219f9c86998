/*
 * Per-job-object precondition check for vCloud backup jobs. It reattaches the source object, loads
 * its inventory item, runs the inherited ICT check and maps a FAIL or SKIP result to a failed or
 * skip-run response carrying the check's retry hint. It then requires the target storage
 * repository to be attached and, when the source object has a target VID, calls checkTargetBackup.
 * Any throwable becomes a retryable failure.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {
    public final static String BEAN_NAME = "VcloudBackupEnforcePreconditionsAfterLock";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object is reattached before its source VID is used to load the inventory
            // item.
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);

            // FAIL and SKIP give the same reason key; only the response kind differs, and retry
            // follows response.shouldRetry().
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            //check if the target storage repository is attached
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            // An unattached repository is a failure that is never retried, unlike the ICT outcomes
            // above.
            if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), targetStorageVid, true)) {
                return RunJobObjectActionResponse.failed().setReason(getTargetRepositoryFailureReason(targetStorageVid)).setCanRetry(false);
            }

            // Runs only for source objects with a target VID; it can change the outcome only by
            // throwing into the catch below.
            if (sourceObject.getTargetVid() != null) {
                checkTargetBackup(job, sourceObject);
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (final Throwable t) {
            // Unexpected errors are always marked retryable, unlike the repository failure above.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
