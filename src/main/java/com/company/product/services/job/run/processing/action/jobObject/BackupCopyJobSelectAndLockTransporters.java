/*
 * Picks and reserves transporters for a backup-copy or tape-recovery job object and releases them
 * afterwards. run requires the ManageTransporterLoadState that is kept on the parent job run
 * context. It skips copies involving a federated repository, takes the source transporter from the
 * source backup object's repository and the target transporter from the target storage repository,
 * and delegates to BackupCopySelectAndLockTransporterService. The cleanup and post-run hooks look
 * up the LoadResult stored in that state under the source object's vid: cleanup removes the load,
 * and post-run cancels a request still waiting. All three methods check the job type and turn any
 * throwable into a logged, retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.BackupCopySelectAndLockTransporterService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupCopyJobSelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class BackupCopyJobSelectAndLockTransporters extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "BackupCopyJobSelectAndLockTransporters";

    /**
     * Used only by the cleanup and post-run hooks, to free or cancel a transporter load.
     */
    @Autowired
    protected TransporterService transporterService;

    /**
     * Does the actual selection and reservation for run.
     */
    @Autowired
    private BackupCopySelectAndLockTransporterService backupCopySelectAndLockTransporterService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);

            // check precondition
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            // In the main run a missing state is an error, thrown and caught below as a retryable
            // failure, while cleanup treats the same case as skipped.
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }

            // Copies from or to a federated repository are not handled by this action
            if (jobObjectRunContext.isBackupCopyFromOrToFederatedRepository()) {
                // Succeeds without selecting anything, so this action reserves no load for such
                // copies.
                return RunJobObjectActionResponse.succeeded();
            }

            // Reattaching gives the current inventory copy of the source object before its vids
            // are read.
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
            BackupRepository targetBr = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());

            // get actual transporter host from previously attached backup object to use latest version of it in inventory
            TransporterHost sourceTransporter = gr.reattach(sourceBo.getRepository()).getTransporterHost();
            // The target transporter comes straight from the target storage repository, with no
            // backup object in between.
            TransporterHost targetTransporter = targetBr.getTransporterHost();

            // The service's response is returned unchanged, whether it is success, failure or
            // waiting.
            return backupCopySelectAndLockTransporterService.selectAndLockTransporter(request, sourceTransporter, targetTransporter);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }

    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Relative weight of this action in the run; BackupCopyLockResources uses 1.
        return 3;
    }

    @Override
    public MODE getCleanupMode() {
        // Cleanup mode is ALWAYS, so runCleanupAfterMainRun must cope with runs that reserved
        // nothing, which it does by returning skipped.
        return MODE.ALWAYS;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {

            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);

            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);

            if (transporterLoadState == null) {
                // No shared state means no load was ever recorded, so there is nothing to free.
                return RunJobObjectActionResponse.skipped();
            }

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            // The key is the source object's vid; postRun reads the same entry.
            LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            // No entry for this source object means no load to remove.
            if (loadResult == null) {
                return RunJobObjectActionResponse.skipped();
            }

            // this will free the transporter load
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));

            // Success is reported once the removal call returns without throwing.
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {

            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);

            // Cancel a transporter load request that may still be waiting for this
            // source object. A granted load is removed by the cleanup method above.
            if (transporterLoadState != null) {
                // Same lookup as in cleanup; a missing state or entry just leaves nothing to
                // cancel.
                LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
                if (loadResult != null) {
                    transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
                }
            }

            // Succeeds whether or not a request was cancelled.
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The same three job types that the other backup-copy actions accept.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
}
