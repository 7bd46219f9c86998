/*
 * Selects and locks a source and a target transporter for one source object of a file-level job.
 * The action reads the detection response and the load state from the job run context, and the
 * load state is required. It calls the file-level selection service with a fresh request on the
 * first run, or with a re-lock request that carries the transporter IDs kept from a previous
 * successful run. On success it stores the result in the object's run context, keeps both
 * transporter IDs in fields and reports the transporters once. It reports WAITING for its whole
 * run and RUNNING on every exit. Prototype scope keeps these fields per instance.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject;

import com.company.product.hypervisors.physical.job.run.action.transporter.FileLevelTransporterSelectionService;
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

@Component(FileLevelSelectAndLockTransporters.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FileLevelSelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "FileLevelSelectAndLockTransporters";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FILE_LEVEL);
    /**
     * File-level objects always request a disk load of one.
     */
    private static final int DEFAULT_DISK_LOAD = 1;

    /**
     * Set in finally, so it becomes true after the first run whatever that run's outcome.
     */
    private boolean hasRunOnce = false;

    /**
     * Both IDs are set only after a selection result is taken, and the re-lock path needs both to
     * be non-null.
     */
    private Long sourceTransporterId = null;
    private Long targetTransporterId = null;

    @Autowired
    protected FileLevelTransporterSelectionService fileLevelTransporterSelectionService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        try {

            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            assertSupportedJob(job, getSupportedJobTypes());

            // The detection response is passed to the service as it is. A missing load state
            // throws, and the catch turns it into a retryable failure.
            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            if (transporterLoadState == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // This object's load entry is looked up by the source object's VID.
            LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));

            final boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            final boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

            // Reported before the blocking selection; the finally block reports RUNNING again on
            // every exit path.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            SelectAndLockTransportersResponse tlResult;

            // On a first run, hasRunOnce is false, so this is false and a full selection runs. On
            // a later run with both IDs kept and an unchanged target repository, it is true and
            // the kept transporters are locked again. A repository change forces a new selection.
            final boolean afterRequest = hasRunOnce && sourceTransporterId != null && targetTransporterId != null && !isChangeTargetRepository(jobObjectRunContext);
            // The supplier defers loading the job's source objects until the service asks for
            // them.
            Supplier<List<? extends SourceObject>> sourceObjects = () -> jobService.getSourceObjects(job);

            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
            // The object gate is yielded only while selection blocks; try-with-resources closes
            // the handle even if the call throws.
            try (ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
                if (afterRequest) {
                    // The re-lock request carries the two kept transporter IDs; the other fields
                    // match the fresh request.
                    tlResult = getService().selectAndLockTransportersAgain(new SelectAndLockTransportersAgainRequest()
                            .setSourceTransporterId(sourceTransporterId)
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
            // Both outcomes are logged with the service result, and stopped takes precedence over
            // failed.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {

                    // The retry flag and throwable come from the service result. The reason key
                    // includes the service's reason only when one is given.
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setThrowable(tlResult.getThrowable())
                            .setReason(tlResult.getReason() != null ?
                                    Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason2", tlResult.getReason()) :
                                    Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }
            // These IDs are kept for the next run's re-lock decision.
            this.sourceTransporterId = tlResult.getSourceTransporter().getId();
            this.targetTransporterId = tlResult.getTargetTransporter().getId();

            // The result is stored before the base class completes target selection.
            jobObjectRunContext.addActionState(tlResult);
            completeTargetTransporterSelection(jobObjectRunContext);

            if (!afterRequest) {
                //to not add the same transporters twice to job processing special target as job execution steps
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (final Throwable t) {
            // Any throwable, including a missing load state, becomes a failure that allows a
            // retry.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // Runs on success, failure and exception alike.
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
        // Both selection paths use the file-level transporter selection service.
        return fileLevelTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // This action has a fixed weight of 3.
        return 3;
    }
}
