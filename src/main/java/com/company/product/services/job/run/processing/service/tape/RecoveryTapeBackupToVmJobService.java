/*
 * Implements the job-object steps for restoring a tape backup to a VM. calcRecoverySavepoints
 * picks a savepoint, either the requested one or the backup object's last one. It expands that
 * savepoint into the list needed for recovery, checks the tape part chains and stores the list as
 * a RecoveryBackupFromTapeJobObjectState on the job object context. selectAndLockTransporters
 * reads that state for the current cartridge and its transporter. It registers the object's
 * transporter load, picks transporters through the hypervisor-specific selection service and
 * stores the selection and load assignment in the contexts. Both methods turn any Throwable into a
 * failed response instead of throwing.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.action.job.tape.TapeResourceState;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class RecoveryTapeBackupToVmJobService extends AbstractRecoveryTapeBackupJobService {

    /**
     * The result depends on the requested savepoint vid, the savepoint type and the part-chain
     * check. Only the success path leaves state behind for later steps.
     */
    public RunJobObjectActionResponse calcRecoverySavepoints(final RunJobObjectActionRequest request) {

        try {
            request.getContext().getJob();
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            Savepoint selectedSp = null;

            // A requested vid that no longer resolves gets a purge warning and then falls through
            // to the latest-savepoint lookup below, instead of failing.
            if (sourceObject.getSavepointVid() != null) {
                selectedSp = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            }
            if (selectedSp == null && sourceObject.getSavepointVid() != null) {
                alerter.l7warn("services.job.savepoint.purged.using.latest", sourceObject.getSourceVid(), sourceObject.getSavepointVid());
            }

            if (selectedSp == null) {
                // Resolves the source vid to a BackupObject inside gr.readAndReturn and takes its
                // last savepoint, or null when the backup object is gone.
                selectedSp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = InventoryUtils.get(gr, sourceObject.getSourceVid());
                        return (T) (bo == null ? null : bo.getLastSavepoint());
                    }
                });
            }

            // Neither the requested nor the latest savepoint exists, so there is nothing to
            // recover.
            if (selectedSp == null) {
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
            }

            List<Savepoint> spForRecovery = new ArrayList<>();

            // A FULL savepoint recovers alone. An INCREMENTAL one is replaced by the chain that
            // tapeBackupService returns for it. Any other type is logged as an error and fails the
            // step.
            if (selectedSp.getType() == Savepoint.TYPE.FULL) {
                spForRecovery.add(selectedSp);
            } else if (selectedSp.getType() == Savepoint.TYPE.INCREMENTAL) {
                spForRecovery = tapeBackupService.getChainFullIncSavepoints(selectedSp);
            } else {
                alerter.l7error(Options.prefixedBy(selectedSp), "services.tape.job.last.sp.not.found", selectedSp.toShortString());
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
            }

            // Logs the list size, the selected savepoint, the first list element and all short
            // strings joined by commas. Example: a chain of three savepoints logs 3, the selected
            // one, the first of the three and "a,b,c".
            if (!spForRecovery.isEmpty()) {
                Savepoint rootParentSp = spForRecovery.isEmpty() ? selectedSp : spForRecovery.get(0);
                alerter.l7info("services.tape.job.savepoints.recovery.calc", spForRecovery.size(),
                        selectedSp.toShortString(), rootParentSp.toShortString(),
                        spForRecovery.stream()
                                .map(Savepoint::toShortString).collect(Collectors.joining(",")));
            } else {
                alerter.l7info("services.tape.job.no.recovery.points");
            }

            // A non-null response from the part-chain check ends the step with that response
            // before any state is stored.
            final RunJobObjectActionResponse partChainResponse = checkTapePartChains(spForRecovery);
            if (partChainResponse != null) {
                return partChainResponse;
            }

            // Later steps such as selectAndLockTransporters read this state back by its class from
            // the object context.
            RecoveryBackupFromTapeJobObjectState runJobObjectState = new RecoveryBackupFromTapeJobObjectState(spForRecovery);
            request.getContext().addActionState(runJobObjectState);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.savepoints.recovery.calc.failed"));
        }
    }

    @Override
    protected RunJobObjectActionResponse selectAndLockTransporters(final RunJobObjectActionRequest request) {

        // The state is read outside the try, but its getters are called inside it. If the state is
        // absent, the failure there becomes a retryable failed response.
        final RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

        try {
            // The start time is kept only for the duration shown in the finish message.
            DateTime startTime = DateTime.now();

            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            TapeResourceState tapeJobState = getTapeState(request);

            alerter.l7info("services.tape.job.select.transporters.start");

            // Register transporter load
            List<RequestDescription> requestDescriptions = new ArrayList<>();
            // Exactly one RequestDescription is sent, so the first LoadResult of the response is
            // taken as this object's load and saved on the tape state.
            requestDescriptions.add(new RequestDescription(sourceObject.getName(), sourceObject.getId()).setVid(InventoryTypeService.toVid(sourceObject)));
            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);

            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);

            LoadResult loadResult = response.getList().get(0);
            tapeJobState.setLoadResult(loadResult);

            // Select transporter for job run
            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);

            // WAITING is reported before the blocking selection. The finally block sets RUNNING
            // again on every exit path, including stops and failures.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            SelectAndLockTransportersResponse tlResult = null;
            // The object gate is yielded only while the selection call blocks; the resource closes
            // when the call returns or throws.
            try (ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
                // Neither the source nor the target transporter is locked, one disk is declared,
                // and the cartridge and its transporter come from the recovery state. The progress
                // listener doubles as the stop listener.
                tlResult = getService(job.getHvType())
                        .selectAndLockTransporters(new SelectAndLockTransportersRequest()
                                .setSrcInfo(jobObjectRunContext.getSrcInfo())
                                .setSourceObject(sourceObject)
                                .setSourceObjects(CollectionUtils.arl(sourceObject))
                                .setHvType(job.getHvType())
                                .setLockSourceTransporter(false)
                                .setLockTargetTransporter(false)
                                .setDiskCount(1)
                                .setTransporterDetectionResponse(transporterDetectionResponse)
                                .setTransporterLoadResult(loadResult)
                                .setJob(job)
                                .setJobType(job.getType())
                                .setActivity(EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM)
                                .setSourceCartridge(recoveryState.getCurrentCartridge())
                                .setSourceCartridgeTransporter(recoveryState.getCurrentCartridgeTransporter())
                                .setStopListener(request.getJobObjectRunListener().getProgressListener())
                        );
            }

            // When both flags are set, stopped wins. A failure keeps the result's retry flag and
            // adds a localized reason key.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }
            // Keep the selection result in the job object context
            jobObjectRunContext.addActionState(tlResult);

            // Update transporter load
            AssignTransporterLoadResponse loadResponse = new AssignTransporterLoadResponse(
                    AssignTransporterLoadResponse.RESULT.SATISFIED,
                    tlResult.getAllocatedLoad(),
                    loadResult.getRequestId());
            request.getContext().addActionState(loadResponse);

            request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());

            alerter.l7info("services.tape.job.select.transporters.finished", RenderingUtils.prettySeconds(startTime, DateTime.now()));

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    /**
     * Looks up the integration registered for the hypervisor type and casts it to the abstract
     * base, whose selectAndLockTransporters the selection step calls.
     */
    private AbstractTransporterSelectionService getService(CommonConstants.HvType hvType) {
        return ((AbstractTransporterSelectionService) integrationLocatorService.getIntegrations(TransporterSelectionService.class).get(hvType));
    }

}
