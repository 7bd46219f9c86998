package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.job.run.action.transporter.VcloudTransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the fields below hold state only across
 * repeated runs of the same instance.
 */
@Component("VcloudSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "VcloudSelectAndLockTransporters";

    @Autowired
    protected VcloudTransporterSelectionService vcloudTransporterSelectionService;

    /**
     * Only backup jobs are accepted; assertSupportedJob checks this at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP
    );

    /**
     * Each source object is counted as one disk of transporter load.
     */
    private static final int DEFAULT_DISK_LOAD = 1;

    /**
     * Set in the finally block, so it becomes true after the first run even if that run failed.
     */
    private boolean hasRunOnce = false;

    // Select target only once when possible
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
            // A missing load state throws, which the outer catch turns into a retryable failure.
            if (transporterLoadState == null)
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Map lookup yields null when this source object has no load entry; the value is
            // passed on as is.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            // source and target are always using same transporter
            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);
            // Reported as waiting while transporters are selected; the finally block always
            // switches back to running, whatever the outcome.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            SelectAndLockTransportersResponse tlResult;
            boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
            // Re-selection of the recorded transporter happens only after an earlier run stored a
            // target transporter and the target repository has not changed. That id is then passed
            // as both source and target.
            boolean againRequest = (hasRunOnce && targetTransporterId != null && !changeTargetRepo);
            // Lazy: source objects are fetched only if the selection service calls the supplier.
            Supplier<List<? extends SourceObject>> sourceObjects = () -> jobService.getSourceObjects(job);
            // The object gate is yielded while the selection call blocks and is taken back when
            // this block exits.
            try (ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
                if (againRequest) {
                    tlResult = getService().selectAndLockTransportersAgain(new SelectAndLockTransportersAgainRequest()
                            .setSourceTransporterId(targetTransporterId)
                            .setTargetTransporterId(targetTransporterId)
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
                            .setStopListener(getStopListener())
                    );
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
                                    .setStopListener(getStopListener())

                    );
                }
            }
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                // Stopped is checked first, so a result that is both stopped and failed returns as
                // stopped.
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    // Uses the service's reason in the message when one is given, otherwise a
                    // generic reason. Retryability and the throwable come from the service result.
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setThrowable(tlResult.getThrowable())
                            .setReason(tlResult.getReason() != null ? Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason2", tlResult.getReason()) : Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // Only reached on success; this remembered id drives the re-selection request on later
            // runs.
            this.targetTransporterId = tlResult.getTargetTransporter().getId();

            // Stores the selection result in the object context so later actions can read it.
            jobObjectRunContext.addActionState(tlResult);

            completeTargetTransporterSelection(jobObjectRunContext);

            // Transporters are reported only on a fresh selection; a re-selection reuses the one
            // recorded by an earlier run.
            if (!againRequest) {
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(true);
        } finally {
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
        return vcloudTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 3;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // Start and finish both map to the wait-for-transporter step, so this action stays within
        // that single step.
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

}
