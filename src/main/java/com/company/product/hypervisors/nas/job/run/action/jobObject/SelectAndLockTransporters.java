package com.company.product.hypervisors.nas.job.run.action.jobObject;

import com.company.product.hypervisors.nas.job.run.action.transporter.NasTransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Nas (backup) job
 * - select and lock transporters
 */

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {
    public static final String BEAN_NAME = "NasSelectAndLockTransporters";
    @Autowired
    protected NasTransporterSelectionService nasTransporterSelectionService;

    /**
     * Only BACKUP jobs are accepted. The job is checked against this set at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP);

    /**
     * Passed as the disk count in every select request, so each NAS job object is weighed as one
     * disk.
     */
    private static final int DEFAULT_DISK_LOAD = 1;
    /**
     * The bean is prototype-scoped, so these fields carry state between repeated run calls on one
     * instance. They decide whether the next run asks to lock the previous transporter pair again.
     */
    private boolean hasRunOnce = false;

    private Long sourceTransporterId = null;
    private Long targetTransporterId = null;


    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobRunContext.getJob();
            assertSupportedJob(job, getSupportedJobTypes());
            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);

            // The load state must be set by an earlier job-level action. Without it, the exception
            // is caught below and reported as a retryable failure.
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Null if the load map has no entry for this source object's vid. It is passed on as
            // is.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));

            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

            // The object stays WAITING while transporters are locked. The finally block always
            // sets it back to RUNNING, even on failure or stop.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);
            // The previous pair is reused only after a stored run has set both IDs and the target
            // repository has not changed. Otherwise a fresh selection is made.
            boolean againRequest = (hasRunOnce && (this.sourceTransporterId != null) && (this.targetTransporterId != null)) && !changeTargetRepo;
            // Source objects are loaded lazily, only when the service asks for them.
            Supplier<List<? extends SourceObject>> sourceObjects = () -> jobService.getSourceObjects(job);
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            SelectAndLockTransportersResponse tlResult;
            // The yield handle is closed when the block exits, including when the selection call
            // throws.
            try(ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
                if (againRequest) {
                    // This request carries the same fields as a first selection, plus the
                    // previously locked IDs.
                    tlResult = getService().selectAndLockTransportersAgain(new SelectAndLockTransportersAgainRequest()
                            .setSourceTransporterId(this.sourceTransporterId)
                            .setTargetTransporterId(this.targetTransporterId)
                            .setSrcInfo(jobObjectRunContext.getSrcInfo())
                            .setSourceObject(sourceObject)
                            .setSourceObjectsSupplier(sourceObjects)
                            .setHvType(job.getHvType())
                            .setLockSourceTransporter(lockSourceTransporter)
                            .setLockTargetTransporter(lockTargetTransporter)
                            .setDiskCount(DEFAULT_DISK_LOAD)
                            .setTransporterDetectionResponse(transporterDetectionResponse)
                            .setTransporterLoadResult(transporterLoadResult)
                            .setJob(job)
                            .setJobType(job.getType())
                            .setActivity(activity)
                            .setTargetStorageVid(targetStorageVid)
                            .setStopListener(getStopListener()));
                } else {
                    tlResult = getService().selectAndLockTransporters(new SelectAndLockTransportersRequest()
                            .setSrcInfo(jobObjectRunContext.getSrcInfo())
                            .setSourceObject(sourceObject)
                            .setSourceObjectsSupplier(sourceObjects)
                            .setHvType(job.getHvType())
                            .setLockSourceTransporter(lockSourceTransporter)
                            .setLockTargetTransporter(lockTargetTransporter)
                            .setDiskCount(DEFAULT_DISK_LOAD)
                            .setTransporterDetectionResponse(transporterDetectionResponse)
                            .setTransporterLoadResult(transporterLoadResult)
                            .setJob(job)
                            .setJobType(job.getType())
                            .setActivity(activity)
                            .setTargetStorageVid(targetStorageVid)
                            .setStopListener(getStopListener()));
                }
            }

            // Stopped takes precedence when both flags are set. A failure keeps the service's
            // retry flag and throwable.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());

                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setThrowable(tlResult.getThrowable())
                            .setReason(tlResult.getReason() != null
                                    ? Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason2", tlResult.getReason())
                                    : Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // Reached only on success. The IDs are kept for a later again-request.
            sourceTransporterId = tlResult.getSourceTransporter().getId();
            targetTransporterId = tlResult.getTargetTransporter().getId();

            jobObjectRunContext.addActionState(tlResult);
            completeTargetTransporterSelection(jobObjectRunContext);

            // Used transporters are reported only for a fresh selection, not when the same pair is
            // locked again.
            if (!againRequest) {
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // This is set even when the run fails. A later run still needs both stored IDs before
            // it reuses the pair.
            hasRunOnce = true;
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return nasTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The weight is fixed and does not depend on the job object context.
        return 3;
    }

}
